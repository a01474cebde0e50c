/*
 * Fills the add-transaction form and checks what the saved row becomes: its computed total and
 * balance in the table, its share of the home chart, in-place editing and the failure paths of
 * saving. The supplier combo is filled from SuppliersT, so a supplier is seeded each time before
 * the form opens.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.controller.TransactionsMenuController.Transaction;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class TransactionsTest extends AppTest {

    /**
     * Leaves the form unsaved so that each test decides how to save it; the date picker keeps
     * whatever value the form gives it.
     */
    private void openAFilledForm(String quantity, String unitPrice, String paid) throws Exception {
        sql("INSERT INTO SuppliersT (Supplier_Name, Telephone, Physical_Address) VALUES ('Mama Njeri', '0711', 'Nakuru')");
        open("Transactions");

        clickOn("Add Transaction");
        choose("#transactionTypeCombo", "Income");
        choose("#itemTypeCombo", "Sale");
        type("#quantityField", quantity);
        type("#unitPriceField", unitPrice);
        type("#amountPaidField", paid);
        choose("#paymentMode", "Cash");
        choose("#supplierBuyerField", "Mama Njeri");
    }

    @Test
    void addedTransactionShowsItsTotalsCountsInTheChartAndEditsInPlace() throws Exception {
        openAFilledForm("12", "1500", "10000");
        clickOn("#saveButton").clickOn("OK");

        TableView<Transaction> table = find("#tblTransactions");
        assertEquals(1, table.getItems().size());
        Transaction row = table.getItems().get(0);
        // The total is quantity times unit price, 12 × 1500 = 18000, and the balance is the total
        // minus the amount paid, 18000 − 10000 = 8000.
        assertEquals(18000.0, row.getTransactionTotalPrice());
        assertEquals(8000.0, row.getTransactionBalance());
        assertEquals("Mama Njeri", row.getTransactionSupplierName());
        // The table shows money with thousands separators, and query fails if either text is
        // absent.
        lookup("18,000").query();
        lookup("8,000").query();

        clickOn("Home");
        BarChart<String, Number> chart = find("#chartIncomeExpenditure");
        // The first data point of the first series is the income bar, which holds the income
        // total.
        XYChart.Data<String, Number> income = chart.getData().get(0).getData().get(0);
        assertEquals("Income", income.getXValue());
        assertEquals(18000.0, income.getYValue().doubleValue());

        clickOn("Transactions");
        doubleClickOn("18,000");
        type("#quantityField", "10");
        // A quantity of 10 gives 10 × 1500 = 15000; the row count staying at one shows that the
        // update rewrote the row rather than inserting another.
        clickOn("#btnUpdate").clickOn("OK");

        table = find("#tblTransactions");
        assertEquals(1, table.getItems().size());
        assertEquals(15000.0, table.getItems().get(0).getTransactionTotalPrice());
        assertEquals("1", value("SELECT COUNT(*) FROM TransactionsT"));
    }

    @Test
    void saveNeedsADateReportsAFailedInsertAndKeepsAnOverpaymentAsANegativeBalance() throws Exception {
        openAFilledForm("2", "100", "250");
        DatePicker date = find("#transactionDatePicker");
        // Every other field is still filled, so the cleared date alone must block the save.
        interact(() -> date.setValue(null));
        clickOn("#saveButton");
        assertTrue(lookup("Please fill in all required fields.").tryQuery().isPresent());
        clickOn("OK");

        interact(() -> date.setValue(LocalDate.of(2026, 12, 1)));
        // The trigger aborts every insert, so the save reports the database error and nothing is
        // stored.
        sql("CREATE TRIGGER refuse BEFORE INSERT ON TransactionsT BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        clickOn("#saveButton");
        assertTrue(dialogText().startsWith("Failed to save transaction"));
        clickOn("OK");

        sql("DROP TRIGGER refuse");
        clickOn("#saveButton").clickOn("OK");
        // 2 × 100 = 200 against 250 paid gives −50, so an overpayment is stored as a negative
        // balance and is not clamped to zero.
        assertEquals("-50.0", value("SELECT Balance FROM TransactionsT"));
        // The date picked in the form is stored as ISO text.
        assertEquals("2026-12-01", value("SELECT Transaction_Date FROM TransactionsT"));
    }
}
