package org.galvirio.ccs.description;

import groovy.lang.GString;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.description.groovy.CCSBuilder;
import org.galvirio.ccs.utilities.beanutils.ReflectionUtils;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

/**
 * Builds a component tree from its description, the Groovy file {@code <name>.groovy} found as a
 * resource (see the README, "Description files").
 * <p>
 * The components are created in building order (depth first, a parent before its children,
 * children in the order written), then their parameters are set in the same order, so that a
 * parameter may refer to any node while a constructor argument may refer only to nodes created
 * before.
 */
public class ComponentNodeBuilder {

    /** A reference, written in a description, to the component at a path of the tree. */
    public static class Reference implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String path;

        public Reference(String path) {
            this.path = path;
        }
    }

    private ComponentLookup lookup;
    /** The nodes created, in building order, with their descriptions. */
    private final Map<ComponentNode, DescriptiveNode> built = new LinkedHashMap<>();

    private ComponentNodeBuilder() {
    }

    public static ComponentLookup buildComponentNode(String name) {
        return buildComponentNode(name, null, null);
    }

    /**
     * @param subsystemName the name that the description reads through
     * {@link CCSBuilder#getSubsystemName()}; null for none
     * @param properties the properties that the description reads as {@code buildProperties};
     * null for none
     */
    public static ComponentLookup buildComponentNode(String name, String subsystemName, Properties properties) {
        URL url = BootstrapResourceUtils.getResourceURL(name + ".groovy");
        if (url == null) {
            throw new IllegalArgumentException("No description file " + name + ".groovy");
        }
        CCSBuilder reader = new CCSBuilder(subsystemName);
        if (properties != null) {
            reader.setBuildProperties(properties);
        }
        return buildComponentNode(reader.readDescription(url));
    }

    /** The component tree a description, read before, builds. */
    public static ComponentLookup buildComponentNode(DescriptiveNode description) {
        ComponentNodeBuilder builder = new ComponentNodeBuilder();
        builder.create(description, null);
        builder.built.forEach((node, d) -> builder.setParameters(d, node));
        return builder.lookup;
    }

    private void create(DescriptiveNode description, ComponentNode parent) {
        List<Object> args = description.getArgs().getPositional();
        Class<?> type = (Class<?>) args.get(0);
        Object[] ctorArgs = new Object[args.size() - 1];
        for (int i = 0; i < ctorArgs.length; i++) {
            ctorArgs[i] = resolve(args.get(i + 1), description.getName());
        }
        Object component;
        try {
            component = InvokerHelper.invokeConstructorOf(type, ctorArgs);
        } catch (RuntimeException x) {
            throw new IllegalArgumentException("Node " + description.getName() + ": cannot create a " + type.getName() + ": " + x.getMessage(), x);
        }
        ComponentNode node = new ComponentNode(description.getName(), component);
        if (parent == null) {
            lookup = new ComponentLookup(node);
        } else {
            lookup.addComponentNodeToLookup(parent, node);
        }
        built.put(node, description);
        for (DescriptiveNode child : description.getChildren()) {
            create(child, node);
        }
    }

    /** The value with the references in it (in lists, sets and maps too) replaced by their components. */
    private Object resolve(Object value, String nodeName) {
        if (value instanceof Reference) {
            String path = ((Reference) value).path;
            Object component = lookup == null ? null : lookup.getComponentByPath(path);
            if (component == null) {
                throw new IllegalArgumentException("Node " + nodeName + ": the reference to \"" + path + "\" names no node (a constructor argument can refer only to a node created before)");
            }
            return component;
        } else if (value instanceof List || value instanceof Set) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Iterable<?>) value) {
                out.add(resolve(o, nodeName));
            }
            return value instanceof Set ? new LinkedHashSet<>(out) : out;
        } else if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> out.put(resolve(k, nodeName), resolve(v, nodeName)));
            return out;
        }
        return value;
    }

    /**
     * Sets each named parameter: a configuration parameter of that name is written to its field;
     * else a setter of that name is called; else a field of that name (of any visibility, in the
     * class or its superclasses) is written, unless it is a configuration parameter under another
     * name.
     */
    private void setParameters(DescriptiveNode description, ComponentNode node) {
        Object component = node.getComponent();
        for (Map.Entry<String, Object> e : description.getArgs().getNamed().entrySet()) {
            String key = e.getKey();
            Object value = resolve(e.getValue(), node.getKey());
            try {
                Field field = configurationParameter(component.getClass(), key);
                if (field == null) {
                    Method setter = setter(component.getClass(), key);
                    if (setter != null) {
                        value = coerce(value, setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0]);
                        if (value == null) {
                            setter.invoke(component, (Object) null);
                        } else {
                            MethodsCalls.invokeMethod(component, setter.getName(), value);
                        }
                        continue;
                    }
                    field = ReflectionUtils.findField(component.getClass(), key);
                    if (field == null) {
                        throw new IllegalArgumentException("no configuration parameter, setter or field of that name");
                    }
                    if (field.isAnnotationPresent(ConfigurationParameter.class)) {
                        throw new IllegalArgumentException("the field is the configuration parameter \""
                                + field.getAnnotation(ConfigurationParameter.class).name() + "\": set it by that name");
                    }
                }
                field.setAccessible(true);
                field.set(component, coerce(value, field.getType(), field.getGenericType()));
            } catch (InvocationTargetException x) {
                throw new IllegalArgumentException("Node " + node.getKey() + ": cannot set " + key + ": " + x.getCause(), x.getCause());
            } catch (ReflectiveOperationException | RuntimeException x) {
                throw new IllegalArgumentException("Node " + node.getKey() + ": cannot set " + key + " of " + component.getClass().getName() + ": " + x.getMessage(), x);
            }
        }
    }

    /** The value as the type: a text read by InputConversionEngine, else Groovy's {@code as} conversion. */
    private static Object coerce(Object value, Class<?> type, Type generic) {
        if (value instanceof GString) {
            value = value.toString();
        }
        if (value instanceof String && !type.isInstance(value)) {
            return InputConversionEngine.convertArgToType((String) value, generic);
        }
        return DefaultTypeTransformation.castToType(value, type);
    }

    private static Field configurationParameter(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ConfigurationParameter p = f.getAnnotation(ConfigurationParameter.class);
                if (p != null && (p.name().isEmpty() ? f.getName() : p.name()).equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Method setter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
                return m;
            }
        }
        return null;
    }
}
