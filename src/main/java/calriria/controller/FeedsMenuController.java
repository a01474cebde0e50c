/*
 * Shows the feed stock table and keeps the per-feed stock totals in step with it. On load, the
 * table columns are bound to the row getters, every StockT row is read into the table, and the net
 * totals are computed into the text areas. The add, spoilt, serve and edit actions all open the
 * same stock form, setting its mode or item, and reload the table and totals when that window
 * closes. Deletion works on the table's multi-row selection: it asks for confirmation, runs one
 * batched DELETE, and then reloads in the same way.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

/**
 * Every stock figure shown comes from StockT on each call, so the screen is only as fresh as the
 * last reload.
 */
public class FeedsMenuController {
    @FXML
    private TextArea txtSilageStock;
    @FXML
    private TextArea txtHayStock;
    @FXML
    private TextArea txtFreshGrass;
    @FXML
    private Button btnServe;
    @FXML
    private Button btnAddStock;
    @FXML
    private Button btnSpoiltStock;
    @FXML
    private TextArea txtSpoiltStock;

    @FXML
    private TableView<StockItem> tblFeeds;
    @FXML
    private TableColumn<StockItem, Integer> clmID;
    @FXML
    private TableColumn<StockItem, String> clmDate;
    @FXML
    private TableColumn<StockItem, String> clmFeedName;
    @FXML
    private TableColumn<StockItem, Double> clmQty;
    @FXML
    private TableColumn<StockItem, String> clmDesc;
    @FXML
    private TableColumn<StockItem, String> clmValue;
    @FXML
    private TableColumn<StockItem, String> clmNotes;

    @FXML
    public void initialize() {
        // PropertyValueFactory turns each name into a getter on StockItem, so "stockId" reads
        // getStockId(); a name with no matching getter leaves that column's cells empty.
        clmID.setCellValueFactory(new PropertyValueFactory<>("stockId"));
        clmDate.setCellValueFactory(new PropertyValueFactory<>("stockDate"));
        clmFeedName.setCellValueFactory(new PropertyValueFactory<>("feedName"));
        clmQty.setCellValueFactory(new PropertyValueFactory<>("feedQuantity"));
        clmDesc.setCellValueFactory(new PropertyValueFactory<>("description"));
        clmValue.setCellValueFactory(new PropertyValueFactory<>("nutritionalValue"));
        clmNotes.setCellValueFactory(new PropertyValueFactory<>("notes"));

        // Multiple selection is what lets Delete remove several rows in one batch.
        tblFeeds.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        loadStockData();
        calculateTotals();
        
        ContextMenu contextMenu = new ContextMenu();
        
        MenuItem editItem = new MenuItem("Edit");
        editItem.setOnAction(event -> {
            // Edit works on one row only; with several rows selected, it opens the single item the
            // selection model reports.
            StockItem selectedItem = tblFeeds.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                openEditForm(selectedItem);
            } else {
                showAlert("No Selection", "Please select a stock item to edit.");
            }
        });

        MenuItem deleteItem = new MenuItem("Delete");
        deleteItem.setOnAction(event -> {
            var selectedItems = tblFeeds.getSelectionModel().getSelectedItems();
            if (selectedItems.isEmpty()) {
                showAlert("No Selection", "Please select at least one item to delete.");
            } else {
                onClickDeleteStock(selectedItems);
            }
        });

        contextMenu.getItems().addAll(editItem, deleteItem);

        tblFeeds.setContextMenu(contextMenu);
    }

    /**
     * Net stock per feed is the sum of 'Recieved' quantities minus the sum of 'Spoilt', 'Served',
     * 'Sold' and 'Other' quantities. For example, 500 received, 120 served and 30 spoilt gives
     * "Hay Stock:\n350.00 Kg". COALESCE makes a feed with no rows count as 0 rather than null.
     */
    public void calculateTotals() {
        try (var conn = DatabaseHelper.connect(); var stmt = conn.createStatement()) {

            // Index i pairs each feed name with the text area at the same position, so the two
            // arrays must stay the same length and order.
            String[] feedTypes = { "Hay", "Silage", "Fresh Grass", "Mixed Feed", "Concentrates", "Other" };
            // Feed types without a display area are left null
            TextArea[] textAreas = { txtHayStock, txtSilageStock, txtFreshGrass, null, null, null };

            for (int i = 0; i < feedTypes.length; i++) {
                String feedType = feedTypes[i];
                TextArea textArea = textAreas[i];
                
                // Calculate total Received
                String sqlReceived = "SELECT COALESCE(SUM(Feed_Quantity), 0) AS Total FROM StockT "
                        + "WHERE Feed_Name = ? AND Description = 'Recieved'";
                PreparedStatement psReceived = conn.prepareStatement(sqlReceived);
                psReceived.setString(1, feedType);
                ResultSet rsReceived = psReceived.executeQuery();
                // An aggregate query returns one row, so next() normally succeeds; the 0.0 branch
                // is only a fallback.
                double totalReceived = rsReceived.next() ? rsReceived.getDouble("Total") : 0.0;

                // Calculate total Deducted
                String sqlDeducted = "SELECT COALESCE(SUM(Feed_Quantity), 0) AS Total FROM StockT "
                        + "WHERE Feed_Name = ? AND Description IN ('Spoilt', 'Served', 'Sold', 'Other')";
                PreparedStatement psDeducted = conn.prepareStatement(sqlDeducted);
                psDeducted.setString(1, feedType);
                ResultSet rsDeducted = psDeducted.executeQuery();
                double totalDeducted = rsDeducted.next() ? rsDeducted.getDouble("Total") : 0.0;

                double netTotal = totalReceived - totalDeducted;
                // The total is clamped at zero, so 100 received against 150 deducted shows 0.00
                // instead of -50.00.
                if (netTotal < 0)
                    netTotal = 0.0;

                // The last three feed types are still queried, but their totals are not displayed
                // anywhere.
                if (textArea != null) {
                    textArea.setText(String.format("%s Stock:\n%.2f Kg", feedType, netTotal));
                }
                
                rsReceived.close();
                psReceived.close();
                rsDeducted.close();
                psDeducted.close();
            }

            // Calculate Total Spoilt Stock
            String sqlSpoilt = "SELECT COALESCE(SUM(Feed_Quantity), 0) AS Total FROM StockT WHERE Description = 'Spoilt'";
            PreparedStatement psSpoilt = conn.prepareStatement(sqlSpoilt);
            ResultSet rsSpoilt = psSpoilt.executeQuery();

            double totalSpoilt = rsSpoilt.next() ? rsSpoilt.getDouble("Total") : 0.0;
            
            if (txtSpoiltStock != null) {
                txtSpoiltStock.setText(String.format("Spoilt Stock:\n%.2f Kg", totalSpoilt));
            }

            rsSpoilt.close();
            psSpoilt.close();

        } catch (SQLException ex) {
            // A failure partway through the loop can leave some areas with totals until these
            // lines overwrite all four with Error.
            ex.printStackTrace();
            // Set error messages on UI if queries fail
            if (txtHayStock != null) txtHayStock.setText("Hay Stock:\nError");
            if (txtSilageStock != null) txtSilageStock.setText("Silage Stock:\nError");
            if (txtFreshGrass != null) txtFreshGrass.setText("Fresh Grass:\nError");
            if (txtSpoiltStock != null) txtSpoiltStock.setText("Spoilt Stock:\nError");
        }
    }

    /**
     * A new list replaces the table's items on each call, so rows deleted or edited elsewhere drop
     * out or change after a reload.
     */
    private void loadStockData() {
        ObservableList<StockItem> stockData = FXCollections.observableArrayList();
        try (var conn = DatabaseHelper.connect();
             var stmt = conn.createStatement();
             var rs = stmt.executeQuery("SELECT * FROM StockT")) {

            while (rs.next()) {
                stockData.add(new StockItem(
                    rs.getInt("Stock_ID"),
                    rs.getString("Stock_Date"),
                    rs.getString("Feed_Name"),
                    rs.getDouble("Feed_Quantity"),
                    rs.getString("Description"),
                    rs.getString("Nutritional_Value"),
                    rs.getString("Notes")
                ));
            }
            // The items are set only after every row has been read, so a read error keeps the
            // previous contents and shows an alert.
            tblFeeds.setItems(stockData);
            
        } catch (SQLException ex) {
            ex.printStackTrace();
            showAlert("Database Error", "Failed to load stock data: " + ex.getMessage());
        }
    }

    @FXML
    public void onClickCurrentStock(ActionEvent event) {
        loadStockData();
    }

    @FXML
    public void onClickAddStock(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("Add New Stock");
            stage.show();
            
            // Closing the form reloads the table and recomputes the totals.
            stage.setOnHidden(hiddenEvent -> {
                loadStockData();
                calculateTotals();
            });
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open stock form: " + e.getMessage());
        }
    }

    @FXML
    public void onClickSpoiltStock(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("Record Spoilt Stock");
            stage.show();
            
            // Get controller and set spoilt mode
            StockFormController controller = loader.getController();
            // The mode is set after show(), so the form is briefly visible before switching to
            // spoilt mode.
            controller.setSpoiltMode();
            
            // Refresh data when window closes
            stage.setOnHidden(hiddenEvent -> {
                loadStockData();
                calculateTotals();
            });
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open stock form: " + e.getMessage());
        }
    }

    @FXML
    public void onClickServe(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("Record Served Stock");
            stage.show();
            
            // Get controller and set serve mode
            StockFormController controller = loader.getController();
            // The mode is set after show(), so the form is briefly visible before switching to
            // serve mode.
            controller.setServeMode();
            
            // Refresh data when window closes
            stage.setOnHidden(hiddenEvent -> {
                loadStockData();
                calculateTotals();
            });
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open stock form: " + e.getMessage());
        }
    }

    /**
     * Blocks until the user dismisses the dialog. A "Success" message is shown as information,
     * every other message as an error.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert("Success".equals(title) ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * selectedItems is the table's live selection list. It is re-checked here because this method
     * has its own guard, even though the menu handler checks it first.
     */
    private void onClickDeleteStock(ObservableList<StockItem> selectedItems) {
        if (selectedItems == null || selectedItems.isEmpty()) {
            showAlert("No Selection", "Please select at least one stock item to delete.");
            return;
        }

        // The count is taken now because the later reload replaces the table items, which can
        // change the live selection list.
        int deleteCount = selectedItems.size();
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Deletion");
        confirmationAlert.setHeaderText("Delete Stock Item(s)");
        confirmationAlert.setContentText(
                "This action cannot be undone. Are you sure you want to delete " + selectedItems.size() + " item(s)?");

        // Closing the dialog without choosing counts as CANCEL, so nothing is deleted.
        ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) {
            return;
        }

        try (var conn = DatabaseHelper.connect()) {
            String deleteQuery = "DELETE FROM StockT WHERE Stock_ID = ?";
            // Every selected ID is added to one batch and sent with a single executeBatch call.
            try (var stmt = conn.prepareStatement(deleteQuery)) {
                for (StockItem stockItem : selectedItems) {
                    stmt.setInt(1, stockItem.getStockId());
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }

            // The table and totals are reloaded before the success message, so the dialog appears
            // over the updated data.
            loadStockData();
            calculateTotals();
            // The "Success" title makes showAlert use an information dialog instead of an error
            // one.
            showAlert("Success", deleteCount + " stock item(s) deleted successfully.");

        } catch (SQLException ex) {
            ex.printStackTrace();
            showAlert("Database Error", "Failed to delete stock item(s): " + ex.getMessage());
        }
    }

    /**
     * Unlike the other form launchers, this one passes the item before show(), so the form opens
     * already filled in.
     */
    private void openEditForm(StockItem stockItem) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("Edit Stock Item");
            
            StockFormController controller = loader.getController();
            controller.setStockItem(stockItem);
            
            stage.show();
            stage.setOnHidden(hiddenEvent -> {
                loadStockData();
                calculateTotals();
            });
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open edit form: " + e.getMessage());
        }
    }

    // Inner class for table data
    public static class StockItem {
        private final int stockId;
        private final String stockDate;
        private final String feedName;
        private final double feedQuantity;
        private final String description;
        private final String nutritionalValue;
        private final String notes;

        public StockItem(int stockId, String stockDate, String feedName, double feedQuantity,
                         String description, String nutritionalValue, String notes) {
            this.stockId = stockId;
            this.stockDate = stockDate;
            this.feedName = feedName;
            this.feedQuantity = feedQuantity;
            this.description = description;
            this.nutritionalValue = nutritionalValue;
            this.notes = notes;
        }

        /**
         * The column factories in initialize read these getters by name, so renaming one breaks
         * its column.
         */
        public int getStockId() {
            return stockId;
        }

        public String getStockDate() {
            return stockDate;
        }

        public String getFeedName() {
            return feedName;
        }

        public double getFeedQuantity() {
            return feedQuantity;
        }

        public String getDescription() {
            return description;
        }

        public String getNutritionalValue() {
            return nutritionalValue;
        }

        public String getNotes() {
            return notes;
        }
    }

}
