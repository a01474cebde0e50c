/*
 * Serves a form that adds a new breed to BreedsT or edits one already loaded. Save dispatches on
 * editMode: loadBreed fills the fields, stores the record's ID and switches the form to update;
 * without that call the form inserts. Both paths first require every field to be non-blank after
 * trimming, then reject a name that matches another row case-insensitively through LOWER. Results
 * and validation errors go to lblError, and SQL failures go to a modal alert.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Breed;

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

public class BreedEntryController {

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnSave;

    @FXML
    private TextArea txtComments;

    @FXML
    private TextField txtOrigin;

    @FXML
    private TextField txtBreed;

    @FXML
    private Label lblError; 

    private Breed currentBreed; // stores the record being edited
    private boolean editMode = false; // true if updating record
    /**
     * Keeps -1 until loadBreed sets it; the update's WHERE clause and its duplicate check both use
     * it.
     */
    private int currentBreedId = -1; // store the ID of the breed being edited

    
    
    /**
     * Clears the fields before closing the window that holds the clicked button.
     */
    @FXML
    public void onCancel(ActionEvent event) {
        // Get the current stage (window) and close it
        handleClearForm();
        Button source = (Button) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }
    
    
   @FXML
public void onSaveClicked(ActionEvent event) {
    if (editMode) {
        updateBreed(); // Update existing
    } else {
        saveBreed(); // Save new
    }
    
}

/**
 * Case-insensitive, so "Boer" and "boer" count as the same name; on an SQL error it shows an alert
 * and reports no duplicate, so saveBreed goes on to the insert.
 */
private boolean breedExists(String breedName) {
    String query = "SELECT COUNT(*) FROM BreedsT WHERE LOWER(Breed_Name) = LOWER(?)";
    try (Connection conn = DatabaseHelper.connect();
         PreparedStatement stmt = conn.prepareStatement(query)) {

        stmt.setString(1, breedName);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            return rs.getInt(1) > 0; // true if duplicate exists
        }
    } catch (SQLException e) {
        showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to check duplicates: " + e.getMessage());
    }
    return false;
}

    /**
     * A field holding only spaces trims to empty and fails; the error label is made visible here
     * too, since updateBreed may call this first.
     */
    private boolean validateFields() {
        // Checked as trimmed, the form in which the fields are stored.
        if (txtBreed.getText().trim().isEmpty() || txtComments.getText().trim().isEmpty() || txtOrigin.getText().trim().isEmpty() ) {
            lblError.setText("❌ All fields are required");
            lblError.setVisible(true);
            return false;
        }
        return true;
    }
    
    
    private void handleClearForm() {
    // Clear all input fields
    txtBreed.clear();
    txtComments.clear();
    txtOrigin.clear();

}
    
    
    private void showAlert(Alert.AlertType type, String title, String message) {
    Alert alert = new Alert(type);
    alert.setTitle(title);
    alert.setHeaderText(null);
    alert.setContentText(message);
    alert.showAndWait();
}
    
    /**
     * A null argument returns early and leaves the form in add mode; otherwise the button is
     * relabelled, and later saves update this record's ID instead of inserting.
     */
    public void loadBreed(Breed breed) {
    if (breed == null) return;

    this.currentBreed = breed;

    txtBreed.setText(breed.getName());
    txtOrigin.setText(breed.getOrigin());
    txtComments.setText(breed.getDescription());
    this.currentBreedId = breed.getId();

    editMode = true; // Switch to edit mode
    
    btnSave.setText("Update");

   
}

    
    
   

    /**
     * The label is cleared first so that a message from the previous attempt does not linger; on
     * success the form is emptied but kept open for the next entry.
     */
    private void saveBreed() {
    lblError.setVisible(true);
    lblError.setText("");

    if (!validateFields()) return; // any empty field
    if(breedExists(txtBreed.getText().trim())){
        lblError.setText("⚠️ Breed name already exists. Please use a different name.");
        return;
    }
     

    String sql = "INSERT INTO BreedsT (Breed_Name, Description, Origin) VALUES (?, ?, ?)";

    try (Connection conn = DatabaseHelper.connect();
        PreparedStatement stmt = conn.prepareStatement(sql)) {

        stmt.setString(1, txtBreed.getText().trim());
        stmt.setString(2, txtComments.getText().trim());
        stmt.setString(3, txtOrigin.getText().trim());
       

        int rowsInserted = stmt.executeUpdate();
        if (rowsInserted > 0) {
            lblError.setText("✅ Breed saved successfully!");
            handleClearForm();
            
        }

    } catch (SQLException e) {
        showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save record: " + e.getMessage());
    }
}
    
    /**
     * Runs the duplicate check and the update on one connection; a successful update closes the
     * form window.
     */
    private void updateBreed() {
    lblError.setVisible(true);
    lblError.setText("");

    if (!validateFields()) return;

    String breedName = txtBreed.getText().trim();

    try (Connection conn = DatabaseHelper.connect()) {

        // 1. Check for duplicate (only other records, not itself)
        String checkSql = "SELECT COUNT(*) FROM BreedsT WHERE LOWER(Breed_Name) = LOWER(?) AND Breed_ID != ?";
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
            checkStmt.setString(1, breedName);
            checkStmt.setInt(2, currentBreedId);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next() && rs.getInt(1) > 0) {
                lblError.setText("⚠️ A breed with this name already exists!");
                lblError.setVisible(true);
                return; // stop, do not update
            }
        }

        // 2. Perform the update
        String updateSql = "UPDATE BreedsT SET Breed_Name = ?, Description = ?, Origin = ? WHERE Breed_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
            stmt.setString(1, breedName);
            stmt.setString(2, txtComments.getText());
            stmt.setString(3, txtOrigin.getText());
            stmt.setInt(4, currentBreedId);

            // A zero count means no row has currentBreedId, so the window stays open with an empty
            // message.
            int rowsUpdated = stmt.executeUpdate();
            if (rowsUpdated > 0) {
                lblError.setText("✅ Flock updated successfully");
                lblError.setVisible(true);

                Stage stage = (Stage) btnSave.getScene().getWindow();
                stage.close();
            }
        }

    } catch (SQLException e) {
        showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to update record: " + e.getMessage());
    }
}


    

}
