/*
 * Collects one feed stock movement (date, feed name, whole-number quantity, description,
 * nutritional value, notes) and writes it to StockT, either as a new row or as an update to an
 * existing one. The mode setters and initialize together set the description and title. A mode
 * flag set before initialize is applied there, while a setter called after injection changes the
 * controls directly. setStockItem fills the form and stores the row's Stock_ID in lblTitle's user
 * data, which insertFeedData reads to choose UPDATE over INSERT. Save validates the form, writes
 * the row, reports through a blocking alert and then closes the window.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class StockFormController implements Initializable {
    
    @FXML 
    private DatePicker datePicker;   
    @FXML 
    private TextField quantityField;
    @FXML 
    private TextField nutritionalValueField;
    @FXML 
    private ComboBox<String> feedNameCombo;
    @FXML 
    private ComboBox<String> descriptionCombo;
    @FXML 
    private TextArea notesArea;
    @FXML 
    private Button btnSave;
    @FXML 
    private Button btnCancel;
    @FXML 
    private Label lblNutritionalValue;
    @FXML 
    private Label lblTitle;
    
    /**
     * These flags are read by initialize. When neither is set, the form is a plain received-stock
     * entry. If both are set, the served description and title win because the serve branch runs
     * after the spoilt one.
     */
    private boolean isSpoiltMode = false;
    private boolean isServeMode = false;
    
    /**
     * If this runs before injection, only the flag is recorded for initialize. If it runs after
     * injection, the controls change at once, and the description is made non-editable rather than
     * disabled.
     */
    public void setSpoiltMode() {
        this.isSpoiltMode = true;

        // Apply UI changes only once the FXML fields have been injected.
        if (descriptionCombo != null && nutritionalValueField != null) {
            descriptionCombo.setValue("Spoilt");
            descriptionCombo.setEditable(false);
            lblTitle.setText("Spoilt Feeds");
            lblNutritionalValue.setVisible(false);
            nutritionalValueField.setVisible(false);
        }
    }
    
    public void setServeMode() {
        this.isServeMode = true;
        if (descriptionCombo != null && nutritionalValueField != null) {
            descriptionCombo.setValue("Served");
            descriptionCombo.setEditable(false);
            lblTitle.setText("Served Feeds");
            lblNutritionalValue.setVisible(false);
            nutritionalValueField.setVisible(false);
        }
    }
    
    /**
     * Spoilt and Serve modes set before this runs each fix their own description and title; the
     * else block gives "Recieved" only when neither mode is set.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Set default date to today
        datePicker.setValue(LocalDate.now());
        
        //Add feed types to dropdown
        feedNameCombo.getItems().addAll("Silage","Hay","Fresh Grass","Mixed Feed", "Concentrate","Other");
        
        //add description types to dropdown
        descriptionCombo.getItems().addAll("Recieved","Spoilt", "Served","Sold", "Other");
        
        //if in spoilt mode hide nutritional fields
        if (isSpoiltMode) {
            //Lock the description dropdown for spoilt mode
            descriptionCombo.setValue("Spoilt");
            descriptionCombo.setDisable(true);
            lblTitle.setText("Spoilt Feeds");
            lblNutritionalValue.setVisible(false);
            nutritionalValueField.setVisible(false);
        }
        
        //If in Serve mode, set description and hide nutritional fields
        if (isServeMode) {
            descriptionCombo.setValue("Served");
            descriptionCombo.setDisable(true);
            lblTitle.setText("Served Feeds");
            lblNutritionalValue.setVisible(false);
            nutritionalValueField.setVisible(false);
        } else if (!isSpoiltMode) {
            //Set default to received for normal stock entry
            descriptionCombo.setValue("Recieved");
            descriptionCombo.setDisable(true); // Lock the field
            lblTitle.setText("Feed Stock");
        }
        
        //Add flag to prevent infinite recursion
        final AtomicBoolean updating = new AtomicBoolean(false);
        
        quantityField.textProperty().addListener((observable, oldText, newText) -> {
            if (updating.get()) return;
            // Only an empty field or a positive whole number with no leading zero is accepted. For
            // example, typing "12a" after "12" restores "12", and "0" or "05" is refused, so a
            // decimal point can never be entered.
            if (!newText.matches("[1-9][0-9]*") && !newText.isEmpty()) {
                updating.set(true);
                quantityField.setText(oldText);
                updating.set(false);
            }
        });
    }//END initialize
    
    /**
     * Requires a date, a chosen feed name, non-empty quantity text and a non-empty description,
     * while nutritional value and notes may stay blank. Because Save runs this check first, the
     * throws in getFormattedDate and parseQuantity are not reached from Save.
     */
    private boolean isValidInput() {
        if (datePicker.getValue() != null &&
                feedNameCombo.getValue() != null &&
                 !quantityField.getText().isEmpty() &&
                  !descriptionCombo.getValue().isEmpty()){
            return true;         
        }else{
            return false;
        }
    }
    
    @FXML 
    private void onbtnSave() {
        if (isValidInput()) {
            insertFeedData();
            // The window closes once insertFeedData returns, whether the row was written or a
            // database error alert was shown, because that method handles its own SQLException.
            Stage stage = (Stage) btnSave.getScene().getWindow();
            stage.close();
        }else {
            showAlert(Alert.AlertType.ERROR, "Validation Error", "All fields with * are required");
        }
    }
    
    /**
     * Formats the picked date as ISO year-month-day text, the same form that setStockItem parses
     * back.
     */
    private String getFormattedDate() {
        LocalDate date = datePicker.getValue();
        if (date == null) {
            throw new IllegalArgumentException("Date is required");
        }
        return date.format(DateTimeFormatter.ISO_DATE);
    }
    
    /**
     * The quantity filter leaves only digits, so the text parses to a whole-valued double, e.g.
     * "25" becomes 25.0 for the Feed_Quantity column.
     */
    private double parseQuantity() {
        String quantityText = quantityField.getText();
        if (quantityText == null || quantityText.trim().isEmpty()) {
            throw new NumberFormatException("Quantity is required");
        }
        return Double.parseDouble(quantityText);
    }
    
    private void insertFeedData() {
        String sql = "INSERT INTO StockT (Stock_Date, Feed_Name, Feed_Quantity, Description, Nutritional_Value, Notes) VALUES (?, ?, ?, ?, ?, ?)";
        // A Stock_ID kept by setStockItem makes Save update that row instead.
        Object stockId = lblTitle.getUserData();
        if (stockId != null) {
            sql = "UPDATE StockT SET Stock_Date = ?, Feed_Name = ?, Feed_Quantity = ?, Description = ?, Nutritional_Value = ?, Notes = ? WHERE Stock_ID = ?";
        }
        
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)){
            
            pstmt.setString(1, getFormattedDate());
            pstmt.setString(2, feedNameCombo.getValue());
            pstmt.setDouble(3, parseQuantity());
            pstmt.setString(4, descriptionCombo.getValue());
            // Nutritional value is written as raw text, even while the field is hidden in spoilt
            // or serve mode.
            pstmt.setString(5, nutritionalValueField.getText());
            pstmt.setString(6, notesArea.getText());
            // Parameter 7 exists only in the UPDATE text, and the stored user data must be an
            // Integer or the cast fails.
            if (stockId != null) {
                pstmt.setInt(7, (Integer) stockId);
            }
            
            pstmt.executeUpdate();
            // showAndWait blocks, so the success message is dismissed before the form is reset,
            // and onbtnCancel never reads the null event.
            showAlert(Alert.AlertType.INFORMATION, "Success", "Feed stock saved successfully.");
            onbtnCancel(null);
        } catch (SQLException e) {
            showAlert(Alert.AlertType.ERROR, "Database Error", "Error saving feed data: " + e.getMessage());
        }
    }
    
    /**
     * Used by both the success and error paths, and returns only after the user dismisses the
     * dialog.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Resets the inputs without closing the window, and puts the date back to today rather than
     * leaving it empty.
     */
    @FXML
    private void onbtnCancel(ActionEvent event) {
        datePicker.setValue(LocalDate.now());
        feedNameCombo.setValue(null);
        quantityField.clear();
        // A locked description is fixed by the form's mode, so clearing the form keeps it.
        if (!descriptionCombo.isDisable()) {
            descriptionCombo.setValue(null);
        }
        nutritionalValueField.clear();
        notesArea.clear();
    }
    
    /**
     * Must be called after FXML injection. Loading a row also replaces the locked description with
     * the row's own value.
     */
    public void setStockItem(FeedsMenuController.StockItem stockItem) {
        if (stockItem != null) {
            // Parse date string to LocalDate
            DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE;
            // Throws DateTimeParseException if the stored date is not ISO year-month-day text.
            datePicker.setValue(LocalDate.parse(stockItem.getStockDate(), formatter));
            feedNameCombo.setValue(stockItem.getFeedName());
            // Whole numbers only, as the quantity filter allows: 25.0 is shown as "25".
            quantityField.setText(String.valueOf((long) stockItem.getFeedQuantity()));
            descriptionCombo.setValue(stockItem.getDescription());
            nutritionalValueField.setText(stockItem.getNutritionalValue());
            notesArea.setText(stockItem.getNotes());
            
            // Store the stock ID for update
            lblTitle.setUserData(stockItem.getStockId());
        }
    }
}//END StockFormController
