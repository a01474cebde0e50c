/*
 * Runs the same add, validate, edit, delete, search and print checks on the flocks, breeds and
 * suppliers panels by parameterising each test over Panel. Each Panel value bundles what differs
 * between the panels: the tab label, the SQL table with its three columns, the control selectors,
 * the report title and the exact error texts. These texts differ in wording and emoji from panel
 * to panel, and even between adding and updating. Rows are seeded with insert and the panel is
 * opened with show; after that the tests act only through the UI and read results back from the
 * table, the total field and the error label.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Path;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The flocks, breeds and suppliers screen: each job runs on all three panels.
 */
class ViewSettingsTest extends AppTest {

    /**
     * Field order matters: fields lists the input selectors in the same order as the three columns
     * in table, name first. The tests assume that the name is the grid's third column and the
     * second field is its fourth.
     */
    enum Panel {
        FLOCKS("Flocks", "FlocksT (Flock_Name, Description, Location)", "#btnAddNewFlock", "#flockTable",
                "#searchFlock", "#totalFlocks", "#printFlockBtn", "#btnDeleteFlock", "Flock List Report",
                "X All fields are required", "⚠️ A flock with this name already exists!",
                "⚠️ A flock with this name already exists!", "#txtFlockName", "#txtDescription", "#txtLocation"),
        BREEDS("Breeds", "BreedsT (Breed_Name, Description, Origin)", "#btnAddNewBreed", "#breedTable",
                "#searchBreed", "#totalBreeds", "#btnPrintBreeds", "#btnDeleteBreed", "Breed List Report",
                "❌ All fields are required", "⚠️ Breed name already exists. Please use a different name.",
                "⚠️ A breed with this name already exists!", "#txtBreed", "#txtComments", "#txtOrigin"),
        SUPPLIERS("Suppliers", "SuppliersT (Supplier_Name, Telephone, Physical_Address)", "#addSuppliersBtn",
                "#supplierTable", "#searchSupplier", "#totalCountSuppliers", "#printSuppliersBtn",
                "#btnDeleteSupplier", "Supplier List Report", "X Enter the required fields",
                "⚠️ A supplier with this name already exists!", "⚠️ A Supplier with this name already exists!",
                "#txtSupplierName", "#txtTelephone", "#txtPhysicalAddress");

        /**
         * table is more than a table name. It is the target of an INSERT, with its column list,
         * and the failed-delete test also splits it to get the table and the name column.
         */
        final String tab, table, add, list, search, total, print, delete, report, required, duplicate,
                duplicateOnUpdate;
        final String[] fields;

        Panel(String tab, String table, String add, String list, String search, String total, String print,
              String delete, String report, String required, String duplicate, String duplicateOnUpdate,
              String... fields) {
            this.tab = tab;
            this.table = table;
            this.add = add;
            this.list = list;
            this.search = search;
            this.total = total;
            this.print = print;
            this.delete = delete;
            this.report = report;
            this.required = required;
            this.duplicate = duplicate;
            this.duplicateOnUpdate = duplicateOnUpdate;
            this.fields = fields;
        }
    }

    /**
     * Each name gives one row of three values, for example Alpha, Alpha two and Alpha three, so
     * table must name exactly three columns.
     */
    private void insert(Panel panel, String... names) throws Exception {
        for (String name : names) {
            sql("INSERT INTO " + panel.table + " VALUES (?, ?, ?)", name, name + " two", name + " three");
        }
    }

    private void show(Panel panel) throws Exception {
        open("Flocks, Breeds & Suppliers");
        clickOn(panel.tab);
    }

    /**
     * The first field gets the name and the others get the name with their index, as in Alpha,
     * Alpha 1, Alpha 2, so the second and third values differ from the seeded ones.
     */
    private void fill(Panel panel, String name) throws Exception {
        for (int i = 0; i < panel.fields.length; i++) {
            type(panel.fields[i], i == 0 ? name : name + " " + i);
        }
    }

    private TableView<?> table(Panel panel) {
        return find(panel.list);
    }

    /**
     * Column 2 holds the name; past the last row getCellData returns null, and String.valueOf
     * turns that into the text null instead of failing.
     */
    private String nameAt(Panel panel, int row) {
        return String.valueOf(table(panel).getColumns().get(2).getCellData(row));
    }

    private String error() {
        return ((Label) find("#lblError")).getText();
    }

    @ParameterizedTest
    @EnumSource(Panel.class)
    void addKeepsTheFormOpenAndClearedForTheNextEntry(Panel panel) throws Exception {
        show(panel);
        clickOn(panel.add);
        fill(panel, "Alpha");
        clickOn("#btnSave");
        // An empty name field after saving shows that the form stays open and is cleared for
        // another entry.
        assertEquals("", ((TextInputControl) find(panel.fields[0])).getText());
        fill(panel, "Bravo");
        clickOn("#btnSave").clickOn("#btnCancel");

        assertEquals(2, table(panel).getItems().size());
        assertEquals("Alpha", nameAt(panel, 0));
        assertEquals("Bravo", nameAt(panel, 1));
        // The total field counts all rows of the panel, here two.
        assertEquals("2", ((TextInputControl) find(panel.total)).getText());
    }

    @ParameterizedTest
    @EnumSource(Panel.class)
    void addRefusesEmptyFieldsAndAnExistingNameInAnyCase(Panel panel) throws Exception {
        insert(panel, "Alpha");
        show(panel);
        clickOn(panel.add).clickOn("#btnSave");
        assertEquals(panel.required, error());

        // ALPHA must be refused against the seeded Alpha, so the name check ignores case.
        fill(panel, "ALPHA");
        clickOn("#btnSave");
        assertEquals(panel.duplicate, error());
        clickOn("#btnCancel");
        assertEquals(1, table(panel).getItems().size());
    }

    @ParameterizedTest
    @EnumSource(Panel.class)
    void doubleClickEditsTheRowAndRefusesAnotherRowsName(Panel panel) throws Exception {
        insert(panel, "Alpha", "Bravo");
        show(panel);
        doubleClickOn("Alpha");
        // bravo clashes with the other row in a different case; the refusal uses the update
        // message, which for flocks is the same as the add message.
        type(panel.fields[0], "bravo");
        clickOn("#btnSave");
        assertEquals(panel.duplicateOnUpdate, error());

        // Keeping the row's own name must pass, so the duplicate check on update skips the edited
        // row. A successful save closes the form, which leaves no name field to find.
        type(panel.fields[0], "Alpha");
        type(panel.fields[1], "changed");
        clickOn("#btnSave");

        assertFalse(lookup(panel.fields[0]).tryQuery().isPresent());
        assertEquals(2, table(panel).getItems().size());
        assertEquals("changed", String.valueOf(table(panel).getColumns().get(3).getCellData(0)));
    }

    @ParameterizedTest
    @EnumSource(Panel.class)
    void deleteRemovesOneRowThenSeveralAfterTheConfirmation(Panel panel) throws Exception {
        insert(panel, "Alpha", "Bravo", "Charlie");
        show(panel);
        // Cancel on the confirmation must leave all three rows.
        clickOn("Alpha").clickOn(panel.delete);
        clickOnDialog("Cancel");
        assertEquals(3, table(panel).getItems().size());

        clickOn("Alpha").clickOn(panel.delete);
        clickOnDialog("Delete");
        assertEquals(2, table(panel).getItems().size());

        // Control-click extends the selection, so one confirmation deletes both remaining rows and
        // the total falls to 0.
        clickOn("Bravo").press(KeyCode.CONTROL).clickOn("Charlie").release(KeyCode.CONTROL);
        clickOn(panel.delete);
        clickOnDialog("Delete");
        assertEquals(0, table(panel).getItems().size());
        assertEquals("0", ((TextInputControl) find(panel.total)).getText());
    }

    @ParameterizedTest
    @EnumSource(Panel.class)
    void aFailedDeleteReloadsTheRowsThatAreGone(Panel panel) throws Exception {
        insert(panel, "Alpha", "Bravo", "Charlie");
        // Splitting FlocksT (Flock_Name, Description, Location) on spaces, brackets and commas
        // gives the table name first and the name column second, and the trigger needs both.
        String[] table = panel.table.split("[ (,]+");
        // The trigger aborts only the delete of Bravo, so a delete of all three rows fails
        // partway.
        sql("CREATE TRIGGER refuse BEFORE DELETE ON " + table[0] + " WHEN old." + table[1]
                + " = 'Bravo' BEGIN SELECT RAISE(ABORT, 'in use'); END");
        show(panel);
        // Shift-click selects the range from Alpha to Charlie.
        clickOn("Alpha").press(KeyCode.SHIFT).clickOn("Charlie").release(KeyCode.SHIFT);
        clickOn(panel.delete);
        clickOnDialog("Delete");
        assertTrue(dialogText().contains("in use"));
        clickOn("OK");

        // After the failure the table is reloaded from the database. Alpha is gone and Bravo is
        // the first of the two rows left, so the row after the failing one was not deleted.
        assertEquals(2, table(panel).getItems().size());
        assertEquals("Bravo", nameAt(panel, 0));
    }

    @ParameterizedTest
    @EnumSource(Panel.class)
    void searchFiltersTheRowsWhileTheTotalCountsAll(Panel panel) throws Exception {
        insert(panel, "Alpha", "Bravo");
        show(panel);
        // rav matches only inside Bravo, so the search matches parts of the name.
        type(panel.search, "rav");

        assertEquals(1, table(panel).getItems().size());
        assertEquals("Bravo", nameAt(panel, 0));
        assertEquals("2", ((TextInputControl) find(panel.total)).getText());
    }

    @ParameterizedTest
    @EnumSource(Panel.class)
    void printSavesAPdfWithTheHeaderTheTableAndThePreparer(Panel panel) throws Exception {
        insert(panel, "Alpha", "Bravo");
        // answerFileDialog starts a separate process that answers the native save dialog with this
        // path. The process is awaited before the OK that follows the save.
        Path pdf = outputFile(panel.tab + ".pdf");
        show(panel);
        Process dialog = answerFileDialog("Save PDF File", pdf.toString());
        clickOn(panel.print);
        dialog.waitFor();
        clickOn("OK");

        PdfReader reader = new PdfReader(pdf.toString());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        assertTrue(text.contains(ORG));
        // The report title appears in capitals, and Alpha two shows that the second column is
        // printed too.
        assertTrue(text.contains(panel.report.toUpperCase()));
        assertTrue(text.contains("Alpha two"));
        assertTrue(text.contains("Bravo"));
        assertTrue(text.contains("Prepared By: Admin"));
        assertTrue(text.contains("Administrator"));
        // No ID text shows that the identifier column is left out of the report.
        assertFalse(text.contains("ID"));
    }

    @Test
    void supplierAddedFromTheTransactionFormJoinsItsSupplierList() throws Exception {
        open("Transactions");
        clickOn("Add Transaction").clickOn("#btnAddSupplier");
        fill(Panel.SUPPLIERS, "Kamau Feeds");
        clickOn("#btnSave").clickOn("#btnCancel");

        ComboBox<String> suppliers = find("#supplierBuyerField");
        assertEquals(1, suppliers.getItems().size());
        assertEquals("Kamau Feeds", suppliers.getItems().get(0));
    }
}
