package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import calriria.controller.TransactionsMenuController.Transaction;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class TransactionsTest extends AppTest {

    @Test
    void addedTransactionShowsItsTotalsCountsInTheChartAndEditsInPlace() throws Exception {
        sql("INSERT INTO SuppliersT (Supplier_Name, Telephone, Physical_Address) VALUES ('Mama Njeri', '0711', 'Nakuru')");
        open("Transactions");

        clickOn("Add Transaction");
        choose("#transactionTypeCombo", "Income");
        choose("#itemTypeCombo", "Sale");
        type("#quantityField", "12");
        type("#unitPriceField", "1500");
        type("#amountPaidField", "10000");
        choose("#paymentMode", "Cash");
        choose("#supplierBuyerField", "Mama Njeri");
        clickOn("#saveButton").clickOn("OK");

        TableView<Transaction> table = find("#tblTransactions");
        assertEquals(1, table.getItems().size());
        Transaction row = table.getItems().get(0);
        assertEquals(18000.0, row.getTransactionTotalPrice());
        assertEquals(8000.0, row.getTransactionBalance());
        assertEquals("Mama Njeri", row.getTransactionSupplierName());
        lookup("18,000").query();
        lookup("8,000").query();

        clickOn("Home");
        BarChart<String, Number> chart = find("#chartIncomeExpenditure");
        XYChart.Data<String, Number> income = chart.getData().get(0).getData().get(0);
        assertEquals("Income", income.getXValue());
        assertEquals(18000.0, income.getYValue().doubleValue());

        clickOn("Transactions");
        doubleClickOn("18,000");
        type("#quantityField", "10");
        clickOn("#btnUpdate").clickOn("OK");

        table = find("#tblTransactions");
        assertEquals(1, table.getItems().size());
        assertEquals(15000.0, table.getItems().get(0).getTransactionTotalPrice());
        assertEquals("1", value("SELECT COUNT(*) FROM TransactionsT"));
    }
}
