/*
 * Checks that the resend tool copies only the files the image database does not record as copied.
 * Three dummy FITS files are registered through the database's own command-line entry point, and
 * the first is marked with a USDF copy operation. The tool then runs with a cp command into a
 * separate directory. Afterwards the database is queried directly: it must report nothing left to
 * resend and hold one successful resend row per copied file.
 */
package org.galvirio.ccs.subsystem.imagehandling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

import org.galvirio.ccs.subsystem.imagehandling.imagedb.ImageDatabaseService;
import org.galvirio.ccs.subsystem.imagehandling.imagedb.ImageFileDatabase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The resend tool on a database seeded with the database's own command line. */
public class ResenderTest {

    @Test
    public void resendsTheFilesNotCopied(@TempDir Path dir) throws Exception {
        // The in-memory H2 database outlives each connection because of DB_CLOSE_DELAY=-1, so the
        // separate main calls and the final connection all see the same data.
        String url = "jdbc:h2:mem:resend;DB_CLOSE_DELAY=-1;MODE=MYSQL";
        Path out = Files.createDirectory(dir.resolve("out"));
        // Creates files 1 to 3 with names ending 000001 to 000003, each holding a short distinct
        // text.
        for (int i = 1; i <= 3; i++) {
            Path file = Files.writeString(dir.resolve("MC_C_20190610_00000" + i + ".fits"), "image " + i);
            ImageFileDatabase.main(new String[]{url, "add", "MC_C_20190610_00000" + i, file.toString(), "FITS"});
        }
        // Gives the first file a USDF copy operation, so the assertions below expect only files 2
        // and 3 to be resent.
        ImageFileDatabase.main(new String[]{url, "op", "1", ImageFileDatabase.USDF_COPY, "0"});

        // $FILE is quoted so the shell command copies each resent file into the out directory.
        Resender.main(new String[]{url, "20190610", "cp \"$FILE\" " + out, "10", "2"});

        // The listing is sorted so the comparison does not depend on directory order.
        assertEquals(List.of("MC_C_20190610_000002.fits", "MC_C_20190610_000003.fits"),
                Files.list(out).map(p -> p.getFileName().toString()).sorted().toList());
        try (ImageFileDatabase db = new ImageFileDatabase(ImageDatabaseService.testInstance(url))) {
            // What a second run would resend.
            assertTrue(db.missingFailedUSDFFileNames("20190610", 10).isEmpty());
            // Two rows are expected, one per resent file, each flagged as a resend with status 0
            // and ok.
            try (ResultSet r = db.getConnection().createStatement().executeQuery(
                    "SELECT COUNT(*) FROM ccs_file_operation WHERE resend AND status = 0 AND ok")) {
                r.next();
                assertEquals(2, r.getInt(1));
            }
        }
    }
}
