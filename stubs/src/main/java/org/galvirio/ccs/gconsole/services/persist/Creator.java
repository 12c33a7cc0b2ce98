// Stand-in for the graphical console host (not available here): makes persistable objects from their @Create factories.
package org.galvirio.ccs.gconsole.services.persist;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.gconsole.annotations.services.persist.Create;

/** Finds the {@code @Create} factories of a class and runs them. */
public final class Creator {

    private Creator() {
    }

    /** The static {@code @Create} methods of the class, optionally of one category (null: all). */
    public static List<Method> getFactories(Class<?> cls, String category) {
        List<Method> out = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            Create c = m.getAnnotation(Create.class);
            if (c != null && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                    && (category == null || category.equals(c.category()))) {
                out.add(m);
            }
        }
        return out;
    }

    /** Runs a factory; the object it makes, or null if the user cancelled it. */
    public static Object create(Method factory) throws Exception {
        try {
            return factory.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException x) {
            if (x.getCause() instanceof java.util.concurrent.CancellationException) {
                return null;
            }
            throw x.getCause() instanceof Exception ? (Exception) x.getCause() : x;
        }
    }

    /** Where a persistable object came from: the category and menu path of its factory. */
    public static class Descriptor implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;
        private String category;
        private String path;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public Descriptor clone() {
            try {
                return (Descriptor) super.clone();
            } catch (CloneNotSupportedException x) {
                throw new IllegalStateException(x);
            }
        }
    }
}
