/*
 * Starts an in-process chiller simulator before each test and connects the real Chiller driver to
 * it over 127.0.0.1. Each driver command is then checked twice: against the simulator's own state
 * and against the value the driver reads back. Some tests change simulator state directly, such as
 * the current temperature or the error words, and then watch the driver's status and error reads
 * respond. Teardown closes the driver before stopping the simulator.
 */
package org.galvirio.ccs.subsystem.refrig.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.drivers.chiller.Chiller;

/**
 * Exercises {@link InTESTChillerSimulator} using the real {@code Chiller}
 * driver over a loopback socket. Covers serial-number query, go-to-temperature
 * (default and explicit ramp), setFlow, setting a parameter, status
 * mapping, lifetime queries, heat/cool and telemetry parsing, error
 * injection, and quit-control.
 */
public class InTESTChillerSimulatorTest {

    private InTESTChillerSimulator sim;
    private Chiller chiller;

    @Before
    public void setUp() throws Exception {
        // The simulator is given port 0, and the driver connects to whatever sim.getPort() reports
        // after start(); "SIMCHILLER" is the value serialNumberQuery expects back.
        sim = new InTESTChillerSimulator(0, "SIMCHILLER");
        sim.start();
        chiller = new Chiller();
        chiller.open("127.0.0.1", sim.getPort());
    }

    @After
    public void tearDown() {
        // The null checks cover a setUp that failed partway, and close errors are swallowed so the
        // simulator is still stopped.
        if (chiller != null) {
            try {
                chiller.close();
            } catch (Exception ignore) {
            }
        }
        if (sim != null) {
            sim.stop();
        }
    }

    /**
     * The 10-second timeout turns a hung socket exchange into a test failure instead of a blocked
     * build.
     */
    @Test(timeout = 10000)
    public void serialNumberQuery() throws Exception {
        assertEquals("SIMCHILLER", chiller.queryChiller(Chiller.Query.SERIAL_NO));
    }

    @Test(timeout = 10000)
    public void goToTemperatureDefaultRamp() throws Exception {
        chiller.setTemperature(-40.0);
        assertTrue("GT should start controlling", sim.isControlling());
        // The simulator's setpoint is compared almost exactly, but the value read back through the
        // driver only within 0.01.
        assertEquals(-40.0, sim.getSetpoint(), 1e-9);
        assertEquals(-40.0, chiller.getTemperature(Chiller.Query.SET_POINT), 0.01);
    }

    @Test(timeout = 10000)
    public void goToTemperatureWithRamp() throws Exception {
        chiller.setTemperatureWithRamp(-30.0, 0.4);
        assertEquals(-30.0, sim.getSetpoint(), 1e-9);
        // The explicit ramp rate 0.4 must arrive unchanged at the simulator.
        assertEquals(0.4, sim.getRampRate(), 1e-9);
        assertEquals(-30.0, chiller.getTemperature(Chiller.Query.SET_POINT), 0.01);
    }

    @Test(timeout = 10000)
    public void setFlowEchoesSetpoint() throws Exception {
        chiller.setFlow(1.8);
        assertEquals(1.8, sim.getFlowSetpoint(), 1e-9);
        assertEquals(1.8, chiller.getFlow(Chiller.Query.FLOW_SETPT), 0.01);
    }

    @Test(timeout = 10000)
    public void setParameterVerifyLoopConverges() throws Exception {
        // The written parameter must be stored by the sim and read back.
        chiller.setParamCommand(Chiller.FParam.TANK_SETPOINT, 30.0);
        // The write is checked at simulator index 73 and again through the driver's TANK_P_SET
        // pressure query, within 0.1.
        assertEquals(30.0, sim.getFParameter(73), 1e-9);
        assertEquals(30.0, chiller.getPressure(Chiller.Query.TANK_P_SET), 0.1);
    }

    @Test(timeout = 10000)
    public void statusMapsControllingThenSetpoint() throws Exception {
        chiller.setTemperature(-40.0);
        int s = chiller.getStatusReg();
        assertTrue("T_CONTROL set while controlling", (s & Chiller.StatusRegister.T_CONTROL.getMask()) != 0);
        assertTrue("CMPRS_ON set while controlling", (s & Chiller.StatusRegister.CMPRS_ON.getMask()) != 0);
        // Right after setTemperature, AT_SETPT is expected clear even though T_CONTROL and
        // CMPRS_ON are set.
        assertEquals("AT_SETPT clear while still ramping", 0, s & Chiller.StatusRegister.AT_SETPT.getMask());

        // Once the current temperature reaches the set point, AT_SETPT is set.
        sim.setCurrentTemperature(-40.0);
        int s2 = chiller.getStatusReg();
        assertTrue("AT_SETPT set once at the set point",
                (s2 & Chiller.StatusRegister.AT_SETPT.getMask()) != 0);
    }

    @Test(timeout = 10000)
    public void multiLineLifetimeQuery() throws Exception {
        // Both lifetimes are compared exactly, so they must equal the simulator's preset values.
        assertEquals(12345.0, chiller.getLifetime(Chiller.Life.CONTROL), 1e-9);
        assertEquals(54321.0, chiller.getLifetime(Chiller.Life.VALVE), 1e-9);
    }

    @Test(timeout = 10000)
    public void heatCoolAndTelemetryParse() throws Exception {
        double[] hc = chiller.getHeatCool();
        // Only the array length is checked, not the two values.
        assertEquals(2, hc.length);

        // Exercise a few telemetry parsers for numeric success.
        assertEquals(85.0, chiller.getFill(Chiller.Query.TANK_PERCENT), 1e-9);
        // These return values are ignored; the calls pass as long as reading and parsing do not
        // throw.
        chiller.getTemperature(Chiller.Query.TEMPERATURE);
        chiller.getPressure(Chiller.Query.PRESSURE_IN);
        chiller.getFlow(Chiller.Query.FLOW_RATE);
    }

    @Test(timeout = 10000)
    public void errorWordInjectionRaisesStatusBit() throws Exception {
        Chiller.ErrorWords healthy = chiller.getErrorWords();
        // A fresh simulator must report all four error and warning words as zero.
        assertEquals(0, healthy.getError1());
        assertEquals(0, healthy.getError2());
        assertEquals(0, healthy.getWarning1());
        assertEquals(0, healthy.getWarning2());

        // Injecting 2 as the first word must both set the ERROR status bit and come back as
        // error1.
        sim.setErrorWords(2, 0, 0, 0);
        assertTrue("ERROR status bit set after injection",
                (chiller.getStatusReg() & Chiller.StatusRegister.ERROR.getMask()) != 0);
        assertEquals(2, chiller.getErrorWords().getError1());
    }

    @Test(timeout = 10000)
    public void quitStopsControlling() throws Exception {
        chiller.setTemperature(-40.0);
        assertTrue(sim.isControlling());
        chiller.quitControl();
        // The simulator is polled every 20 ms for up to 2 s rather than checked once; if it is
        // still controlling at the deadline, the assertion below fails.
        long deadline = System.currentTimeMillis() + 2000L;
        while (sim.isControlling() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse("QU should stop controlling", sim.isControlling());
    }
}
