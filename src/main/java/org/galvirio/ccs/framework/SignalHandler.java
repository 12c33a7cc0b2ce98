package org.galvirio.ccs.framework;

/**
 * A component told of the signals sent to its agent (a halt or a stop). The agent walks its
 * tree, parents before children, and the answer of each handler says how the walk goes on.
 */
public interface SignalHandler {

    TreeWalkerDiag signal(Signal signal);
}
