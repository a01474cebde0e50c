/*
 * Opens the program's SQLite database and makes sure it is usable on every call: it creates the
 * data folder, runs every schema statement, and adds the first administrator while EmployeeT is
 * empty. The schema and the administrator's password hash are computed once, when the class loads.
 * Callers own the returned connection and close it, usually in try-with-resources.
 */
package calriria.database;

import calriria.controller.BackupController;
import calriria.controller.EmployeeFormController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens the SQLite file at BackupController.DB_PATH. Every open creates the folder and any
 * missing table, so a restored backup without LicenseT gets it back, and an empty EmployeeT gets
 * the first administrator.
 */
public class DatabaseHelper {

    private static final String ADMIN_MOBILE = "0700000000";
    /**
     * Computed with the same hashing the login uses, so the seeded row can be signed in to.
     */
    private static final String ADMIN_PASSWORD_HASH = EmployeeFormController.PasswordUtils.hashPassword("admin123");

    /**
     * Read once at class load; a missing or unreadable schema stops the class from initialising,
     * so every later connect fails as well.
     */
    private static final String[] SCHEMA = readSchema();

    private DatabaseHelper() {}

    public static Connection connect() throws SQLException {
        try {
            Files.createDirectories(BackupController.DB_PATH.getParent());
        } catch (IOException e) {
            throw new SQLException("Cannot create the data folder: " + e.getMessage(), e);
        }

        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + BackupController.DB_PATH);
        // Every statement runs on every connect, so each one must be harmless to repeat on a
        // database that already has its tables.
        try (Statement stmt = conn.createStatement()) {
            for (String sql : SCHEMA) {
                stmt.execute(sql);
            }
        }

        // The NOT EXISTS guard inserts only into an empty table, so repeated connects never add a
        // second administrator, while a table emptied later gets one again on the next connect.
        String seed = "INSERT INTO EmployeeT (First_Name, Role, Mobile_No, Password) "
                + "SELECT ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM EmployeeT)";
        try (PreparedStatement pstmt = conn.prepareStatement(seed)) {
            pstmt.setString(1, "Admin");
            pstmt.setString(2, "Administrator");
            pstmt.setString(3, ADMIN_MOBILE);
            pstmt.setString(4, ADMIN_PASSWORD_HASH);
            pstmt.executeUpdate();
        }
        return conn;
    }

    private static String[] readSchema() {
        try (InputStream in = DatabaseHelper.class.getResourceAsStream("schema.sql")) {
            // The text is split at each semicolon and the whitespace after it, so no statement may
            // contain a semicolon inside itself. Trimming first keeps a final ";" from leaving an
            // empty statement: "A;\nB;" gives "A" and "B".
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split(";\\s*");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read schema.sql", e);
        }
    }
}
