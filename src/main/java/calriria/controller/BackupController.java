/*
 * Backs up and restores the application's SQLite data file from two button handlers. Each handler
 * asks for a file with a FileChooser and builds a modal progress window whose bar and message are
 * bound to a background Task. It starts the task on its own thread, then blocks in showAndWait
 * until the task's success or failure handler closes that window and writes the outcome to
 * lblStatus. A backup is written with VACUUM INTO, and its LicenseT table is then dropped through
 * an attached connection. A restore copies the chosen file over DB_PATH, then reloads license
 * state and refreshes the dashboard.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.utils.LicenseEnforcer1;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class BackupController {

    private static final String DB_NAME = "mericData.db";
    /**
     * Per-user data folder: under the home directory it is AppData\Local\CalriRia when the OS is
     * Windows, and .calriria on any other OS.
     */
    private static final Path APP_DIR = Paths.get(
            System.getProperty("user.home"),
            isWindows() ? "AppData\\Local\\CalriRia" : ".calriria"
    );

    /**
     * Matches on a lowercased os.name; for example "Windows 10" becomes "windows 10", which
     * contains "win".
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }
    /**
     * Static initializers run top to bottom, so this must stay below APP_DIR, which it resolves
     * against; both handlers read and write this path.
     */
    public static final Path DB_PATH = APP_DIR.resolve(DB_NAME);
    /**
     * Stays null unless setDashboardController is called; the restore handler checks for that
     * before refreshing charts.
     */
    private DashboardController dashboardController;

    @FXML private Button btnBackup;
    @FXML private Button btnRestore;
    @FXML private Label lblStatus;

    public void setDashboardController(DashboardController controller) {
    this.dashboardController = controller;
}

    @FXML
    public void onBackupClick(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Data Backup");
        // The pattern gives eight date digits, an underscore and six time digits, so suggested
        // names sort in time order and differ per second.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        fileChooser.setInitialFileName("CalriRiaBackup_" + timestamp + ".db");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQLite Database (*.db)", "*.db"));

        Window window = btnBackup.getScene().getWindow();
        File selectedFile = fileChooser.showSaveDialog(window);
        // A null result means the dialog was dismissed; nothing is started and no progress window
        // is shown.
        if (selectedFile == null) {
            lblStatus.setText("⚠ Backup cancelled.");
            return;
        }

        // Progress dialog
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(300);
        Label messageLabel = new Label("Preparing backup...");
        Label percentLabel = new Label("0%");

        VBox vbox = new VBox(10, messageLabel, progressBar, percentLabel);
        vbox.setStyle("-fx-padding:20; -fx-alignment:center;");

        Stage dialog = new Stage();
        dialog.setTitle("Backing up Data");
        dialog.setScene(new Scene(vbox));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);
        // Closing is blocked so that the window can only be closed by the task's own success or
        // failure handler.
        dialog.setOnCloseRequest(e -> e.consume()); // disable close button

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Step 1: Check database
                if (!Files.exists(DB_PATH)) {
                    // Thrown on the worker thread, this fails the task, and setOnFailed shows its
                    // message in lblStatus.
                    throw new RuntimeException("Database not found: " + DB_PATH);
                }

                // Prepare backup path (single quotes escaped for the SQL string literal)
                String backupPath = selectedFile.getAbsolutePath().replace("\\", "/").replace("'", "''");
                updateMessage("Creating Backup Please wait...");
                updateProgress(0.2, 1);

                // Step 2: Full backup using VACUUM INTO
                try (Connection conn = DatabaseHelper.connect();
                     Statement stmt = conn.createStatement()) {
                    // The path is placed inside an SQL string literal, which is why its single
                    // quotes were doubled above. SQLite also accepts forward slashes on Windows.
                    // VACUUM INTO fails when the target file exists and is not empty, so a file the
                    // user chose to replace is removed first; the live database never is.
                    if (!selectedFile.toPath().toAbsolutePath().equals(DB_PATH.toAbsolutePath())) {
                        Files.deleteIfExists(selectedFile.toPath());
                    }
                    // VACUUM INTO writes a compacted copy of the main database to the chosen path
                    // in a single statement.
                    stmt.execute("VACUUM main INTO '" + backupPath + "';");
                }

                // Step 3: Remove LicenseT from backup (using backup)
                updateMessage("License data not needed...");
                updateProgress(0.6, 1);
                // A new connection attaches the fresh copy under another schema name, so the DROP
                // is qualified with backupDB and removes LicenseT only from the copy, never from
                // main.
                try (Connection backupConn = DatabaseHelper.connect();
                     Statement stmt2 = backupConn.createStatement()) {
                    stmt2.execute("ATTACH DATABASE '" + backupPath + "' AS backupDB;");
                    stmt2.execute("DROP TABLE IF EXISTS backupDB.LicenseT;");
                    // Detaching before the connection closes releases the copy file; if the drop
                    // fails, the task fails, even though the copy already exists on disk.
                    stmt2.execute("DETACH DATABASE backupDB;");
                }

                updateMessage("Finalizing...");
                updateProgress(1, 1);
                return null;
            }
        };

        // A Task's progress starts at -1, so the bar shows as indeterminate until the first
        // updateProgress call.
        progressBar.progressProperty().bind(task.progressProperty());
        messageLabel.textProperty().bind(task.messageProperty());
        // Task updates its properties on the FX thread, so the label may be set here directly; for
        // example, 0.6 rounds to "60%".
        task.progressProperty().addListener((obs, oldVal, newVal) -> {
            double p = newVal.doubleValue();
            int percent = (int) Math.round(p * 100);
            percentLabel.setText(percent + "%");
        });

        task.setOnSucceeded(e -> {
            dialog.close();
            lblStatus.setText("✅ Full backup completed successfully");
        });

        task.setOnFailed(e -> {
            dialog.close();
            lblStatus.setText("❌ Backup failed: " + task.getException().getMessage());
            task.getException().printStackTrace();
        });

        // The thread starts before showAndWait; the completion handlers run on the FX thread
        // inside the nested loop that showAndWait enters, so close() there ends the wait.
        new Thread(task).start();
        dialog.showAndWait();
    }

    @FXML
    public void onRestoreClick(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Backup to Restore");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQLite Database (*.db)", "*.db"));

        Window window = btnRestore.getScene().getWindow();
        File selectedFile = fileChooser.showOpenDialog(window);
        if (selectedFile == null) {
            lblStatus.setText("⚠ Restore cancelled.");
            return;
        }

        // Progress dialog
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(300);
        Label messageLabel = new Label("Preparing restore...");
        Label percentLabel = new Label("0%");

        VBox vbox = new VBox(10, messageLabel, progressBar, percentLabel);
        vbox.setStyle("-fx-padding:20; -fx-alignment:center;");

        Stage dialog = new Stage();
        dialog.setTitle("Restoring Data");
        dialog.setScene(new Scene(vbox));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);
        dialog.setOnCloseRequest(e -> e.consume()); // disable close button

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Runs on the worker thread; the existence check covers a file removed after it
                // was chosen.
                Path backupPath = selectedFile.toPath();
                if (!Files.exists(backupPath)) {
                    throw new RuntimeException("Backup file not found.");
                }

                updateMessage("Closing database...");
                updateProgress(0.2, 1);

                // Step 2: Replace database
                updateMessage("Restoring Data Please wait...");
                updateProgress(0.5, 1);
                // REPLACE_EXISTING overwrites the current database file in place; without it the
                // copy would fail because DB_PATH exists.
                Files.copy(backupPath, DB_PATH, StandardCopyOption.REPLACE_EXISTING);

                updateMessage("Finalizing...");
                updateProgress(1, 1);
                return null;
            }
        };

        progressBar.progressProperty().bind(task.progressProperty());
        messageLabel.textProperty().bind(task.messageProperty());
        task.progressProperty().addListener((obs, oldVal, newVal) -> {
            double p = newVal.doubleValue();
            int percent = (int) Math.round(p * 100);
            percentLabel.setText(percent + "%");
        });

        task.setOnSucceeded(e -> {
    dialog.close();
    lblStatus.setText("✅ Restore completed successfully, Sign out and log in again.");
    // License state is re-read from the restored data, and the trial check runs again against it.
    LicenseEnforcer1.initializeFromDatabase();
    LicenseEnforcer1.enforceTrialIfExpired();
    // Refresh dashboard charts immediately
if (dashboardController != null) {
    // This handler already runs on the FX thread; runLater defers the refresh until after it
    // returns.
    Platform.runLater(() -> dashboardController.refreshCharts());
}
    
});


        task.setOnFailed(e -> {
            dialog.close();
            lblStatus.setText("❌ Restore failed: " + task.getException().getMessage());
            task.getException().printStackTrace();
        });

        new Thread(task).start();
        dialog.showAndWait();
    }
}
