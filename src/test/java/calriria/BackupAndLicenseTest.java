/*
 * Drives the backup, restore and license screens through the UI on the fresh database that AppTest
 * sets up. Flocks and transactions are inserted with SQL, the file dialogs are answered by the
 * xdotool helper, and results are checked through the status label, the chart's data, the flock
 * table, and direct reads of the backup and live database files. The reads of backup files bypass
 * DatabaseHelper so that tables missing from a backup stay missing.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.controller.BackupController;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javafx.scene.chart.BarChart;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class BackupAndLicenseTest extends AppTest {

    private void flock(String name) throws Exception {
        sql("INSERT INTO FlocksT (Flock_Name, Description, Location) VALUES (?, 'goats', 'paddock')", name);
    }

    /** Reads a file without DatabaseHelper, which would create the missing tables. */
    private static String read(Path db, String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.getString(1);
        }
    }

    private String status(String prefix) throws Exception {
        Label status = find("#lblStatus");
        // Waits up to ten seconds for the label to start with the expected prefix, since the
        // status appears only after the dialog closes.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> status.getText().startsWith(prefix));
        return status.getText();
    }

    private void backUpTo(Path file) throws Exception {
        // The answering script starts before the click so it is already waiting when the save
        // dialog opens; a null file makes it cancel the dialog.
        Process dialog = answerFileDialog("Save Data Backup", file == null ? null : file.toString());
        clickOn("#btnBackup");
        dialog.waitFor();
    }

    @Test
    void backupCopiesTheDataWithoutTheLicenseTableOrReportsTheCancel() throws Exception {
        flock("North");
        Path backup = outputFile("backup.db");
        open("Backup & Restore");

        // The cancelled backup runs first, so the later success message is known to come from the
        // second attempt.
        backUpTo(null);
        assertEquals("⚠ Backup cancelled.", status("⚠"));

        backUpTo(backup);
        assertEquals("✅ Full backup completed successfully", status("✅"));
        assertEquals("North", read(backup, "SELECT Flock_Name FROM FlocksT"));
        // The backup copy has the flock data but no LicenseT, while the live file below still has
        // one.
        assertEquals("0", read(backup, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'LicenseT'"));
        assertEquals("1", read(BackupController.DB_PATH, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'LicenseT'"));
    }

    @Test
    void restoreReplacesTheDataAndRefreshesTheChart() throws Exception {
        flock("North");
        flock("South");
        sql("INSERT INTO TransactionsT (Transaction_Type, Total_Price) VALUES ('Income', 500)");
        Path backup = outputFile("restore.db");
        login("admin123");
        BarChart<String, Number> chart = find("#chartIncomeExpenditure");
        clickOn("Backup & Restore");
        backUpTo(backup);
        status("✅");

        flock("East");
        sql("INSERT INTO TransactionsT (Transaction_Type, Total_Price) VALUES ('Income', 700)");
        clickOn("Home");
        // Both Income rows are counted before the restore: 500 plus 700 gives 1200.
        assertEquals(1200.0, chart.getData().get(0).getData().get(0).getYValue().doubleValue());
        clickOn("Backup & Restore");
        Process dialog = answerFileDialog("Select Backup to Restore", backup.toString());
        clickOn("#btnRestore");
        dialog.waitFor();

        assertEquals("✅ Restore completed successfully, Sign out and log in again.", status("✅"));
        WaitForAsyncUtils.waitForFxEvents();
        // After the restore only the 500 row from the backup remains, and the chart has been
        // redrawn without clicking Home.
        assertEquals(500.0, chart.getData().get(0).getData().get(0).getYValue().doubleValue());
        // The live database has LicenseT again after the restore, even though the backup file
        // lacks it.
        assertEquals("1", read(BackupController.DB_PATH, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'LicenseT'"));

        clickOn("Flocks, Breeds & Suppliers");
        // Only North and South were in the backup, so East has gone and two flocks remain.
        assertEquals(2, ((TableView<?>) find("#flockTable")).getItems().size());
    }

    @Test
    void activationRefusesAnEmptyKeyAnEmptyEmailAndAnInvalidKey() throws Exception {
        open("License");
        Label status = find("#lblStatus");

        // The checks run in order: empty key first, then empty email, then key validity, each with
        // its own message.
        clickOn("Activate");
        assertEquals("Please paste your license key here", status.getText());

        type("#txtLicenseKey", "NOT-A-KEY");
        clickOn("Activate");
        assertEquals("Please enter your email here", status.getText());

        type("#txtIssuedTo", "farm@example.com");
        clickOn("Activate");
        assertEquals("❌ Invalid license key.", status.getText());
        // A rejected key stores nothing in LicenseT, and the message is styled in red.
        assertEquals("0", value("SELECT COUNT(*) FROM LicenseT"));
        assertTrue(status.getStyle().contains("red"));
    }
}
