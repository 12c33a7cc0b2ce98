package org.galvirio.ccs.framework;

/** What a component answers when a walk of its agent's tree reaches it. */
public enum TreeWalkerDiag {
    /** Go on, into its children. */
    GO,
    /** Go on, but past its children: the component dealt with them. */
    HANDLING_CHILDREN,
    /** End the walk. */
    STOP
}
