package org.galvirio.ccs.bus;

/**
 * Log listener interface.
 */
public interface LogListener {

  /**
   * Called once for each log event delivered to this listener.
   */
  void onLog(LogEvent log);
}
