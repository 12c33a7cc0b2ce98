// Stand-in for the graphical console host (not available here): an object the console can save and restore.
package org.galvirio.ccs.gconsole.services.persist;

import java.awt.Component;
import java.io.Serializable;

/**
 * An object whose state the console keeps as a {@link Descriptor} (category, name, how it was
 * created), and that the user may edit.
 */
public interface Persistable {

    /** The live descriptor of this object. */
    Descriptor getDescriptor();

    /** A descriptor of the current state, to keep. */
    default Descriptor save() {
        return getDescriptor().clone();
    }

    /** Lets the user edit this object; returns the edited object, or null if cancelled. */
    default Persistable edit(String title, Component parent) {
        return this;
    }

    default String getName() {
        Descriptor d = getDescriptor();
        return d == null ? null : d.getName();
    }

    /** The descriptor's category, else that of the factory that made the object. */
    default String getCategory() {
        Descriptor d = getDescriptor();
        return d == null ? null : d.getCategory() != null || d.getCreator() == null ? d.getCategory() : d.getCreator().getCategory();
    }

    /** The state of a persistable object: a bean, cloned field by field. */
    class Descriptor implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;
        private String category;
        private String name;
        private Creator.Descriptor creator;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Creator.Descriptor getCreator() {
            return creator;
        }

        public void setCreator(Creator.Descriptor creator) {
            this.creator = creator;
        }

        @Override
        public Descriptor clone() {
            try {
                Descriptor c = (Descriptor) super.clone();
                if (creator != null) {
                    c.creator = creator.clone();
                }
                return c;
            } catch (CloneNotSupportedException x) {
                throw new IllegalStateException(x);
            }
        }
    }
}
