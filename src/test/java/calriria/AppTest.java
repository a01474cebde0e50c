/*
 * Base class for the UI tests. Before each test it deletes the database file, inserts one
 * organisation through DatabaseHelper, and starts Main, so the first screen is the login. Helpers
 * run SQL through DatabaseHelper, type into fields after focusing their window, pick from combo
 * popups and alert panes, and answer native file dialogs with an external xdotool script. The
 * dialog script is started before the click that opens the dialog, and its process is returned so
 * the test can wait for it.
 */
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program through Main on a fresh database holding one organisation, so each test
 * begins at the login, and offers the steps the tests share.
 */
public abstract class AppTest extends ApplicationTest {

    protected static final String ORG = "Green Pastures Farm";

    @Override
    public void start(Stage stage) throws Exception {
        // With the file gone, the next connect rebuilds every table and the seeded administrator
        // from scratch.
        Files.deleteIfExists(BackupController.DB_PATH);
        // The organisation row must exist before Main starts; otherwise Main would open the
        // organisation setup instead of the login.
        sql("INSERT INTO OrganisationT (Org_Name, Address) VALUES (?, ?)", ORG, "Box 1, Nakuru");
        new Main().start(stage);
    }

    protected static void sql(String sql, Object... params) throws SQLException {
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Parameters bind in the order given, starting at index 1; setObject lets each
                // value pick its own SQL type.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The first column of the first row, as text. */
    protected static String value(String sql) throws SQLException {
        try (Connection conn = DatabaseHelper.connect();
             ResultSet rs = conn.createStatement().executeQuery(sql)) {
            // Null when the query returns no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    protected void login(String password) throws TimeoutException {
        // Signs in with the mobile number of the administrator that DatabaseHelper seeds.
        type("#txtMobile", "0700000000");
        type("#txtPassword", password);
        clickOn("#btnLogin");
    }

    /** Signs in as the seeded administrator and opens a dashboard menu entry. */
    protected void open(String menu) throws TimeoutException {
        login("admin123");
        clickOn(menu);
    }

    /**
     * Replaces a field's text by typing. The field's window is focused first: with no window
     * manager, the robot would otherwise type into whichever window last had the focus.
     */
    protected void type(String query, String text) throws TimeoutException {
        TextInputControl field = find(query);
        Window window = field.getScene().getWindow();
        // The click comes before the focus request so the field's window is the one the robot is
        // working in.
        clickOn(field);
        interact(() -> {
            window.requestFocus();
            // Selecting all makes the typed text replace the field's content instead of adding to
            // it.
            field.selectAll();
        });
        // Waits up to five seconds for focus and throws TimeoutException if the window never gets
        // it.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, window::isFocused);
        write(text);
    }

    protected <T extends Node> T find(String query) {
        return lookup(query).query();
    }

    /** Picks an item from a combo box's list, where the screen behind may show the same text. */
    protected void choose(String combo, String item) {
        clickOn(combo);
        clickOn(from(lookup(".combo-box-popup")).lookup(item).<Node>query());
    }

    /** Clicks a button of the open alert, where the screen behind may hold one of the same text. */
    protected void clickOnDialog(String button) {
        clickOn(from(lookup(".dialog-pane")).lookup(button).<Node>query());
    }

    /** The message of the open alert. */
    protected String dialogText() {
        return from(lookup(".dialog-pane")).lookup(".content").<Label>query().getText();
    }

    /** A path under the test home, free for a file that a dialog saves. */
    protected static Path outputFile(String name) throws IOException {
        // The output folder sits next to the database file and is created on demand; any old file
        // of the same name is removed so the test can tell a new save apart from an earlier one.
        Path file = Files.createDirectories(BackupController.DB_PATH.resolveSibling("out")).resolve(name);
        Files.deleteIfExists(file);
        return file;
    }

    /**
     * Answers the next native file dialog with this title by typing the path into it (xdotool),
     * or cancels it when path is null. It tries again while the dialog stays open, since the
     * dialog may miss keys while it is still settling.
     */
    protected static Process answerFileDialog(String title, String path) throws IOException {
        // With a path, the keys select the dialog's location text, type the path over it, and
        // press Return after a short pause; with null they press Escape.
        String keys = path == null ? "key Escape" : "key ctrl+l ctrl+a type '" + path + "'; sleep 0.3; xdotool key Return";
        // The script waits up to 20 seconds for a visible window with this title, then makes up to
        // eight attempts half a second apart and stops as soon as no such window remains.
        String script = "w=$(timeout 20 xdotool search --sync --onlyvisible --name '" + title + "' | head -n 1);"
                + " for i in 1 2 3 4 5 6 7 8; do sleep 0.5;"
                + " xdotool search --onlyvisible --name '" + title + "' >/dev/null || break;"
                + " xdotool windowfocus --sync \"$w\" " + keys + "; sleep 0.5; done";
        // The process is returned at once so the caller can click the button that opens the dialog
        // and then wait for the script to finish.
        return new ProcessBuilder("sh", "-c", script).inheritIO().start();
    }
}
