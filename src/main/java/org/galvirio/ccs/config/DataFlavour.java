package org.galvirio.ccs.config;

/** What the configuration data of a subsystem description holds. */
public enum DataFlavour {
    /** A {@link TextAndNode}: the description's source and the node tree read from it. */
    TREE_FROM_SOURCE,
    /** A node tree made as objects, with no source. */
    PURE_OBJECT_TREE,
    /** Data that holds no node tree. */
    NO_TREE
}
