package org.galvirio.ccs.subsystem.imagehandling.imagedb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Where the image-file database is: a JDBC URL (MySQL, or H2 in MySQL mode). */
public class ImageDatabaseService {

    private final String url;

    private ImageDatabaseService(String url) {
        this.url = url;
    }

    /** The database at that URL, e.g. {@code jdbc:h2:mem:test;MODE=MYSQL}. */
    public static ImageDatabaseService testInstance(String url) {
        return new ImageDatabaseService(url);
    }

    /** A new connection to the database. */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}
