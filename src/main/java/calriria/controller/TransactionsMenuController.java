/*
 * Shows all TransactionsT rows in a table, joined to the supplier name, with amounts formatted by
 * one shared DecimalFormat. initialize installs the cell and row factories first and then loads
 * the rows. Both the add button and a double-click go through openTransactionForm, which opens a
 * modal form, waits until it closes, and then reloads the whole table from the database. Rows are
 * immutable Transaction objects rebuilt on every load, so edits show up only through that reload.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Lists every transaction with its supplier's name. The add button and a double-click on a row
 * open the transaction form; the list reloads when the form closes.
 */
public class TransactionsMenuController {

    @FXML private TableView<Transaction> tblTransactions;
    @FXML private TableColumn<Transaction, Double> clmQuantity;
    @FXML private TableColumn<Transaction, Double> clmUnitPrice;
    @FXML private TableColumn<Transaction, Double> clmTotalPrice;
    @FXML private TableColumn<Transaction, Double> clmAmountPaid;
    @FXML private TableColumn<Transaction, Double> clmBalance;

    /**
     * The pattern groups thousands and keeps at most two decimals with no trailing zeros, so
     * 1234.5 shows as "1,234.5" and 7.0 as "7".
     */
    private final NumberFormat numberFormat = new DecimalFormat("#,###.##");

    @FXML
    public void initialize() {
        // Amounts show grouped like the form, e.g. 18000.0 as "18,000".
        for (TableColumn<Transaction, Double> column : List.of(clmQuantity, clmUnitPrice, clmTotalPrice, clmAmountPaid, clmBalance)) {
            column.setCellFactory(col -> new TableCell<>() {
                @Override
                protected void updateItem(Double value, boolean empty) {
                    // Cells are reused while scrolling, so an empty or null cell must clear its
                    // text or it would keep a stale amount.
                    super.updateItem(value, empty);
                    setText(empty || value == null ? null : numberFormat.format(value));
                }
            });
        }

        tblTransactions.setRowFactory(tv -> {
            TableRow<Transaction> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a primary-button double-click on a row that holds a transaction opens the
                // form. Clicks on the empty filler rows below the data are ignored.
                if (event.getClickCount() == 2 && !row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
                    openTransactionForm(row.getItem());
                }
            });
            return row;
        });

        // Loading comes last so the rows are drawn with the formatting and click handling already
        // in place.
        loadTransactions();
    }

    private void loadTransactions() {
        ObservableList<Transaction> transactions = FXCollections.observableArrayList();
        // The LEFT JOIN keeps transactions whose Buyer_Supplier matches no supplier; their
        // supplier name is null. Ordering by Transaction_ID gives a stable order across reloads.
        String sql = "SELECT t.*, s.Supplier_Name FROM TransactionsT t "
                + "LEFT JOIN SuppliersT s ON s.Supplier_ID = t.Buyer_Supplier ORDER BY t.Transaction_ID";

        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                // getDouble returns 0 for a NULL column, so a missing amount shows as "0" rather
                // than blank.
                transactions.add(new Transaction(
                        rs.getInt("Transaction_ID"),
                        rs.getString("Transaction_Date"),
                        rs.getString("Transaction_Type"),
                        rs.getString("Item_Type"),
                        rs.getString("Item_Description"),
                        rs.getDouble("Quantity"),
                        rs.getDouble("Unit_Price"),
                        rs.getDouble("Total_Price"),
                        rs.getDouble("Amount_Paid"),
                        rs.getDouble("Balance"),
                        rs.getString("Payment_Mode"),
                        rs.getString("Supplier_Name"),
                        rs.getString("Notes")
                ));
            }
            // A fresh list replaces the old one on each load, so deleted rows disappear and the
            // selection is reset.
            tblTransactions.setItems(transactions);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickAddTransaction() {
        openTransactionForm(null);
    }

    /**
     * A null transaction opens the form to add one; otherwise the form edits that row.
     */
    private void openTransactionForm(Transaction transaction) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/TransactionsForm.fxml"));
            Parent root = loader.load();

            // In add mode the form controller is not touched and keeps the state its FXML gives
            // it.
            if (transaction != null) {
                TransactionsFormController controller = loader.getController();
                controller.setTransactionData(transaction);
            }

            Stage stage = new Stage();
            stage.setTitle(transaction == null ? "Add Transaction" : "Edit Transaction");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(tblTransactions.getScene().getWindow());
            stage.setScene(new Scene(root));
            stage.showAndWait();

            // The table reloads after every close, whether the form saved, cancelled or was closed
            // with the window button.
            loadTransactions();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One TransactionsT row with its supplier's name. The getter names are the property names the
     * table columns bind to.
     */
    public static class Transaction {
        /**
         * Holds one joined row as read at load time. The values are final and never written back;
         * a change goes through the form and then a reload.
         */
        private final int transactionId;
        private final String transactionDate;
        private final String transactionType;
        private final String transactionItemType;
        private final String transactionDescription;
        /**
         * Amounts are doubles, so sums of money carry floating-point rounding before the cell
         * format trims them to two decimals.
         */
        private final double transactionQuantity;
        private final double transactionUnitPrice;
        private final double transactionTotalPrice;
        private final double transactionAmountPaid;
        private final double transactionBalance;
        private final String transactionPaymentMode;
        /**
         * Filled from SuppliersT.Supplier_Name through the join, not stored in TransactionsT; null
         * when no supplier matches.
         */
        private final String transactionSupplierName;
        private final String transactionNotes;

        public Transaction(int transactionId, String transactionDate, String transactionType,
                           String transactionItemType, String transactionDescription, double transactionQuantity,
                           double transactionUnitPrice, double transactionTotalPrice, double transactionAmountPaid,
                           double transactionBalance, String transactionPaymentMode,
                           String transactionSupplierName, String transactionNotes) {
            this.transactionId = transactionId;
            this.transactionDate = transactionDate;
            this.transactionType = transactionType;
            this.transactionItemType = transactionItemType;
            this.transactionDescription = transactionDescription;
            this.transactionQuantity = transactionQuantity;
            this.transactionUnitPrice = transactionUnitPrice;
            this.transactionTotalPrice = transactionTotalPrice;
            this.transactionAmountPaid = transactionAmountPaid;
            this.transactionBalance = transactionBalance;
            this.transactionPaymentMode = transactionPaymentMode;
            this.transactionSupplierName = transactionSupplierName;
            this.transactionNotes = transactionNotes;
        }

        public int getTransactionId() {
            return transactionId;
        }

        public String getTransactionDate() {
            return transactionDate;
        }

        public String getTransactionType() {
            return transactionType;
        }

        public String getTransactionItemType() {
            return transactionItemType;
        }

        public String getTransactionDescription() {
            return transactionDescription;
        }

        public double getTransactionQuantity() {
            return transactionQuantity;
        }

        public double getTransactionUnitPrice() {
            return transactionUnitPrice;
        }

        public double getTransactionTotalPrice() {
            return transactionTotalPrice;
        }

        public double getTransactionAmountPaid() {
            return transactionAmountPaid;
        }

        public double getTransactionBalance() {
            return transactionBalance;
        }

        public String getTransactionPaymentMode() {
            return transactionPaymentMode;
        }

        public String getTransactionSupplierName() {
            return transactionSupplierName;
        }

        public String getTransactionNotes() {
            return transactionNotes;
        }
    }
}
