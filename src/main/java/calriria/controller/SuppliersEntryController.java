/*
 * Adds a supplier to SuppliersT, or edits one once loadSupplier has switched the form into edit
 * mode. onSaveClicked routes to saveSupplier or updateSupplier. Both check the required fields,
 * reject a name already used by another row regardless of case, and then write the row. lblError
 * carries every validation, duplicate and success message. After an insert the form is cleared and
 * stays open for another entry, while a successful update closes the window.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Supplier;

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

public class SuppliersEntryController {

 /*Declare FXML fields with annotations */
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private TextArea txtPhysicalAddress;
    @FXML
    private TextField txtEmail;
    @FXML
    private TextField txtSupplierName;
    @FXML
    private Label lblError;
    @FXML
    private TextField txtTelephone;
    @FXML
    private TextArea txtNotes;

  //Instance variables
  private Supplier currentSupplier;
  /**
   * Only loadSupplier sets this edit state: editMode routes Save to updateSupplier, and
   * currentSupplierId, -1 until then, is the row the update matches.
   */
  private boolean editMode = false;
  private int currentSupplierId = -1;
  
    @FXML
    public void onCancel(ActionEvent actionEvent) {
    // Clear the form before closing in case user closes the screen
    handleClearForm();

    // Close the Stage/Window
    Button sourceButton = (Button) actionEvent.getSource();
    // The event source is cast to Button, so this handler must be wired to a button, whose window
    // is then closed.
    Stage stage = (Stage) sourceButton.getScene().getWindow();
    stage.close();
}

   @FXML
public void saveSupplier() {
    // Showing the label with empty text wipes any earlier message before validation writes a new
    // one.
    lblError.setVisible(true);
    lblError.setText("");

    if (!validateFields()) {
        return;
    }

    // Only the trimmed name is stored and compared, and the other fields are saved as typed.
    String supplierName = txtSupplierName.getText().trim();

    try (Connection conn = DatabaseHelper.connect()) {

        // === CHECK IF SUPPLIER ALREADY EXISTS ===
        String checkSql = "SELECT COUNT(*) FROM SuppliersT WHERE LOWER(Supplier_Name) = LOWER(?)";

        // LOWER on both sides makes the check case-insensitive, so an existing "Green Hay" blocks
        // "green hay".
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {

            checkStmt.setString(1, supplierName);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next() && rs.getInt(1) > 0) {
                // Supplier already exists — show message
                lblError.setText("⚠️ A supplier with this name already exists!");
                lblError.setVisible(true);
                return; // Stop here; don't continue to insert
            }
        }

        // === INSERT NEW SUPPLIER ===
        String insertSql = "INSERT INTO SuppliersT (Supplier_Name, Telephone, Email, Physical_Address, Notes) VALUES (?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {

            stmt.setString(1, supplierName);
            stmt.setString(2, txtTelephone.getText());
            stmt.setString(3, txtEmail.getText());
            stmt.setString(4, txtPhysicalAddress.getText());
            stmt.setString(5, txtNotes.getText());

            int rowsInserted = stmt.executeUpdate();
            // On success the form is cleared but the window stays open for the next supplier.
            if (rowsInserted > 0) {
                lblError.setText("✅ Supplier saved successfully");
                lblError.setVisible(true);
                handleClearForm();
            }
        }

    } catch (SQLException e) {
        // A unique-constraint error raised by the database during the insert is shown on the
        // label, as the pre-check result is. Any other failure opens a dialog.
        if (e.getMessage().toLowerCase().contains("unique")) {
            lblError.setText("⚠️ Supplier name already Exists, it must be unique!");
            lblError.setVisible(true);
        } else {
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save record: " + e.getMessage());
        }
    }
}


  @FXML
  public void onSaveClicked(ActionEvent event) {
      if (editMode) {
          updateSupplier();
      } else {
          saveSupplier();
      }
  }

    public void handleClearForm() {
      txtSupplierName.clear();
      txtTelephone.clear();
      txtEmail.clear();
      txtPhysicalAddress.clear();
      txtNotes.clear();
 
    }
    

   /**
    * Name, telephone and physical address are required, while email and notes may be blank. Only
    * the name is trimmed, so a telephone or address made of spaces counts as filled.
    */
   private boolean validateFields() {
    if (txtSupplierName.getText().trim().isEmpty() || txtTelephone.getText().isEmpty() || txtPhysicalAddress.getText().isEmpty()) {
        lblError.setText("X Enter the required fields");
        lblError.setVisible(true);
        return false;
    }
    return true;
}


    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
     /**
      * Must be called after FXML injection, and a null supplier leaves the form in add mode.
      */
     public void loadSupplier(Supplier supplier) {
      if (supplier == null) return;

      this.currentSupplier = supplier;

      txtSupplierName.setText(supplier.getName());
      txtTelephone.setText(supplier.getTelephone());
      txtEmail.setText(supplier.getEmail());
      txtPhysicalAddress.setText(supplier.getAddress());
      txtNotes.setText(supplier.getNotes());
      

      // Store ID for update operation
      this.currentSupplierId = supplier.getId();

      // Switch UI to edit mode
      editMode = true;
      // No code path on this instance sets editMode back to false, so the form stays in update
      // mode.
      btnSave.setText("Update");
  }
     
   private void updateSupplier() {
    lblError.setVisible(true);
    lblError.setText("");

    if (!validateFields()) {
        return;
    }

    String supplierName = txtSupplierName.getText().trim();

    try (Connection conn = DatabaseHelper.connect()) {

        // === CHECK FOR DUPLICATE NAME (excluding current supplier ID) ===
        String checkSql = "SELECT COUNT(*) FROM SuppliersT WHERE LOWER(Supplier_Name) = LOWER(?) AND Supplier_ID != ?";
        // Excluding the row's own ID lets a supplier keep its name or change only its case, while
        // a name held by another supplier is still blocked.
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {

            checkStmt.setString(1, supplierName);
            checkStmt.setInt(2, currentSupplierId); // ensure integer param
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next() && rs.getInt(1) > 0) {
                lblError.setText("⚠️ A Supplier with this name already exists!");
                lblError.setVisible(true);
                return;
            }
        }

        // === UPDATE SUPPLIER ===
        String updateSql = "UPDATE SuppliersT SET Supplier_Name = ?, Telephone = ?, Email = ?, Physical_Address = ?, Notes = ? WHERE Supplier_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {

            stmt.setString(1, supplierName);
            stmt.setString(2, txtTelephone.getText());
            stmt.setString(3, txtEmail.getText());
            stmt.setString(4, txtPhysicalAddress.getText());
            stmt.setString(5, txtNotes.getText());
            stmt.setInt(6, currentSupplierId);

            int rowsUpdated = stmt.executeUpdate();
            // If no row matches currentSupplierId, nothing is reported and the window stays open
            // with an empty label.
            if (rowsUpdated > 0) {
                lblError.setText("✅ Supplier updated successfully");
                lblError.setVisible(true);
                
                // Close window on success
                Stage stage = (Stage) btnSave.getScene().getWindow();
                stage.close();
            }
        }

    } catch (SQLException e) {
        // Unlike saveSupplier, this does not single out unique-constraint errors, so every
        // SQLException goes to a dialog.
        showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to update record: " + e.getMessage());
    }
}

}
