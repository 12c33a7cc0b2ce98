/*
 * Callback that performs one command on a given executant object.
 */
package org.galvirio.ccs.utilities.dispatch;

public interface CommandFor<T> {

    public void invokeOn(T executant);
}
