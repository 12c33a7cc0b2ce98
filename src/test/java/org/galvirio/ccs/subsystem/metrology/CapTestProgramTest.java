/*
 * Runs the capacitance test program in a child JVM on the current classpath, configured through a
 * system property for three boards. A command script is fed to its standard input. The test checks
 * the board IDs, means and sampling rate it prints, then the single tab-separated log file it
 * writes into its working directory: the run name, rate and per-board columns.
 */
package org.galvirio.ccs.subsystem.metrology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The capacitance test program, run as from its start, on three stand-in boards. */
public class CapTestProgramTest {

    @Test
    public void goLogsEachBoardsMeanAndPrintsIt() throws Exception {
        // The child runs in this fresh directory, so the log file it writes is the only matching
        // file there.
        Path dir = Files.createTempDirectory("captest");
        // Uses the same java binary and classpath as the test. Standard error is merged into
        // standard output so all printed text is captured in one stream.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dorg.galvirio.ccs.ad7747.boards=3", "-cp", System.getProperty("java.class.path"), CapTest.class.getName(), "4", "13.2")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing the stream ends the program's input after quit.
        try (OutputStream in = p.getOutputStream()) {
            // Selects all boards, sets 5 samples and rate 8, sets a DAC, runs under the name run1,
            // shows results and quits.
            in.write("select all\nsample 5\nrate 8\ndac 2 a 1 3\ngo run1\nshow\nquit\n".getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only when the child closes its output. Reading before waitFor keeps
        // the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertTrue(out.contains("Board IDs: 1 2 3"), out);
        assertTrue(out.contains("   1 4.00000 0.00000   2 4.16000 0.00000   3 6.00000 0.00000"), out);
        // The requested rate 8 is reported as 8.1 Hz, and the log's rate column below holds the
        // same "8.1".
        assertTrue(out.contains("Sampling rate: 8.1 Hz"), out);

        List<Path> logs;
        try (Stream<Path> files = Files.list(dir)) {
            // Only names like Captest_ followed by eight digits, an underscore, six digits and
            // .dat count as logs.
            logs = files.filter(f -> f.getFileName().toString().matches("Captest_\\d{8}_\\d{6}\\.dat")).collect(Collectors.toList());
        }
        assertEquals(1, logs.size());
        // The first line of the log is trimmed and split on tabs.
        String[] row = Files.readAllLines(logs.get(0)).get(0).trim().split("\t");
        assertEquals("run1", row[2]);
        assertEquals("8.1", row[3]);
        // Per board: ID, temperature, samples, mean, sigma, error, drift.
        double[] means = {4, 4.16, 6};
        // Each board takes 7 columns starting at column 4. For example, board 3 (b = 2) has its ID
        // at column 18 and its mean at column 21. Its sample count must be 5, as set by the
        // script.
        for (int b = 0; b < 3; b++) {
            assertEquals(String.valueOf(b + 1), row[4 + 7 * b]);
            assertEquals(25, Double.parseDouble(row[5 + 7 * b]), 1e-9);
            assertEquals("5", row[6 + 7 * b]);
            assertEquals(means[b], Double.parseDouble(row[7 + 7 * b]), 1e-5);
        }
    }
}
