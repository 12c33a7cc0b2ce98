package org.galvirio.ccs.subsystem.imagehandling.imagedb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.galvirio.ccs.imagenaming.ImageName;
import org.galvirio.ccs.utilities.location.SensorLocation;

/**
 * The image-file database: the files written for each image ({@code ccs_image_file}) and the
 * operations run on each file ({@code ccs_file_operation}, status 0 for success). The tables are
 * made when absent. One connection, opened at the first use.
 */
public class ImageFileDatabase implements AutoCloseable {

    /** The operation that copies a file to the remote data facility. */
    public static final String USDF_COPY = "usdf_fits_copy";

    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS ccs_image_file (file_id INT AUTO_INCREMENT PRIMARY KEY, image_name VARCHAR(32) NOT NULL,"
        + " dayobs VARCHAR(8) NOT NULL, seq_num INT NOT NULL, location VARCHAR(32), file_type VARCHAR(32) NOT NULL,"
        + " file_name VARCHAR(1024) NOT NULL, creation_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS ccs_file_operation (operation_id INT AUTO_INCREMENT PRIMARY KEY, file_id INT NOT NULL,"
        + " operation VARCHAR(64) NOT NULL, status INT NOT NULL, elapsed FLOAT, ok BOOLEAN NOT NULL, detail VARCHAR(1024),"
        + " resend BOOLEAN NOT NULL, operation_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
        + " FOREIGN KEY (file_id) REFERENCES ccs_image_file (file_id))"
    };

    /** A file with no successful copy: its path, type, observing day and id. */
    public record MissingFile(String file, String fileType, String dayobs, int fileId) {
    }

    /** An operation run on a file: its name, exit status, time taken (ms), outcome and detail. */
    public static class Operation {

        private final int fileId;
        private final String name;
        private final int status;
        private final float elapsed;
        private final boolean ok;
        private final String detail;

        public Operation(int fileId, String name, int status, float elapsed, boolean ok, String detail) {
            this.fileId = fileId;
            this.name = name;
            this.status = status;
            this.elapsed = elapsed;
            this.ok = ok;
            this.detail = detail;
        }
    }

    private final ImageDatabaseService service;
    private Connection connection;

    public ImageFileDatabase(ImageDatabaseService service) {
        this.service = service;
    }

    /** Connects, and makes the tables that are absent. */
    public synchronized void openConnection() throws SQLException {
        if (connection == null) {
            Connection c = service.getConnection();
            try (Statement s = c.createStatement()) {
                for (String table : TABLES) {
                    s.execute(table);
                }
            } catch (SQLException x) {
                c.close();
                throw x;
            }
            connection = c;
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        openConnection();
        return connection;
    }

    /** Records a file of an image (the location may be null); returns its id. */
    public synchronized int insertFile(ImageName image, SensorLocation location, String type, String name) throws SQLException {
        try (PreparedStatement s = getConnection().prepareStatement(
                "INSERT INTO ccs_image_file (image_name, dayobs, seq_num, location, file_type, file_name) VALUES (?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            s.setString(1, image.toString());
            s.setString(2, image.getDayObs());
            s.setInt(3, image.getNumber());
            s.setString(4, location == null ? null : location.toString());
            s.setString(5, type);
            s.setString(6, name);
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /** Records operations run on files; {@code resend} tells that they ran again, for files left behind. */
    public synchronized void insertFileOperations(List<Operation> operations, boolean resend) throws SQLException {
        try (PreparedStatement s = getConnection().prepareStatement(
                "INSERT INTO ccs_file_operation (file_id, operation, status, elapsed, ok, detail, resend) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (Operation o : operations) {
                s.setInt(1, o.fileId);
                s.setString(2, o.name);
                s.setInt(3, o.status);
                s.setFloat(4, o.elapsed);
                s.setBoolean(5, o.ok);
                s.setString(6, o.detail);
                s.setBoolean(7, resend);
                s.addBatch();
            }
            s.executeBatch();
        }
    }

    /** The files recorded before that time on which no operation ran. */
    public List<String> missingFileNames(Date before) throws SQLException {
        return fileNames("SELECT file_name FROM ccs_image_file f WHERE creation_time < ? AND NOT EXISTS"
                + " (SELECT 1 FROM ccs_file_operation o WHERE o.file_id = f.file_id) ORDER BY file_id", before);
    }

    /** The files recorded before that time with an operation that failed (a status other than 0). */
    public List<String> failedOperationFileNames(Date before) throws SQLException {
        return fileNames("SELECT file_name FROM ccs_image_file f WHERE creation_time < ? AND EXISTS"
                + " (SELECT 1 FROM ccs_file_operation o WHERE o.file_id = f.file_id AND o.status <> 0) ORDER BY file_id", before);
    }

    private synchronized List<String> fileNames(String query, Date before) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement s = getConnection().prepareStatement(query)) {
            s.setTimestamp(1, new Timestamp(before.getTime()));
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    names.add(r.getString(1));
                }
            }
        }
        return names;
    }

    /**
     * The files of an observing day whose copy to the remote data facility never succeeded, missing
     * or failed, in the order they were recorded, at most {@code limit}.
     */
    public synchronized List<MissingFile> missingFailedUSDFFileNames(String dayobs, int limit) throws SQLException {
        List<MissingFile> files = new ArrayList<>();
        try (PreparedStatement s = getConnection().prepareStatement("SELECT file_name, file_type, dayobs, file_id FROM ccs_image_file f"
                + " WHERE dayobs = ? AND NOT EXISTS (SELECT 1 FROM ccs_file_operation o WHERE o.file_id = f.file_id"
                + " AND o.operation = ? AND o.status = 0) ORDER BY file_id LIMIT ?")) {
            s.setString(1, dayobs);
            s.setString(2, USDF_COPY);
            s.setInt(3, limit);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    files.add(new MissingFile(r.getString(1), r.getString(2), r.getString(3), r.getInt(4)));
                }
            }
        }
        return files;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Seeds a database: {@code <url> add <image> <file> <type>} records a file and prints its id;
     * {@code <url> op <file id> <operation> <status>} records an operation run on a file.
     */
    public static void main(String[] args) throws SQLException {
        try (ImageFileDatabase db = new ImageFileDatabase(ImageDatabaseService.testInstance(args[0]))) {
            if (args.length == 5 && args[1].equals("add")) {
                System.out.println(db.insertFile(new ImageName(args[2]), null, args[4], args[3]));
            } else if (args.length == 5 && args[1].equals("op")) {
                int status = Integer.parseInt(args[4]);
                db.insertFileOperations(List.of(new Operation(Integer.parseInt(args[2]), args[3], status, 0, status == 0, "recorded by hand")), false);
            } else {
                System.err.println("Usage: ImageFileDatabase <url> add <image> <file> <type> | op <file id> <operation> <status>");
            }
        }
    }
}
