package org.galvirio.sal.mtmount;

import java.util.Properties;

import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALTelemetry;

/** Stand-in for SAL: the manager of the MTMount CSC. */
public class SALMain {

    public static SAL<SALCommand, SALEvent, SALTelemetry> create() {
        return new SAL<>("MTMount", new Properties());
    }
}
