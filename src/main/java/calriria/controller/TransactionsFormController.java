/*
 * Provides the form controller for entering a new row into TransactionsT or editing an existing
 * one. initialize fills the choice lists, loads supplier names and their IDs from SuppliersT, and
 * wires quantity, unit price and amount paid so that each edit recomputes the read-only total and
 * balance fields. onSave inserts the form as a new row. After setTransactionData has stored a row
 * and switched the buttons, onClickUpdate rewrites that row by its ID. Both save paths store the
 * supplier's numeric ID, which they look up in supplierMap from the name shown in the combo box.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class TransactionsFormController {

    @FXML private ComboBox<String> transactionTypeCombo;
    @FXML private ComboBox<String> itemTypeCombo;
    @FXML private ComboBox<String> supplierBuyerField;
    @FXML private ComboBox<String> paymentMode;
    @FXML private DatePicker transactionDatePicker;
    @FXML private TextField quantityField;
    @FXML private TextField itemDescriptionField;
    @FXML private TextField unitPriceField;
    @FXML private TextField totalPriceField;
    @FXML private TextField amountPaidField;
    @FXML private TextField balanceField;
    @FXML private TextArea notesArea;
    @FXML private Button btnAddSupplier;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;
    @FXML private Button btnUpdate;

    /**
     * Stays null until setTransactionData runs. onClickUpdate reads its ID for the WHERE clause,
     * so an update relies on that call having been made first.
     */
    private TransactionsMenuController.Transaction transaction;

    /**
     * One of these two lists is swapped into itemTypeCombo according to the chosen transaction
     * type.
     */
    private final ObservableList<String> incomeItemTypes =
            FXCollections.observableArrayList("Sale", "Service", "Donation", "Other");

    private final ObservableList<String> expenditureItemTypes =
            FXCollections.observableArrayList("Purchase", "Feed", "Medication", "Transport", "Utilities", "Payments", "Other");

    /**
     * The same list instance is handed to supplierBuyerField. Reloading it in place changes the
     * combo box contents without a second setItems call.
     */
    private ObservableList<String> supplierList = FXCollections.observableArrayList();
    
    // Formatter for numbers (adds commas)
    private final NumberFormat numberFormat = new DecimalFormat("#,###.##");

    /**
     * Maps each supplier name to its Supplier_ID. If two rows share a name, the later row's ID
     * replaces the earlier one, while supplierList still holds both names.
     */
    private Map<String, Integer> supplierMap = new HashMap<>();



 // Helper method to setup numeric fields with formatting
    private void setupNumericField(TextField field) {
        // Filter to allow only numbers and decimals
        UnaryOperator<TextFormatter.Change> filter = change -> {
            // getControlNewText is the whole text as it would read after the edit, not just the
            // typed characters, so the pattern checks the full field value.
            String newText = change.getControlNewText().replaceAll(",", "");
            // Commas are stripped before matching, so regrouped text such as "1,234.5" still
            // passes. Only digits with at most two decimals are accepted, and empty text is
            // allowed. A lone "." also matches, and Double.parseDouble rejects it later. Only the
            // balance may carry a minus sign: it is negative when more is paid than the total.
            if (newText.matches((field == balanceField ? "-?" : "") + "\\d*(\\.\\d{0,2})?")) {
                // Accepting the change lets the edit through unchanged.
                return change;
            }
            // Returning null rejects the keystroke or paste, and the field keeps its previous
            // text.
            return null;
        };

        TextFormatter<String> textFormatter = new TextFormatter<>(filter);
        // Each field gets its own formatter because the filter captures the specific field it
        // checks against balanceField.
        field.setTextFormatter(textFormatter);

        // Format when losing focus
        field.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
            // Reformatting runs only on focus loss, so typing is never regrouped mid-edit. In a
            // locale that groups with commas, "1234.5" becomes "1,234.5" and "1234.567" becomes
            // "1,234.57", while "5.0" becomes "5" because the pattern drops trailing zeros.
            if (!isNowFocused) {
                try {
                    String plainText = field.getText().replaceAll(",", "");
                    if (!plainText.isEmpty()) {
                        double value = Double.parseDouble(plainText);
                        field.setText(numberFormat.format(value));
                    }
                } catch (NumberFormatException e) {
                    // This is reached for text the filter lets through but that is not a number,
                    // such as ".".
                    field.setText("0.00");
                }
            }
        });
    }

    @FXML
    public void initialize() {
        // Setup transaction type
        transactionTypeCombo.setItems(FXCollections.observableArrayList("Income", "Expenditure"));
        // New entries default to today's date. setTransactionData overwrites this in edit mode.
        transactionDatePicker.setValue(LocalDate.now());
        
        // The listener fires only when the value actually changes, including the programmatic
        // changes made by setTransactionData and onCancel.
        transactionTypeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null) return;

            if (newVal.equals("Income")) {
                itemTypeCombo.setItems(incomeItemTypes);
            } else if (newVal.equals("Expenditure")) {
                itemTypeCombo.setItems(expenditureItemTypes);
            }

            // Clears the selection so that an item type from the other list is not left selected
            // after the type changes.
            itemTypeCombo.setValue(null);
        });

        // Setup payment modes
        paymentMode.setItems(FXCollections.observableArrayList("Cash", "Mobile Money", "Bank", "Barter Trade", "Other"));

        // Load suppliers from database
        loadSuppliers();

        // Setup numeric fields with formatting
        setupNumericField(quantityField);
        setupNumericField(unitPriceField);
       setupNumericField(totalPriceField);
        setupNumericField(amountPaidField);
        // Balance and total also get the filter and the focus formatting, which keeps their
        // programmatically set text in the same grouped form.
        setupNumericField(balanceField);
        
        
        // Make balance field non-editable, with formatted display
        balanceField.setEditable(false);
       // Total and balance are derived only by calculateBalance, so the user cannot type into
       // them.
       totalPriceField.setEditable(false);

        // Add listener to calculate total price
        quantityField.textProperty().addListener((obs, oldVal, newVal) -> 
          calculateBalance());
        // Every change to these three fields, on each keystroke, reruns calculateBalance. Total
        // and balance have no listeners, so writing to them does not trigger another calculation.
        unitPriceField.textProperty().addListener((obs, oldVal, newVal) -> 
        calculateBalance());
        amountPaidField.textProperty().addListener((obs, oldVal, newVal) -> 
        calculateBalance());
    }

    /**
     * Rebuilds both the name list and the name-to-ID map from scratch. If the query fails, both
     * stay empty after the error alert.
     */
    private void loadSuppliers() {
        supplierList.clear();
        supplierMap.clear();

        String query = "SELECT Supplier_ID, Supplier_Name FROM SuppliersT";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(query);
             
             ResultSet rs = stmt.executeQuery()) {

            // Each row adds its name to the display list and its ID to the map, so the two stay in
            // step except where names repeat.
            while (rs.next()) {
                int supplierId = rs.getInt("Supplier_ID");
                String supplierName = rs.getString("Supplier_Name");

                supplierList.add(supplierName);
                supplierMap.put(supplierName, supplierId);
            }

            supplierBuyerField.setItems(supplierList);

        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to load suppliers: " + e.getMessage());
        }
    }
    /**
     * With quantity 3, unit price "1,250" and amount paid "4,000", the total is 3750 and shows as
     * "3,750". The balance is 3750 - 4000 = -250 and shows as "-250", which the balance field's
     * filter allows.
     */
    public void calculateBalance() {
        
        try {
            double quantity = parseField(quantityField);
            double unitPrice = parseField(unitPriceField);
            double amountPaid = parseField(amountPaidField);
            
            double totalPrice = quantity * unitPrice;
            double balance = totalPrice - amountPaid;
            
            totalPriceField.setText(numberFormat.format(totalPrice));
            balanceField.setText(numberFormat.format(balance));
        } catch (NumberFormatException e) {
            totalPriceField.setText("0.00");
            balanceField.setText("0.00");
        }
    }

    /**
     * Empty text counts as 0, so the total updates while the form is only partly filled. For
     * example, a quantity of 2 with an empty unit price gives a total of "0".
     */
    private double parseField(TextField field) {
        String plain = field.getText().replaceAll(",", "");
        if (plain.isEmpty()) return 0;
        return Double.parseDouble(plain);
    }

    /**
     * showAndWait blocks until the supplier window closes, and only then are suppliers reloaded so
     * that a newly added name appears in the combo box. Any failure is only printed.
     */
    @FXML
    private void onAddSupplier() {
        try {
            // Load the supplier form FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/SuppliersEntry.fxml"));
            Parent root = loader.load();
            
            // Create and show a modal dialog
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Add Supplier");
            stage.setScene(new Scene(root));
            stage.showAndWait();
            
            // Reload suppliers after the modal closes
            loadSuppliers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onSave() {
        // Validation runs before any connection is opened, so an incomplete form never touches the
        // database.
        if (!validateFields()) return;

        String query = "INSERT INTO TransactionsT (Transaction_Date, Transaction_Type, Item_Type, Item_Description, Unit_Price, Quantity, Total_Price, Amount_Paid, Payment_Mode, Balance, Buyer_Supplier, Notes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            // LocalDate.toString writes yyyy-MM-dd, the form that LocalDate.parse in
            // setTransactionData reads back.
            stmt.setString(1, transactionDatePicker.getValue().toString());
            stmt.setString(2, transactionTypeCombo.getValue());
            stmt.setString(3, itemTypeCombo.getValue());
            stmt.setString(4, itemDescriptionField.getText());  // Description field
            double unitPrice = parseFormattedDouble(unitPriceField.getText());
           double quantity = parseFormattedDouble(quantityField.getText());
           // Total and balance are read from their displayed text rather than recomputed, so the
           // saved values carry the display rounding. For example, 3 × 0.333 = 0.999 shows as "1"
           // and is stored as 1.
           double totalPrice = parseFormattedDouble(totalPriceField.getText());
            double amountPaid = parseFormattedDouble(amountPaidField.getText());
            double balance = parseFormattedDouble(balanceField.getText());
            stmt.setDouble(5, unitPrice);
            stmt.setDouble(6, quantity);
            stmt.setDouble(7, totalPrice);
            stmt.setDouble(8, amountPaid);
            stmt.setString(9, paymentMode.getValue());
            stmt.setDouble(10, balance);
            
            String selectedSupplier = supplierBuyerField.getValue();
            Integer supplierId = supplierMap.get(selectedSupplier);
            // A name not found in supplierMap is stored as ID 0.
            stmt.setInt(11, supplierId != null ? supplierId : 0);
            
            stmt.setString(12, notesArea.getText());

            stmt.executeUpdate();

            // Show alert and close form once it is dismissed with a response
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Transaction Saved");
            alert.setHeaderText(null);
            alert.setContentText("Transaction has been saved successfully!");
            
            Optional<ButtonType> result = alert.showAndWait();
            // Any button that dismisses the alert yields a present result and closes the form. An
            // empty result leaves the form open.
            if (result.isPresent()) {
                // Close the popup window
                Stage stage = (Stage) saveButton.getScene().getWindow();
                stage.close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save transaction: " + e.getMessage());
        }
    }

    /**
     * Unlike parseField, this also treats null and whitespace-only text as 0.
     */
    private double parseFormattedDouble(String text) {
        if (text == null || text.trim().isEmpty()) return 0.0;
        return Double.parseDouble(text.replaceAll(",", ""));
    }

    /**
     * Only the listed fields are reset. Payment mode, description and notes keep their values on
     * the controller, though the window closes right after.
     */
    @FXML
    private void onCancel() {
        // Reset the main fields and close the form
        transactionTypeCombo.setValue(null);
        transactionDatePicker.setValue(LocalDate.now());
        itemTypeCombo.setValue(null);
        quantityField.clear();
        unitPriceField.clear();
        totalPriceField.clear();
        amountPaidField.clear();
        balanceField.clear();
        supplierBuyerField.setValue(null);

        // Close this form window
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    private boolean validateFields() {
        // Only raw emptiness is checked here. Description and notes are not required, and text
        // such as "." passes. The date is required, since it is saved and read back as ISO text.
        if (transactionDatePicker.getValue() == null ||
            transactionTypeCombo.getValue() == null ||
            itemTypeCombo.getValue() == null ||
            quantityField.getText().isEmpty() ||
            unitPriceField.getText().isEmpty() ||
            amountPaidField.getText().isEmpty() ||
            paymentMode.getValue() == null ||
            supplierBuyerField.getValue() == null) {

            // One message covers any missing field; it does not name which one is missing.
            showAlert(Alert.AlertType.ERROR, "Validation Error", "Please fill in all required fields.");
            return false;
        }
        return true;
    }

    /**
     * showAndWait makes the calling handler wait until the user dismisses the alert.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    
 // When the "+" button is clicked
    @FXML
    private void onClickAdd() {
        
        // Load the FXML for the Supplier Form
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/SuppliersEntry.fxml"));
        // This loads the same supplier form as onAddSupplier under a different title, and only
        // IOException from loading is caught here.
        Parent root;
		try {
			root = loader.load();
		
        // Create a new window (Stage)
        Stage stage = new Stage();
        stage.setTitle("Add New Supplier");
        stage.initModality(Modality.APPLICATION_MODAL); // Modal window
        stage.setScene(new Scene(root));
        // The reload below waits for this modal window to close, so it picks up whatever the
        // supplier form saved.
        stage.showAndWait(); // Wait until this form is closed
        
        // After supplier is added, reload the suppliers into ComboBox
        loadSuppliers();
        
        
		} catch (IOException e) {
			e.printStackTrace();
		}
        
    }
    
 // Method to receive the transaction data when editing
    public void setTransactionData(TransactionsMenuController.Transaction transaction) {
        // The stored row supplies only the ID for the UPDATE. All other values are read back from
        // the form fields when Update is clicked.
        this.transaction = transaction;
        saveButton.setVisible(false); // During edit mode, hide the Save button
        btnUpdate.setVisible(true);   // During edit mode, show the Update button

         // Set the existing transaction data into the form fields
        transactionDatePicker.setValue(LocalDate.parse(transaction.getTransactionDate()));  // Set date picker
        // Setting the type fires the listener from initialize, which swaps the item list and
        // clears the item type. That is why the item type is set again after this line.
        transactionTypeCombo.setValue(transaction.getTransactionType());  // Set transaction type combo
        itemTypeCombo.setValue(transaction.getTransactionItemType());  // Set item type combo
        itemDescriptionField.setText(transaction.getTransactionDescription());
        // Numbers are shown through the same grouping format that the fields use after losing
        // focus, so parseFormattedDouble can read them back.
        quantityField.setText(numberFormat.format(transaction.getTransactionQuantity()));
        unitPriceField.setText(numberFormat.format(transaction.getTransactionUnitPrice()));
        totalPriceField.setText(numberFormat.format(transaction.getTransactionTotalPrice()));
        amountPaidField.setText(numberFormat.format(transaction.getTransactionAmountPaid()));
        balanceField.setText(numberFormat.format(transaction.getTransactionBalance()));
        paymentMode.setValue(transaction.getTransactionPaymentMode());  // Set payment mode combo
        // Only the name is shown here. onClickUpdate turns it back into an ID through supplierMap.
        supplierBuyerField.setValue(transaction.getTransactionSupplierName());  // Set supplier combo
        notesArea.setText(transaction.getTransactionNotes());
        
     
        
        // Set the appropriate item types based on transaction type during edit
        if (transaction.getTransactionType().equals("Income")) {
        	itemTypeCombo.setItems(incomeItemTypes);
        } else {
        	itemTypeCombo.setItems(expenditureItemTypes);
        }

        // Set the selected item type
        itemTypeCombo.setValue(transaction.getTransactionItemType());
        
    }
    
    // Method to handle update button click
    @FXML
    private void onClickUpdate(ActionEvent event) {
        // The same required-field check as onSave applies before the update.
        if (!validateFields()) return;
        
        // The SET order differs from onSave's INSERT: quantity comes before unit price, and
        // balance comes before payment mode. The parameter indexes below follow this statement.
        String query = "UPDATE TransactionsT SET Transaction_Date = ?, Transaction_Type = ?, Item_Type = ?, Item_Description = ?, Quantity = ?, Unit_Price = ?, Total_Price = ?, Amount_Paid = ?, Balance = ?, Payment_Mode = ?, Buyer_Supplier = ?, Notes = ? WHERE Transaction_ID = ?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, transactionDatePicker.getValue().toString());
            stmt.setString(2, transactionTypeCombo.getValue());
            stmt.setString(3, itemTypeCombo.getValue());
            stmt.setString(4, itemDescriptionField.getText());
            double unitPrice = parseFormattedDouble(unitPriceField.getText());
            double quantity = parseFormattedDouble(quantityField.getText());
            double totalPrice = parseFormattedDouble(totalPriceField.getText());
            double amountPaid = parseFormattedDouble(amountPaidField.getText());
            double balance = parseFormattedDouble(balanceField.getText());
            
            stmt.setDouble(5, quantity);
            stmt.setDouble(6, unitPrice);
            stmt.setDouble(7, totalPrice);
            stmt.setDouble(8, amountPaid);
            stmt.setDouble(9, balance);
            stmt.setString(10, paymentMode.getValue());
            
            
            Integer supplierId = supplierMap.get(supplierBuyerField.getValue());
            stmt.setInt(11, supplierId != null ? supplierId : 0);
            
            stmt.setString(12, notesArea.getText());
            // The WHERE clause uses the ID of the row passed to setTransactionData.
            stmt.setInt(13, transaction.getTransactionId()); // Set the transaction ID for update

            int rowsAffected = stmt.executeUpdate();
            
            // Zero rows means no row matched the stored Transaction_ID.
            if (rowsAffected > 0) {
                // Show dialog when update is successful
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Update Successful");
                alert.setHeaderText("Transaction Updated");
                alert.setContentText("The transaction has been updated successfully.\nClose this form?");

                  Optional<ButtonType> result = alert.showAndWait();
                // Only OK closes the form. Cancel or closing the dialog leaves the form open for
                // further edits.
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    // Close the popup window when OK is clicked
                    Stage stage = (Stage) btnUpdate.getScene().getWindow();
                    stage.close();
                }
            } else {
                showAlert(Alert.AlertType.WARNING, "No Changes", "No transaction was updated.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to update transaction: " + e.getMessage());
        }
    }
}
