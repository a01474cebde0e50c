package calriria;

import calriria.controller.BackupController;
import calriria.database.DatabaseHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.scene.Node;
import javafx.stage.Stage;

import org.testfx.framework.junit5.ApplicationTest;

/**
 * Starts the program through Main on a fresh database holding one organisation, so each test
 * begins at the login, and offers the steps the tests share.
 */
public abstract class AppTest extends ApplicationTest {

    protected static final String ORG = "Green Pastures Farm";

    @Override
    public void start(Stage stage) throws Exception {
        Files.deleteIfExists(BackupController.DB_PATH);
        sql("INSERT INTO OrganisationT (Org_Name, Address) VALUES (?, ?)", ORG, "Box 1, Nakuru");
        new Main().start(stage);
    }

    protected static void sql(String sql, Object... params) throws SQLException {
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The first column of the first row, as text. */
    protected static String value(String sql) throws SQLException {
        try (Connection conn = DatabaseHelper.connect();
             ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    protected void login(String password) {
        clickOn("#txtMobile").write("0700000000");
        clickOn("#txtPassword").write(password);
        clickOn("#btnLogin");
    }

    /** Signs in as the seeded administrator and opens a dashboard menu entry. */
    protected void open(String menu) {
        login("admin123");
        clickOn(menu);
    }

    protected <T extends Node> T find(String query) {
        return lookup(query).query();
    }

    /** Clicks a button of the open alert, where the screen behind may hold one of the same text. */
    protected void clickOnDialog(String button) {
        clickOn(from(lookup(".dialog-pane")).lookup(button).<Node>query());
    }

    /** A path under the test home, free for a file that a dialog saves. */
    protected static Path outputFile(String name) throws IOException {
        Path file = Files.createDirectories(BackupController.DB_PATH.resolveSibling("out")).resolve(name);
        Files.deleteIfExists(file);
        return file;
    }

    /**
     * Answers the next native file dialog with this title by typing the path into it (xdotool),
     * or cancels it when path is null.
     */
    protected static Process answerFileDialog(String title, String path) throws IOException {
        String keys = path == null ? "key Escape" : "key ctrl+l ctrl+a type '" + path + "'";
        String script = "xdotool search --sync --name '" + title + "' windowfocus --sync " + keys + ";"
                + " for i in 1 2 3 4 5 6; do sleep 0.7; xdotool search --name '" + title + "' >/dev/null || break;"
                + " xdotool key Return; done";
        return new ProcessBuilder("sh", "-c", script).inheritIO().start();
    }
}
