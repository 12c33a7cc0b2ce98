/*
 * Compiles bundled sequencer sources, in both XML and assembler form, with
 * FPGA2ModelBuilder.compileFile and compares each resulting FPGA2Model against fixed values:
 * metadata strings, channel numbers, address maps, pointer tables, CRC32 sums over command words
 * and memory map, and computeCheckSum. checkModel and checkModel64 hold the expectations for the
 * reb3 sequence at a 10 ns and a 6.4 ns clock period. One compiled model can therefore be checked
 * directly, after a clock-period override, or after a Java serialization round trip. Three
 * negative tests feed sources with bad slice timing and match fragments of the RuntimeException
 * message. An inline XML string checks that a function with no clock elements still compiles.
 */
package org.galvirio.ccs.subsystem.rafts.fpga.compiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each test compiles a bundled sequencer source and pins the model with exact strings and
 * checksums, so any change to address layout, map order or word encoding must update these
 * constants together.
 */
public class FPGA2ModelBuilderTest {

    @Test
    public void textXMLCompile() throws IOException {
        // getResourceAsStream with a bare name resolves relative to this class's package, so the
        // .xml and .seq sources must sit beside the test in the resources tree; try-with-resources
        // closes the stream after the assertions.
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("seq_1M.xml");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            // compileFile takes the raw stream and decides the source format itself; the same call
            // handles the assembler input in the next test.
            FPGA2Model compiled = builder.compileFile(input);
            // The XML source reports the slice count under "nSlices", while the assembler source
            // at 37 uses "Slices"; each test reads the key its own format produces.
            Assert.assertEquals("1000000", compiled.getMetadata("nSlices"));
            // Metadata values come back as text with their unit attached ("500 ns"), not as parsed
            // numbers.
            Assert.assertEquals("500 ns", compiled.getMetadata("TimeP"));
            Map<String, Integer> channels = compiled.getChannels();
            // Channel names differ between the two 1M sources (R2 here, P2 in the assembler test),
            // so each test checks a name its own source declares.
            Assert.assertEquals(5, channels.get("R2").intValue());
            // The XML and assembler 1M sources give different model checksums (691908524 here,
            // 1615944585 below), so computeCheckSum tells their compiled models apart.
            Assert.assertEquals(691908524, compiled.computeCheckSum());
        }
    }

    @Test
    public void textAssemblerCompile() throws IOException {
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("seq_1M.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            Assert.assertEquals("1000000", compiled.getMetadata("Slices"));
            Assert.assertEquals("500 ns", compiled.getMetadata("TimeP"));
            Map<String, Integer> channels = compiled.getChannels();
            Assert.assertEquals(10, channels.get("P2").intValue());
            Assert.assertEquals(1615944585, compiled.computeCheckSum());
        }
    }

    @Test
    public void testComplexAssemblerCompile() throws IOException {
        // The reb3 source is the richest fixture, with constants, channels, functions,
        // subroutines, mains and pointers, and it is shared by the override and serialization
        // tests.
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            // Kept in a helper so the serialization test can run the same assertions on a
            // deserialized copy.
            checkModel(compiled);
        }
    }

    /**
     * Shared with the deserialization test at 229, so a model read back from a stream must
     * reproduce every map order and checksum below.
     */
    private void checkModel(FPGA2Model compiled) {
        // The no-argument getMetadata returns the whole map, while getMetadata(String) fetches a
        // single entry.
        String constants = compiled.getMetadata().toString();
        // Comparing toString output checks order as well as content: the same pairs listed in a
        // different order fail this assertion.
        Assert.assertEquals("{DetectorCols=550, DetectorRows=2020, TimeP=2000 ns, BufferP=1000 ns, ISO2=200 ns, TimeS=300 ns, BufferS=100 ns, RampTime=460 ns, RampBuffer=360 ns, clockperiod=10 ns}", constants);
        String channels = compiled.getChannels().toString();
        // Channel numbers run 0 to 14 and then 16; no name in this source takes 15.
        Assert.assertEquals("{P1=8, P2=9, P3=10, P4=11, S1=4, S2=5, S3=6, RG=7, CL=3, RST=2, RD=1, RU=0, TRG=12, SOI=13, EOI=14, SHU=16}", channels);
        String subroutines = compiled.getSubroutineAddresses().toString();
        // Subroutines start at 192 and step by 16 (FlushLine 192, WindowLine 208 … AcquireFrame
        // 320), functions take 0–7, and mains step by 4 (0, 4, 8, 12).
        Assert.assertEquals("{FlushLine=192, WindowLine=208, BaseFrame=224, ReadFrame=240, Exposure25ms=256, ClearCCD=272, WarmUp=288, CloseShutter=304, AcquireFrame=320}", subroutines);
        String functions = compiled.getFunctionAddresses().toString();
        Assert.assertEquals("{Default=0, TransferLine=1, ReadPixel=2, StartOfImage=3, EndOfImage=4, SerialFlush=5, ExposureFlush=6, SlowFlush=7}", functions);
        String mains = compiled.getMainAddresses().toString();
        Assert.assertEquals("{Bias=0, Acquisition=4, PseudoAcquisition=8, InfiniteWait=12}", mains);
        // Pointer values tie back to the detector size: column repeats 50 + 256 + 244 = 550,
        // matching DetectorCols, and row repeats 100 + 1000 + 920 = 2020, matching DetectorRows.
        String pointers = compiled.getPointers().toString();
        // Each pointer kind numbers its addresses from 0 on its own, so Exposure (FUNCTION) and
        // PreCols (REPEAT_FUNCTION) both sit at address 0.
        Assert.assertEquals(
                "[PointerInfo{kind=FUNCTION, name=Exposure, address=0, value=6}, "
                + "PointerInfo{kind=REPEAT_FUNCTION, name=PreCols, address=0, value=50}, "
                + "PointerInfo{kind=REPEAT_FUNCTION, name=ReadCols, address=1, value=256}, "
                + "PointerInfo{kind=REPEAT_FUNCTION, name=PostCols, address=2, value=244}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=ExposureTime, address=0, value=80}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=PreRows, address=1, value=100}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=ReadRows, address=2, value=1000}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=PostRows, address=3, value=920}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=CleaningNumber, address=4, value=2}]", pointers);

        // The map is keyed by pointer name and lists entries in the same order as the list above;
        // keying by name works because names are unique even where addresses repeat across kinds.
        String pointerMap = compiled.getPointerMap().toString();
        Assert.assertEquals("{Exposure=PointerInfo{kind=FUNCTION, name=Exposure, address=0, value=6}, "
                + "PreCols=PointerInfo{kind=REPEAT_FUNCTION, name=PreCols, address=0, value=50}, "
                + "ReadCols=PointerInfo{kind=REPEAT_FUNCTION, name=ReadCols, address=1, value=256}, "
                + "PostCols=PointerInfo{kind=REPEAT_FUNCTION, name=PostCols, address=2, value=244}, "
                + "ExposureTime=PointerInfo{kind=REPEAT_SUBROUTINE, name=ExposureTime, address=0, value=80}, "
                + "PreRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=PreRows, address=1, value=100}, "
                + "ReadRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=ReadRows, address=2, value=1000}, "
                + "PostRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=PostRows, address=3, value=920}, "
                + "CleaningNumber=PointerInfo{kind=REPEAT_SUBROUTINE, name=CleaningNumber, address=4, value=2}}", pointerMap);
        // CRC32.update(int) folds in only the low eight bits of its argument, so this sum tracks
        // the low byte of each command word.
        java.util.zip.CRC32 cksum = new CRC32();
        // CRC32 is order-sensitive, so the order of the command arrays and of the words within
        // each array affects the sum, not only their contents.
        for (int[] commands : compiled.getCommands()) {
            for (int i : commands) {
                cksum.update(i);
            }
        }
        // CRC32.getValue returns an unsigned 32-bit value in a long; expected values above
        // Integer.MAX_VALUE need the L suffix, as at 100 and 160.
        Assert.assertEquals(2076084475, cksum.getValue());
        // Reset so the memory-map sum is independent of the command sum above.
        cksum.reset();
        for (FPGA2Model.AddressAndValue av : compiled.getMemoryMap()) {
            // Address is folded in before value for each entry; swapping the two update calls
            // would change the expected sum.
            cksum.update(av.getAddress());
            cksum.update(av.getValue());
        }
        Assert.assertEquals(748380739, cksum.getValue());
        // computeCheckSum is a separate figure from the two CRC32 sums above, and its expected
        // value exceeds Integer.MAX_VALUE, so the method yields more than an int's range.
        Assert.assertEquals(2794727678L, compiled.computeCheckSum());
    }

    @Test
    public void testComplexAssemblerCompile64() throws IOException {
        // This source declares the 6.4 ns clock period itself, in contrast to the override test
        // that follows.
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3_64.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            checkModel64(compiled);
        }
    }

    @Test
    public void testComplexAssemblerCompileWithOverride() throws IOException {
        // The 10 ns source compiled with a 6.4 ns override must match, down to every checksum, the
        // source that declares 6.4 ns itself.
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            // The period is built from the string "6.4" so the BigDecimal holds exactly 6.4; new
            // BigDecimal(6.4) would carry the binary expansion of the double instead.
            FPGA2Model compiled = builder.compileFile(input, new BigDecimal("6.4"));
            checkModel64(compiled);
        }
    }

    /**
     * Identical to checkModel except for clockperiod and the three checksums: the clock period
     * changes the encoded words but no names, addresses or pointer values.
     */
    private void checkModel64(FPGA2Model compiled) {
        String constants = compiled.getMetadata().toString();
        // Both callers see clockperiod=6.4 ns, so the override replaces the period the source
        // declares in metadata as well as in the encoding.
        Assert.assertEquals("{DetectorCols=550, DetectorRows=2020, TimeP=2000 ns, BufferP=1000 ns, ISO2=200 ns, TimeS=300 ns, BufferS=100 ns, RampTime=460 ns, RampBuffer=360 ns, clockperiod=6.4 ns}", constants);
        String channels = compiled.getChannels().toString();
        // Channel, subroutine, function and main maps match checkModel exactly, so the clock
        // period leaves names and addresses untouched.
        Assert.assertEquals("{P1=8, P2=9, P3=10, P4=11, S1=4, S2=5, S3=6, RG=7, CL=3, RST=2, RD=1, RU=0, TRG=12, SOI=13, EOI=14, SHU=16}", channels);
        String subroutines = compiled.getSubroutineAddresses().toString();
        Assert.assertEquals("{FlushLine=192, WindowLine=208, BaseFrame=224, ReadFrame=240, Exposure25ms=256, ClearCCD=272, WarmUp=288, CloseShutter=304, AcquireFrame=320}", subroutines);
        String functions = compiled.getFunctionAddresses().toString();
        Assert.assertEquals("{Default=0, TransferLine=1, ReadPixel=2, StartOfImage=3, EndOfImage=4, SerialFlush=5, ExposureFlush=6, SlowFlush=7}", functions);
        String mains = compiled.getMainAddresses().toString();
        Assert.assertEquals("{Bias=0, Acquisition=4, PseudoAcquisition=8, InfiniteWait=12}", mains);
        String pointers = compiled.getPointers().toString();
        Assert.assertEquals(
                "[PointerInfo{kind=FUNCTION, name=Exposure, address=0, value=6}, "
                + "PointerInfo{kind=REPEAT_FUNCTION, name=PreCols, address=0, value=50}, "
                + "PointerInfo{kind=REPEAT_FUNCTION, name=ReadCols, address=1, value=256}, "
                + "PointerInfo{kind=REPEAT_FUNCTION, name=PostCols, address=2, value=244}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=ExposureTime, address=0, value=80}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=PreRows, address=1, value=100}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=ReadRows, address=2, value=1000}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=PostRows, address=3, value=920}, "
                + "PointerInfo{kind=REPEAT_SUBROUTINE, name=CleaningNumber, address=4, value=2}]", pointers);

        String pointerMap = compiled.getPointerMap().toString();
        Assert.assertEquals("{Exposure=PointerInfo{kind=FUNCTION, name=Exposure, address=0, value=6}, "
                + "PreCols=PointerInfo{kind=REPEAT_FUNCTION, name=PreCols, address=0, value=50}, "
                + "ReadCols=PointerInfo{kind=REPEAT_FUNCTION, name=ReadCols, address=1, value=256}, "
                + "PostCols=PointerInfo{kind=REPEAT_FUNCTION, name=PostCols, address=2, value=244}, "
                + "ExposureTime=PointerInfo{kind=REPEAT_SUBROUTINE, name=ExposureTime, address=0, value=80}, "
                + "PreRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=PreRows, address=1, value=100}, "
                + "ReadRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=ReadRows, address=2, value=1000}, "
                + "PostRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=PostRows, address=3, value=920}, "
                + "CleaningNumber=PointerInfo{kind=REPEAT_SUBROUTINE, name=CleaningNumber, address=4, value=2}}", pointerMap);
        java.util.zip.CRC32 cksum = new CRC32();
        for (int[] commands : compiled.getCommands()) {
            for (int i : commands) {
                cksum.update(i);
            }
        }
        // The command-word sum changes from 2076084475 at 10 ns to 2164510120 here, so the clock
        // period reaches the low byte of at least one command word.
        Assert.assertEquals(2164510120L, cksum.getValue());
        cksum.reset();
        for (FPGA2Model.AddressAndValue av : compiled.getMemoryMap()) {
            cksum.update(av.getAddress());
            cksum.update(av.getValue());
        }
        // The memory-map sum also differs from the 10 ns figure (748380739), so memory-map entries
        // depend on the clock period too.
        Assert.assertEquals(4085511706L, cksum.getValue());
        // A model must match this value whether 6.4 ns comes from the source or from the override
        // argument.
        Assert.assertEquals(3354918156L, compiled.computeCheckSum());
    }

    @Test
    public void testMissingSlice() throws IOException {
        // With try-with-resources plus catch, the stream is closed before the catch block runs.
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("missingSlice.seq")) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            // The returned model is discarded; only the exception matters, and an IOException
            // would escape through the throws clause rather than reach the RuntimeException catch.
            builder.compileFile(input);
            // Assert.fail throws AssertionError, which the RuntimeException catch below does not
            // trap, so a compile that succeeds fails the test.
            Assert.fail();
        } catch (RuntimeException x) {
            // Only a fragment of the message is matched, so the wording around it can change
            // freely.
            Assert.assertTrue(x.getMessage().contains("at least two"));
        }
    }

    @Test
    public void testLastSliceTooShort() throws IOException {
        // Same pattern as testMissingSlice: a compile that returns normally reaches Assert.fail,
        // whose AssertionError passes the catch.
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("lastSliceTooShort.seq")) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            builder.compileFile(input);
            Assert.fail();
        } catch (RuntimeException x) {
            // Rejection of a too-short last slice is reported with this phrase; the first-slice
            // case at 199 uses a different one.
            Assert.assertTrue(x.getMessage().contains("Last timeslice"));
        }
    }

    @Test
    public void testFirstSliceTooShort() throws IOException {
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("firstSliceTooShort.seq")) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            builder.compileFile(input);
            Assert.fail();
        } catch (RuntimeException x) {
            // Each of the three slice checks is told apart by its own message fragment, so
            // rewording that part of a message breaks only the matching test.
            Assert.assertTrue(x.getMessage().contains("First slice"));
        }
    }

    @Test
    public void testPointerInfoSerializable() throws IOException, ClassNotFoundException {
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            // Held as Object because only writeObject and toString are needed, so the test does
            // not depend on the map's declared type.
            Object pointerMap = compiled.getPointerMap();
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bos);
                    ) {
                // writeObject throws NotSerializableException, an IOException, if the map, any
                // PointerInfo or a field it holds cannot be serialized, which fails the test.
                out.writeObject(pointerMap);
                // The bytes written so far are read back through a fresh stream, giving an
                // independent copy rather than the original map.
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));) {
                    // Comparing toString checks both content and iteration order, so the
                    // deserialized map must keep the same key order as the original.
                    String result = in.readObject().toString();
                    Assert.assertEquals("{Exposure=PointerInfo{kind=FUNCTION, name=Exposure, address=0, value=6}, "
                            + "PreCols=PointerInfo{kind=REPEAT_FUNCTION, name=PreCols, address=0, value=50}, "
                            + "ReadCols=PointerInfo{kind=REPEAT_FUNCTION, name=ReadCols, address=1, value=256}, "
                            + "PostCols=PointerInfo{kind=REPEAT_FUNCTION, name=PostCols, address=2, value=244}, "
                            + "ExposureTime=PointerInfo{kind=REPEAT_SUBROUTINE, name=ExposureTime, address=0, value=80}, "
                            + "PreRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=PreRows, address=1, value=100}, "
                            + "ReadRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=ReadRows, address=2, value=1000}, "
                            + "PostRows=PointerInfo{kind=REPEAT_SUBROUTINE, name=PostRows, address=3, value=920}, "
                            + "CleaningNumber=PointerInfo{kind=REPEAT_SUBROUTINE, name=CleaningNumber, address=4, value=2}}", result);
                }
            }
        }
    }

    @Test
    public void testModelSerializable() throws IOException, ClassNotFoundException {
        try (InputStream input = FPGA2ModelBuilderTest.class.getResourceAsStream("sequencer-reb3.seq");) {
            FPGA2ModelBuilder builder = new FPGA2ModelBuilder();
            FPGA2Model compiled = builder.compileFile(input);
            // Unlike the pointer test, this serializes the whole model, so every field checkModel
            // reads must survive the round trip.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bos);
                    ) {
                // The whole model goes through Java serialization; checkModel then confirms
                // nothing is lost or reordered on the way back.
                out.writeObject(compiled);
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));) {
                    // The cast restores the model type; readObject can also throw
                    // ClassNotFoundException, which the method declares.
                    FPGA2Model result = (FPGA2Model)in.readObject();
                    checkModel(result);
                }
            }
        }
    }

    @Test
    public void xmlFunctionWithoutClocksCompiles() throws IOException {
        // The slice durations refer to the TimeP constant by name, and Idle has two slices and no
        // clock elements at all.
        String xml = "<sequencer><constant name=\"TimeP\">500 ns</constant>"
                + "<function name=\"Idle\"><slice duration=\"TimeP\"/><slice duration=\"TimeP\"/></function>"
                + "<main name=\"Run\"><call target=\"Idle\" repeat=\"2\"/><end/></main></sequencer>";
        // getBytes uses the platform default charset; the string is plain ASCII, so the bytes are
        // the same under any common default.
        FPGA2Model compiled = new FPGA2ModelBuilder().compileFile(new ByteArrayInputStream(xml.getBytes()));
        // A function compiles and receives an address even when it drives no channels.
        Assert.assertTrue(compiled.getFunctionAddresses().containsKey("Idle"));
        // Guards that the name "clocks" is never registered as a function address when the source
        // has no clock elements.
        Assert.assertFalse(compiled.getFunctionAddresses().containsKey("clocks"));
    }
}
