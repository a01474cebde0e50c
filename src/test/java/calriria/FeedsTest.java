/*
 * Drives the Feeds screen through AppTest's UI and SQL helpers and checks the per-feed stock
 * totals, the spoilt total and the stock table. Rows are either seeded straight into StockT before
 * the screen opens, so the totals are computed on load, or entered through the add, serve and
 * spoilt forms, which share one form layout that is saved with btnSave and acknowledged with OK.
 * The expected totals show the rules: a Recieved row adds to its feed, every other description
 * subtracts, a feed total is held at zero, and the spoilt figure sums the Spoilt rows of all
 * feeds.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.controller.FeedsMenuController.StockItem;

import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

class FeedsTest extends AppTest {

    /**
     * Every seeded row gets the same stock date, so only the feed, quantity and description differ
     * between rows.
     */
    private void stock(String feed, double quantity, String description) throws Exception {
        sql("INSERT INTO StockT (Stock_Date, Feed_Name, Feed_Quantity, Description) VALUES ('2026-12-01', ?, ?, ?)",
                feed, quantity, description);
    }

    /**
     * Seeds 100 received, 30 served and 5 spoilt Hay, which gives a Hay total of 65 and three
     * table rows in that order; the edit and delete tests find rows by the shown quantities 30.0
     * and 5.0.
     */
    private void openFeedsWithHayReceivedServedAndSpoilt() throws Exception {
        stock("Hay", 100, "Recieved");
        stock("Hay", 30, "Served");
        stock("Hay", 5, "Spoilt");
        open("Feeds");
    }

    private String shown(String totalArea) {
        return ((TextArea) find(totalArea)).getText();
    }

    private TableView<StockItem> table() {
        return find("#tblFeeds");
    }

    /**
     * The description is never typed, so it has to come from the button that opened the form.
     */
    private void record(String button, String quantity) throws Exception {
        clickOn(button);
        choose("#feedNameCombo", "Hay");
        type("#quantityField", quantity);
        clickOn("#btnSave").clickOn("OK");
    }

    @Test
    void eachStockFormUpdatesTheTotalsAsItCloses() throws Exception {
        open("Feeds");
        record("#btnAddStock", "100");
        assertEquals("Hay Stock:\n100.00 Kg", shown("#txtHayStock"));

        record("#btnServe", "30");
        assertEquals("Hay Stock:\n70.00 Kg", shown("#txtHayStock"));

        record("#btnSpoiltStock", "5");
        assertEquals("Hay Stock:\n65.00 Kg", shown("#txtHayStock"));
        assertEquals("Spoilt Stock:\n5.00 Kg", shown("#txtSpoiltStock"));
        // Rows appear in insertion order, so the spoilt entry, made last, is the third row.
        assertEquals(3, table().getItems().size());
        assertEquals("Spoilt", table().getItems().get(2).getDescription());
    }

    @Test
    void spoiltFormKeepsItsDescriptionWhenCleared() throws Exception {
        open("Feeds");
        // Cancel here must only clear the spoilt form and not close it, because the steps that
        // follow still fill and save that same form.
        clickOn("#btnSpoiltStock").clickOn("#btnCancel");
        choose("#feedNameCombo", "Hay");
        type("#quantityField", "5");
        clickOn("#btnSave").clickOn("OK");

        assertEquals("Spoilt", value("SELECT Description FROM StockT"));
    }

    @Test
    void saveRefusesAMissingField() throws Exception {
        open("Feeds");
        clickOn("#btnAddStock").clickOn("#btnSave");

        assertTrue(lookup("All fields with * are required").tryQuery().isPresent());
        clickOn("OK");
        assertEquals("0", value("SELECT COUNT(*) FROM StockT"));
    }

    @Test
    void totalsDeductPerFeedNeverGoBelowZeroAndCountSpoiltOverAllFeeds() throws Exception {
        // Silage is 10 received minus 20 sold, which is -10 and is shown as 0. Hay is 50 minus 4
        // Other minus 5 Spoilt, which is 41. Fresh Grass has nothing received, so its -3 also
        // shows as 0. Spoilt is 5 + 3 = 8, counted across feeds.
        stock("Silage", 10, "Recieved");
        stock("Silage", 20, "Sold");
        stock("Hay", 50, "Recieved");
        stock("Hay", 4, "Other");
        stock("Hay", 5, "Spoilt");
        stock("Fresh Grass", 3, "Spoilt");
        open("Feeds");

        assertEquals("Silage Stock:\n0.00 Kg", shown("#txtSilageStock"));
        assertEquals("Hay Stock:\n41.00 Kg", shown("#txtHayStock"));
        assertEquals("Fresh Grass Stock:\n0.00 Kg", shown("#txtFreshGrass"));
        assertEquals("Spoilt Stock:\n8.00 Kg", shown("#txtSpoiltStock"));
    }

    @Test
    void editShowsTheQuantityAndUpdatesThatRow() throws Exception {
        openFeedsWithHayReceivedServedAndSpoilt();
        // The served row is found by its quantity cell, and the edit form shows the stored 30.0 as
        // 30.
        rightClickOn("30.0").clickOn("Edit");

        assertEquals("30", ((TextInputControl) find("#quantityField")).getText());
        type("#quantityField", "40");
        clickOn("#btnSave").clickOn("OK");

        assertEquals(3, table().getItems().size());
        assertEquals(40.0, table().getItems().get(1).getFeedQuantity());
        assertEquals("Served", table().getItems().get(1).getDescription());
        // 100 received minus 40 served minus 5 spoilt gives 55; the description stays Served, so
        // editing keeps the row's kind.
        assertEquals("Hay Stock:\n55.00 Kg", shown("#txtHayStock"));
    }

    @Test
    void deleteRemovesTheSelectedRowsAndUpdatesTheTotals() throws Exception {
        openFeedsWithHayReceivedServedAndSpoilt();
        clickOn("30.0").press(KeyCode.CONTROL).clickOn("5.0").release(KeyCode.CONTROL);
        // Control-click has added the spoilt row to the selection, so both the served and the
        // spoilt rows are deleted, and two dialogs must each be acknowledged.
        rightClickOn("5.0").clickOn("Delete").clickOn("OK").clickOn("OK");

        assertEquals(1, table().getItems().size());
        assertEquals("Hay Stock:\n100.00 Kg", shown("#txtHayStock"));
        assertEquals("Spoilt Stock:\n0.00 Kg", shown("#txtSpoiltStock"));
    }
}
