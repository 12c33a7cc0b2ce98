/*
 * Tests the ImageFileDatabase queries that report image files with no operations, with a failed
 * operation, or without a successful usdf_fits_copy. Each test builds an ImageDatabaseService from
 * the same in-memory H2 URL and opens an ImageFileDatabase on it. It adds files with insertFile
 * and attaches operations one at a time through insertFileOperations. It then queries and asserts
 * which file names come back. The usdf tests read the dayobs column straight from ccs_image_file,
 * because missingFailedUSDFFileNames takes a dayobs string rather than a date.
 */
package org.galvirio.ccs.subsystem.imagehandling.imagedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.galvirio.ccs.imagenaming.ImageName;
import org.galvirio.ccs.subsystem.imagehandling.imagedb.ImageFileDatabase.MissingFile;
import org.galvirio.ccs.subsystem.imagehandling.imagedb.ImageFileDatabase.Operation;
import org.galvirio.ccs.utilities.location.SensorLocation;

public class MissingOperationsTest {

    /**
     * Builds an H2 in-memory URL for a database named test, with MODE=MYSQL so that H2 accepts
     * MySQL-style SQL; all three tests use this same name.
     */
    static String createConnection() {
        return "jdbc:h2:mem:test;MODE=MYSQL";
    }

    @Test
    public void missingOperationsTest() throws SQLException {
        ImageDatabaseService idbs = ImageDatabaseService.testInstance(createConnection());
        // The try-with-resources closes the ImageFileDatabase even when an assertion throws
        // partway through.
        try (ImageFileDatabase ifdb = new ImageFileDatabase(idbs)) {
            ImageName in = new ImageName("MC_C_20190610_001309");
            SensorLocation location = new SensorLocation((byte) 2, (byte) 2, 2);
            // file_id 1 with SMOOTH function
            int file_id1 = ifdb.insertFile(in, location, "TYPE", "TEST_FILE1");
            float dummy_elapsed = 11232.1F;
            // The third argument is what the test's later comments call the status: 0 here, and
            // non-zero marks a failed operation in the checks below.
            Operation operation = new Operation(file_id1, "SMOOTH", 0, dummy_elapsed, true, "NONE");
            // The second argument is false for every first insert; updateMissingUSDFTest passes
            // true only when it adds successful usdf_fits_copy rows after its first query.
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            in = new ImageName("MC_C_20190610_0013010");
            location = new SensorLocation((byte) 3, (byte) 2, 2);
            // file_id 2 with SMOOTH function
            int file_id2 = ifdb.insertFile(in, location, "TYPE", "TEST_FILE2");
            dummy_elapsed = 11235.1F;
            operation = new Operation(file_id2, "SMOOTH", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            in = new ImageName("MC_C_20190610_0013012");
            location = new SensorLocation((byte) 3, (byte) 2, 2);
            // file_id 3 with no functions
            ifdb.insertFile(in, location, "TYPE", "TEST_FILE3");
            dummy_elapsed = 11245.1F;
            in = new ImageName("MC_C_20190610_0013052");
            location = new SensorLocation((byte) 1, (byte) 2, 2);
            // file_id 4 with no functions
            ifdb.insertFile(in, location, "TYPE", "TEST_FILE4");
            dummy_elapsed = 11275.1F;

            // A cutoff far in the future places every inserted file before it, so only the lack of
            // operations decides membership; files 1 and 2 are not asserted absent.
            Date dateBefore = Date.valueOf("2052-03-22");
            List<String> missingFileNames = ifdb.missingFileNames(dateBefore);
            assertTrue(missingFileNames.contains("TEST_FILE3"));
            assertTrue(missingFileNames.contains("TEST_FILE4"));
            //all files were created after the 2012 date
            dateBefore = Date.valueOf("2012-03-22");
            // Clearing mutates the list the database returned, so this line needs that list to be
            // mutable; the list is replaced on the next line anyway.
            missingFileNames.clear();
            missingFileNames = ifdb.missingFileNames(dateBefore);
            // The query is expected to return an empty list rather than null when no file
            // qualifies.
            assertTrue(missingFileNames.isEmpty());

            // Restores the future cutoff so that files 5 and 6, inserted just now, fall inside the
            // window.
            dateBefore = Date.valueOf("2052-03-22");
            in = new ImageName("MC_C_20190610_002220");
            location = new SensorLocation((byte) 1, (byte) 2, 2);
            // file_id 5 with SMOOTH function
            int file_id5 = ifdb.insertFile(in, location, "TYPE", "TEST_FILE5");
            dummy_elapsed = 11232.1F;
            // Status 1 makes file 5 the failed case; file 6 below gets status 0 for contrast.
            operation = new Operation(file_id5, "SMOOTH", 1, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            in = new ImageName("MC_C_20190610_001220");
            location = new SensorLocation((byte) 1, (byte) 2, 2);
            // file_id 6 with SMOOTH function
            int file_id6 = ifdb.insertFile(in, location, "TYPE", "TEST_FILE6");
            dummy_elapsed = 11236.1F;
            operation = new Operation(file_id6, "SMOOTH", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);

            // Files 1 and 2 also carry only zero-status SMOOTH operations and should likewise be
            // excluded, although only file 6 is checked.
            List<String> failedOperationFileNames = ifdb.failedOperationFileNames(dateBefore);
            // this file has an operation with a non-zero status
            assertTrue(failedOperationFileNames.contains("TEST_FILE5"));
            // this file has only operations with a zero status
            assertTrue(!failedOperationFileNames.contains("TEST_FILE6"));
        }
    }

    @Test
    public void missingUSDFTest() throws SQLException {
        ImageDatabaseService idbs = ImageDatabaseService.testInstance(createConnection());
        try (ImageFileDatabase ifdb = new ImageFileDatabase(idbs)) {
            ImageName in = new ImageName("MC_C_20190610_001319");
            SensorLocation location = new SensorLocation((byte) 2, (byte) 2, 2);
            // This file gets a successful usdf_fits_copy (status 0) followed by an unrelated
            // operation, so it is the case that must not be reported.
            int file_id1 = ifdb.insertFile(in, location, "TYPE", "TEST_FILE_USDF_SUCCESS");
            float dummy_elapsed = 11232.1F;
            Operation operation = new Operation(file_id1, "usdf_fits_copy", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            dummy_elapsed = 11233.2F;
            operation = new Operation(file_id1, "RANDOM_OPERATION1", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);

            // The row is read back to obtain the dayobs value the database stored for the file;
            // the test never sets dayobs itself.
            PreparedStatement stmt1 = ifdb.getConnection().prepareStatement("select * from ccs_image_file where file_id = ?");
            stmt1.setInt(1, file_id1);
            ResultSet rs1 = stmt1.executeQuery();
            // The result of next() is not checked; if the row were absent, getString would throw
            // SQLException and fail the test.
            rs1.next();
            // The second argument, 10, is passed unchanged in every call in these tests.
            List<MissingFile> missingUSDFFiles = ifdb.missingFailedUSDFFileNames(rs1.getString("dayobs"), 10);
            // The printed form relies on MissingFile's toString; updateMissingUSDFTest also
            // searches that string for file names.
            System.out.println(missingUSDFFiles.toString());
            //for file_id1 there is no failed_usdf or missing file
            assertTrue(missingUSDFFiles.isEmpty());

            in = new ImageName("MC_C_20190610_001311");
            location = new SensorLocation((byte) 1, (byte) 2, 1);
            //creating an entry with a failed usdf_fits_copy attempt
            int file_id2 = ifdb.insertFile(in, location, "TYPE2", "TEST_FILE_USDF_FAILED");
            dummy_elapsed = 11233.3F;
            operation = new Operation(file_id2, "RANDOM_OPERATION2", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            dummy_elapsed = 11233.4F;
            operation = new Operation(file_id2, "RANDOM_OPERATION3", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            dummy_elapsed = 11234.1F;
            operation = new Operation(file_id2, "usdf_fits_copy", 2, dummy_elapsed, false, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);

            PreparedStatement stmt2 = ifdb.getConnection().prepareStatement("select * from ccs_image_file where file_id = ?");
            stmt2.setInt(1, file_id2);
            ResultSet rs2 = stmt2.executeQuery();
            rs2.next();
            // get(0) throws IndexOutOfBoundsException on an empty list, so the next assertion also
            // proves that the list is non-empty.
            missingUSDFFiles = ifdb.missingFailedUSDFFileNames(rs2.getString("dayobs"), 10);
            System.out.println(missingUSDFFiles.toString());
            //for file_id2 there is a failed USDF copy attempt
            assertEquals("TEST_FILE_USDF_FAILED", missingUSDFFiles.get(0).file());
            
            in = new ImageName("MC_C_20190610_001322");
            location = new SensorLocation((byte) 1, (byte) 2, 1);
            //creating an entry with no usdf_fits_copy operation
            int file_id3 = ifdb.insertFile(in, location, "TYPE2", "TEST_FILE_USDF_MISSING");
            dummy_elapsed = 11235.3F;
            operation = new Operation(file_id3, "RANDOM_OPERATION4", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            dummy_elapsed = 11233.6F;
            operation = new Operation(file_id3, "RANDOM_OPERATION5", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);

            PreparedStatement stmt3 = ifdb.getConnection().prepareStatement("select * from ccs_image_file where file_id = ?");
            stmt3.setInt(1, file_id3);
            ResultSet rs3 = stmt3.executeQuery();
            rs3.next();
            // The same query is now expected to return two entries, and the positional asserts
            // below tie the test to the order in which the query returns them.
            missingUSDFFiles = ifdb.missingFailedUSDFFileNames(rs3.getString("dayobs"), 10);
            System.out.println(missingUSDFFiles.toString());
            //for file_id3 there is missing USDF copy attempt
            assertEquals("TEST_FILE_USDF_MISSING", missingUSDFFiles.get(1).file());
            //the failed attempt is still first
            assertEquals("TEST_FILE_USDF_FAILED", missingUSDFFiles.get(0).file());
        }
    }

    @Test
    public void updateMissingUSDFTest() throws SQLException {
        ImageDatabaseService idbs = ImageDatabaseService.testInstance(createConnection());
        try (ImageFileDatabase ifdb = new ImageFileDatabase(idbs)) {
            ImageName in = new ImageName("MC_C_20190610_001319");
            SensorLocation location = new SensorLocation((byte) 2, (byte) 2, 2);
            //MC_C_20190610_001319 file with first successful usdf_fits_copy
            int file_id1 = ifdb.insertFile(in, location, "TYPE1", "TEST_FILE1");
            float dummy_elapsed = 11232.1F;
            Operation operation = new Operation(file_id1, "usdf_fits_copy", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            dummy_elapsed = 11233.2F;
            operation = new Operation(file_id1, "OPERATION1_FILE1", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);

            in = new ImageName("MC_C_20190610_001311");
            location = new SensorLocation((byte) 1, (byte) 2, 1);
            //MC_C_20190610_001311 file with first failed usdf_fits_copy
            int file_id2 = ifdb.insertFile(in, location, "TYPE2", "TEST_FILE2");
            dummy_elapsed = 11233.3F;
            operation = new Operation(file_id2, "OPERATION1_FILE2", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);
            dummy_elapsed = 11234.1F;
            operation = new Operation(file_id2, "usdf_fits_copy", 2, dummy_elapsed, false, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);

            in = new ImageName("MC_C_20190610_001342");
            location = new SensorLocation((byte) 1, (byte) 2, 1);
            //MC_C_20190610_001342 file with just one successful OPERATION1_FILE3
            int file_id3 = ifdb.insertFile(in, location, "TYPE3", "TEST_FILE3");
            dummy_elapsed = 11233.3F;
            operation = new Operation(file_id3, "OPERATION1_FILE3", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), false);

            // With no WHERE and no ORDER BY, the dayobs comes from whichever row H2 returns first.
            PreparedStatement stmt1 = ifdb.getConnection().prepareStatement("select * from ccs_image_file");
            ResultSet rs1 = stmt1.executeQuery();
            rs1.next();
            List<MissingFile> missingUSDFFiles = ifdb.missingFailedUSDFFileNames(rs1.getString("dayobs"), 10);
            // The checks search the whole list's string form, so they pass as long as each name
            // appears in some MissingFile's toString.
            String missingContent = missingUSDFFiles.toString();
            assertTrue(missingContent.contains("TEST_FILE3"));
            assertTrue(missingContent.contains("TEST_FILE2"));

            // dummy_elapsed still holds file 3's 11233.3F; only the status and the flag matter for
            // turning file 2's earlier failure into a success.
            operation = new Operation(file_id2, "usdf_fits_copy", 0, dummy_elapsed, true, "NONE");
            ifdb.insertFileOperations(Collections.singletonList(operation), true);
            operation = new Operation(file_id3, "usdf_fits_copy", 0, dummy_elapsed, true, "NONE");
            // File 3 gets its first usdf_fits_copy here; after this line every file in this test
            // has a successful one.
            ifdb.insertFileOperations(Collections.singletonList(operation), true);

            PreparedStatement stmt2 = ifdb.getConnection().prepareStatement("select * from ccs_image_file");
            ResultSet rs2 = stmt2.executeQuery();
            rs2.next();
            missingUSDFFiles = ifdb.missingFailedUSDFFileNames(rs2.getString("dayobs"), 10);
            // An empty result shows that a later successful usdf_fits_copy outweighs file 2's
            // earlier failed row.
            assertTrue(missingUSDFFiles.isEmpty());
        }
    }
}
