package org.galvirio.ccs.bus.messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.galvirio.ccs.bus.annotations.DoNotTrend;
import org.galvirio.ccs.bus.annotations.SkipEncoding;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;

/**
 * Data published by a subsystem: one named value, or a list of them. The encoded form is the
 * flat list of the values, as trending keeps them: a list gives its values; a value that is an
 * object of a data class gives one value per field, named {@code key/field}, but for fields
 * marked {@link DoNotTrend} and classes marked {@link SkipEncoding}.
 */
public class StatusSubsystemData extends StatusMessage<KeyValueData, KeyValueDataList> {

    private static final long serialVersionUID = 1L;

    public StatusSubsystemData(KeyValueData data) {
        super(KeyValueData.class, data, data.getKey());
    }

    public KeyValueData getSubsystemData() throws EmbeddedObjectDeserializationException {
        return getObject();
    }

    public String getDataKey() {
        return getObject().getKey();
    }

    @Override
    protected KeyValueDataList encodeObject(KeyValueData obj) {
        KeyValueDataList list = new KeyValueDataList(obj.getKey(), obj.getCCSTimeStamp());
        flatten(obj, list);
        return list;
    }

    private static void flatten(KeyValueData d, KeyValueDataList out) {
        if (d instanceof KeyValueDataList) {
            for (KeyValueData k : (KeyValueDataList) d) {
                flatten(k, out);
            }
            return;
        }
        Object v = d.getValue();
        if (v == null || !isDataObject(v.getClass())) {
            out.addData(d);
            return;
        }
        for (Class<?> c = v.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(DoNotTrend.class) || f.isSynthetic()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    flatten(new KeyValueData(d.getKey() + "/" + f.getName(), f.get(v), d.getCCSTimeStamp()), out);
                } catch (IllegalAccessException | RuntimeException x) {
                    out.addData(new KeyValueData(d.getKey() + "/" + f.getName(), String.valueOf(x), d.getCCSTimeStamp()));
                }
            }
        }
    }

    /** A class whose objects are encoded field by field. */
    private static boolean isDataObject(Class<?> c) {
        return !(c.isPrimitive() || c.isArray() || c.isEnum() || Number.class.isAssignableFrom(c) || c == String.class
                || c == Boolean.class || c == Character.class || java.util.Collection.class.isAssignableFrom(c)
                || java.util.Map.class.isAssignableFrom(c) || c.getName().startsWith("java.")
                || c.isAnnotationPresent(SkipEncoding.class));
    }
}
