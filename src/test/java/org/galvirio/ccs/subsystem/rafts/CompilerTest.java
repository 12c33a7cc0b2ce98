/*
 * Runs the sequencer compiler's main on test resource files and checks the output. One test reads
 * the written memory map for expected pointer, main and instruction lines. The other expects an
 * IllegalArgumentException for a source whose first slice is too short, and no output file left
 * behind.
 */
package org.galvirio.ccs.subsystem.rafts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The sequencer compiler's command line. */
public class CompilerTest {

    private static String resource(String name) throws Exception {
        // The name resolves relative to this class's package, or from the root with a leading
        // slash. The resource must be a plain file, because new File(URI) takes only file URIs.
        return new File(CompilerTest.class.getResource(name).toURI()).getPath();
    }

    @Test
    public void writesTheMemoryMapWithItsPointersAndMains() throws Exception {
        File out = File.createTempFile("sequencer", ".compiled");
        Compiler.main(new String[]{resource("sequencer-reb3.seq"), out.getPath()});
        List<String> lines = Files.readAllLines(out.toPath());
        assertTrue(lines.contains("# REPEAT_FUNCTION       001  ReadCols"));
        assertTrue(lines.contains("# Acquisition           00000004 "));
        // Acquisition: JSR to AcquireFrame (320) once, then END
        assertTrue(lines.contains("00300004: 51400001"));
        assertTrue(lines.contains("00300005: f0000000"));
        // ReadCols, the second repetition pointer of functions
        assertTrue(lines.contains("00360001: 00000100"));
        out.delete();
    }

    @Test
    public void aSourceTheBoardCannotRunGivesNoOutput() throws Exception {
        // The directory is fresh, so the file can exist only if the compiler wrote it.
        File out = new File(Files.createTempDirectory("compiler").toFile(), "first.compiled");
        try {
            Compiler.main(new String[]{resource("/org/galvirio/ccs/subsystem/rafts/fpga/compiler/firstSliceTooShort.seq"), out.getPath()});
            // This line is reached only if main returns without throwing.
            throw new AssertionError("compiled");
        } catch (IllegalArgumentException x) {
            assertTrue(x.getMessage(), x.getMessage().startsWith("First slice of function Clock lasts 1 clock cycle(s)"));
        }
        assertFalse(out.exists());
    }
}
