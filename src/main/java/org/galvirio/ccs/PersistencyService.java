package org.galvirio.ccs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.services.AgentService;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;
import org.galvirio.ccs.utilities.conv.TypeUtils;

/**
 * Keeps the {@link Persist} fields of an agent's components (by path) and services (by service
 * name) across restarts, in the file {@code <agent>.persist} of the configuration directory
 * (bootstrap property {@code org.galvirio.ccs.config.dir}, default {@code ~/.ccs/config}).
 * {@link #persistNow()} writes their values, {@link #load()} puts the written values back; a
 * map or collection held in a field is filled again rather than replaced. A value that Java
 * serialization can't write is kept as its text and read back into the field's type. With
 * {@link #setAutomatic} the agent loads them when it starts (after its components' init) and
 * writes them when it stops.
 */
public class PersistencyService implements AgentService, ServiceLifecycle {

    private final Agent agent;
    private volatile boolean loadAtStartup;
    private volatile boolean persistAtShutdown;

    PersistencyService(Agent agent) {
        this.agent = agent;
    }

    /** Whether to load the fields when the agent starts and write them when it stops. */
    public void setAutomatic(boolean loadAtStartup, boolean persistAtShutdown) {
        this.loadAtStartup = loadAtStartup;
        this.persistAtShutdown = persistAtShutdown;
    }

    @Override
    public void preStart() {
        if (loadAtStartup) {
            load();
        }
    }

    void shutdown() {
        if (persistAtShutdown) {
            persistNow();
        }
    }

    private File file() {
        return new File(BootstrapResourceUtils.getConfigDirectory(), agent.getName() + ".persist");
    }

    /** The holders of persisted fields, by key. */
    private Map<String, Object> holders() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (ComponentNode n : Agent.nodesOf(agent.getComponentLookup())) {
            out.put(n.getPath(), n.getComponent());
        }
        for (Object s : agent.getAgentServices()) {
            if (s instanceof AgentService && s != this) {
                out.putIfAbsent(((AgentService) s).getAgentServiceName(), s);
            }
        }
        return out;
    }

    private static Iterable<Field> persisted(Object holder) {
        ArrayList<Field> out = new ArrayList<>();
        for (Class<?> k = holder.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.isAnnotationPresent(Persist.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** Writes the values of all persisted fields now. */
    public synchronized void persistNow() {
        Map<String, Serializable> values = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Object> h : holders().entrySet()) {
                for (Field f : persisted(h.getValue())) {
                    Object v = f.get(h.getValue());
                    if (v instanceof Map) {
                        v = new LinkedHashMap<>((Map<?, ?>) v);
                    } else if (v instanceof Collection) {
                        v = new ArrayList<>((Collection<?>) v);
                    }
                    values.put(h.getKey() + "#" + f.getName(), serializable(v));
                }
            }
            File file = file();
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(values);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | IllegalAccessException | ClassCastException x) {
            throw new IllegalStateException("Cannot persist the fields of " + agent.getName(), x);
        }
    }

    /** The value, or its text when Java serialization can't write it. */
    private static Serializable serializable(Object v) {
        try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            out.writeObject(v);
            return (Serializable) v;
        } catch (IOException x) {
            return TypeUtils.stringify(v);
        }
    }

    /** Puts the written values back into the persisted fields; nothing when none were written. */
    @SuppressWarnings("unchecked")
    public synchronized void load() {
        File file = file();
        if (!file.exists()) {
            return;
        }
        Map<String, Object> values;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values = (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException x) {
            throw new IllegalStateException("Cannot read the persisted fields of " + agent.getName() + " from " + file, x);
        }
        try {
            for (Map.Entry<String, Object> h : holders().entrySet()) {
                for (Field f : persisted(h.getValue())) {
                    String key = h.getKey() + "#" + f.getName();
                    if (!values.containsKey(key)) {
                        continue;
                    }
                    Object v = values.get(key);
                    if (v instanceof String && f.getType() != String.class) {
                        v = InputConversionEngine.convertArgToType((String) v, f.getGenericType());
                    }
                    Object cur = f.get(h.getValue());
                    if (cur instanceof Map && v instanceof Map) {
                        ((Map<Object, Object>) cur).clear();
                        ((Map<Object, Object>) cur).putAll((Map<?, ?>) v);
                    } else if (cur instanceof Collection && v instanceof Collection) {
                        ((Collection<Object>) cur).clear();
                        ((Collection<Object>) cur).addAll((Collection<?>) v);
                    } else {
                        f.set(h.getValue(), v);
                    }
                }
            }
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }
}
