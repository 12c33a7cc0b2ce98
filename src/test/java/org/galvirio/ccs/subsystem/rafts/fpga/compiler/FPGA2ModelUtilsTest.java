/*
 * Compiles sequencer files from test resources into an FPGA2Model, then checks the clock-cycle,
 * nanosecond and pixel totals that FPGA2ModelUtils reports for named routines. Each test wraps the
 * model with a parameter map and asks for a routine's cycles. It multiplies those cycles by the
 * model's clock period to get nanoseconds. The three tests cover a 10 ns file, a 6.4 ns file, and
 * the 10 ns file with parameter overrides.
 */
package org.galvirio.ccs.subsystem.rafts.fpga.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class FPGA2ModelUtilsTest {

    @Test
    public void testUtils() throws IOException {
        // The resource is looked up relative to FPGA2ModelBuilderTest's package, which is also
        // this package, and try-with-resources closes the stream after the assertions.
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            // No parameter values are supplied here, unlike testUtilsWithParameters.
            FPGA2ModelUtils utils = new FPGA2ModelUtils(compiled, Collections.EMPTY_MAP);
            FPGA2ModelUtils.LongWithInfinity clockCycles = utils.getClockCyclesForRoutine("Exposure25ms");
            // 2500000 cycles times the clock period must give 25000000 ns, so this file's period
            // is 10 ns.
            FPGA2ModelUtils.FloatWithInfinity nanos = clockCycles.times(compiled.getClockPeriod());
            Assert.assertEquals(2500000, clockCycles.getValue());
            Assert.assertEquals(25000000, nanos.getValue().doubleValue(), 1.e-5);

            FPGA2ModelUtils.LongWithInfinity clockCycles2 = utils.getClockCyclesForRoutine("Acquisition");
            FPGA2ModelUtils.FloatWithInfinity nanos2 = clockCycles2.times(compiled.getClockPeriod());
            Assert.assertEquals(643349232, clockCycles2.getValue());
            // 643349232 cycles at 10 ns is 6433492320 ns, which is beyond int range and so needs a
            // long literal.
            Assert.assertEquals(6433492320l, nanos2.getValue().doubleValue(),0.1);

            Assert.assertEquals(256000, utils.getPixelsForRoutine("Acquisition").getValue());
        }
    }

    @Test
    public void testUtils64() throws IOException {
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3_64.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            FPGA2ModelUtils utils = new FPGA2ModelUtils(compiled, Collections.EMPTY_MAP);
            FPGA2ModelUtils.LongWithInfinity clockCycles = utils.getClockCyclesForRoutine("Exposure25ms");
            FPGA2ModelUtils.FloatWithInfinity nanos = clockCycles.times(compiled.getClockPeriod());
            // 3940000 cycles giving 25216000 ns implies a 6.4 ns period, so the same named routine
            // spans more cycles and slightly more time than in the 10 ns file.
            Assert.assertEquals(3940000, clockCycles.getValue());
            Assert.assertEquals(25216000.0, nanos.getValue().doubleValue(), 1.e-5);

            FPGA2ModelUtils.LongWithInfinity clockCycles2 = utils.getClockCyclesForRoutine("Acquisition");
            FPGA2ModelUtils.FloatWithInfinity nanos2 = clockCycles2.times(compiled.getClockPeriod());
            Assert.assertEquals(1014200880, clockCycles2.getValue());
            Assert.assertEquals(6490885632l, nanos2.getValue().doubleValue(),0.1);

            // The pixel count is the same 256000 as for the 10 ns file; only the timing totals
            // differ.
            Assert.assertEquals(256000, utils.getPixelsForRoutine("Acquisition").getValue());
        }
    }

    @Test
    public void testUtilsWithParameters() throws IOException {
        // ReadCols is set to an Integer and Exposure to a string.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ReadCols", 64);
        parameters.put("Exposure", "SlowFlush");
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            FPGA2ModelUtils utils = new FPGA2ModelUtils(compiled, parameters);
            FPGA2ModelUtils.LongWithInfinity clockCycles = utils.getClockCyclesForRoutine("Exposure25ms");
            FPGA2ModelUtils.FloatWithInfinity nanos = clockCycles.times(compiled.getClockPeriod());
            // With these overrides Exposure25ms takes 200000000 cycles, which is 2 s at 10 ns,
            // instead of 2500000.
            Assert.assertEquals(200000000, clockCycles.getValue());
            Assert.assertEquals(2000000000.0, nanos.getValue().doubleValue(), 0.1);

            FPGA2ModelUtils.LongWithInfinity clockCycles2 = utils.getClockCyclesForRoutine("Acquisition");
            FPGA2ModelUtils.FloatWithInfinity nanos2 = clockCycles2.times(compiled.getClockPeriod());
            // 16407445232 cycles exceed int range, hence the long literal, and times 10 ns they
            // give 164074452320 ns.
            Assert.assertEquals(16407445232l, clockCycles2.getValue());
            Assert.assertEquals(164074452320l, nanos2.getValue().doubleValue(),0.1);

            // With ReadCols at 64 the pixel total drops from 256000 to 64000, a quarter.
            Assert.assertEquals(64000, utils.getPixelsForRoutine("Acquisition").getValue());
        }
    }
}
