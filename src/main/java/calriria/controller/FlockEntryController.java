/*
 * Drives a JavaFX form that either inserts a new flock row into FlocksT or updates an existing
 * one, depending on whether loadFlock was called first. loadFlock fills the fields, records the
 * row id and switches the save button into update mode. onSaveClicked then routes to updateFlock
 * or saveFlock. Both paths reset the status labels, validate the fields, run a case-insensitive
 * duplicate-name query and only then write, opening one connection from DatabaseHelper per attempt
 * that passes validation. SQL failures appear in an error dialog rather than in the labels.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Flock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FlockEntryController {
    @FXML
    private Button btnCancel;

    @FXML
    private Button btnSave;

    @FXML
    private TextArea txtDescription;

    @FXML
    private TextField txtLocation;

    @FXML
    private TextField txtFlockName;

    @FXML
    private Label lblError;
    @FXML
    private Label lblSuccess;
    private Flock currentFlock;
    /**
     * Only loadFlock sets this and nothing resets it, so once a flock is loaded this controller
     * instance always updates and never inserts.
     */
    private boolean editMode = false;
    /**
     * Stays -1 until loadFlock runs; it reaches SQL only through updateFlock, which runs only when
     * editMode is true, so the placeholder is never bound.
     */
    private int currentFlockId = -1;

    @FXML
    public void onCancel(ActionEvent event) {
        // Clearing touches only the three text fields, not the labels, edit mode or stored id.
        handleClearForm();
        // Close only the FlockEntry window
        Button source = (Button) event.getSource();
        // The window is reached through the clicked button's scene, so no Stage reference needs to
        // be kept.
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    @FXML
    public void onSaveClicked(ActionEvent event) {
        if (editMode) {
            updateFlock();
        } else {
            saveFlock();
        }
    }

    /**
     * Leaves editMode and currentFlockId untouched, so after loadFlock a cleared form still saves
     * as an update to the same id.
     */
    public void handleClearForm() {
        txtFlockName.clear();
        txtDescription.clear();
        txtLocation.clear();
    }

    // Validates form inputs
    private boolean validateFields() {
        // Description and location are checked untrimmed, so spaces alone count as filled in.
        if (txtFlockName.getText().trim().isEmpty() ||
                txtDescription.getText().isEmpty() ||
                txtLocation.getText().isEmpty()) {
            // The message stays until the next save attempt blanks it at the start of saveFlock or
            // updateFlock.
            lblError.setText("X All fields are required");
            lblError.setVisible(true);
            return false;
        }
        return true;
    }

    // Displays alert message
    private void showAlert(Alert.AlertType type, String title, String msg) {
        Alert a = new Alert(type);
        a.setTitle(title);
        // A null header leaves only the title and message; showAndWait blocks until the user
        // dismisses the dialog.
        a.setHeaderText(null);
        a.setContentText(msg);
        a.showAndWait();
    }

    public void loadFlock(Flock flock) {
        // A null flock leaves the form in insert mode with its current contents.
        if (flock == null) return;

        currentFlock = flock;
        txtFlockName.setText(flock.getName());
        txtDescription.setText(flock.getDescription());
        txtLocation.setText(flock.getLocation());

        currentFlockId = flock.getId();
        editMode = true;
        btnSave.setText("Update");
    }
    private void saveFlock() {
        // Both labels are shown and blanked first, so text from an earlier attempt never lingers
        // beside a new result.
        lblError.setVisible(true);
        lblError.setText("");
        lblSuccess.setVisible(true);
        lblSuccess.setText("");


        if (!validateFields()) return;

        String flockName = txtFlockName.getText().trim();

        // Check for duplicates
        try (Connection conn = DatabaseHelper.connect()) {

            // Both sides are lowercased, so with "North Pen" stored, the name "north pen" counts 1
            // and the insert is abandoned.
            String checkSql = "SELECT COUNT(*) FROM FlocksT WHERE LOWER(Flock_Name) = LOWER(?)";

            try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                checkStmt.setString(1, flockName);
                ResultSet rs = checkStmt.executeQuery();
                if (rs.next() && rs.getInt(1) > 0) {
                    lblError.setText("⚠️ A flock with this name already exists!");
                    lblError.setVisible(true);
                    return;
                }
            }

            // Insert new flock
            String sql = "INSERT INTO FlocksT (Flock_Name, Description, Location) VALUES (?, ?, ?)";
            try (PreparedStatement pst = conn.prepareStatement(sql)) {
                pst.setString(1, flockName);
                pst.setString(2, txtDescription.getText());
                pst.setString(3, txtLocation.getText());

                // The result is the affected row count; on success the form is cleared but the
                // window stays open for another entry, unlike the update path.
                int saved = pst.executeUpdate();
                if (saved > 0) {
                    lblSuccess.setText("✅ Flock saved successfully");
                    lblSuccess.setVisible(true);
                    handleClearForm(); // clear form after success
                }
            }

        } catch (SQLException ex) {
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save record: " + ex.getMessage());
        }
    }

    private void updateFlock() {
        lblError.setVisible(true);
        lblError.setText("");
        lblSuccess.setVisible(true);
        lblSuccess.setText("");
        if (!validateFields()) return;

        String flockName = txtFlockName.getText().trim();

        try (Connection conn = DatabaseHelper.connect()) {

            // Flock_ID != ? excludes the row being edited, so id 7 keeping or recasing its own
            // name counts 0 and passes, while a match on any other row blocks the update.
            String checkSql = "SELECT COUNT(*) FROM FlocksT WHERE LOWER(Flock_Name) = LOWER(?) AND Flock_ID != ?";

            try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                checkStmt.setString(1, flockName);
                checkStmt.setInt(2, currentFlockId);
                ResultSet rs = checkStmt.executeQuery();
                if (rs.next() && rs.getInt(1) > 0) {
                    lblError.setText("⚠️ A flock with this name already exists!");
                    lblError.setVisible(true);
                    return;
                }
            }

            String sql = "UPDATE FlocksT SET Flock_Name = ?, Description = ?, Location = ? WHERE Flock_ID = ?";

            try (PreparedStatement pst = conn.prepareStatement(sql)) {
                pst.setString(1, flockName);
                pst.setString(2, txtDescription.getText());
                pst.setString(3, txtLocation.getText());
                pst.setInt(4, currentFlockId);

                int updated = pst.executeUpdate();

                // The window closes only when a row matched currentFlockId; with zero rows changed
                // it stays open and the success label stays blank.
                if (updated > 0) {
                    lblSuccess.setText("✅ Flock updated successfully");
                    lblSuccess.setVisible(true);
                    Stage stage = (Stage) btnSave.getScene().getWindow();
                    stage.close();
                }
            }

        } catch (SQLException ex) {
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to update record: " + ex.getMessage());
        }
    }
}
