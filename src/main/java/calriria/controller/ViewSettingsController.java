/*
 * Backs a settings screen with three panels that list flocks, breeds and suppliers read from the
 * FlocksT, BreedsT and SuppliersT tables. Each panel follows the same path: its setup method wires
 * the cell value factories, its load method fills an observable backing list, and its search
 * method wraps that list in a FilteredList and a SortedList that become the table's items. Reloads
 * then change only the backing list in place. Add and edit open a modal entry form and reload once
 * it closes. Delete removes the selected rows by ID after a confirmation, and print passes the
 * table and the full list to a PDF export together with the session user.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Breed;
import calriria.model.Flock;
import calriria.model.Supplier;
import calriria.model.User;
import calriria.utils.SessionManager;
import calriria.utils.TableExportUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ViewSettingsController {

    //PANEL 1

    @FXML private TableView<Flock> flockTable;
    /**
     * Filled from each model's id and hidden in initialize.
     */
    @FXML private TableColumn<Flock, Integer> colFlockID;
    /**
     * Typed as Number because its value is a computed 1-based position, not a stored field.
     */
    @FXML private TableColumn<Flock, Number> colFlockNo;
    @FXML private TableColumn<Flock, String> colFlockName;
    @FXML private TableColumn<Flock, String> colFlockDescription;
    @FXML private TableColumn<Flock, String> colFlockLocation;
    @FXML private TextField searchFlock;
    /**
     * Shows the size of the whole backing list as counted by loadFlocks, not the number of rows
     * left after a search.
     */
    @FXML private TextField totalFlocks;
    @FXML private Button btnAddNewFlock;
    @FXML private Button btnEditFlock;
    @FXML private Button btnDeleteFlock;
    @FXML private Button printFlockBtn;

    /**
     * Backing list for panel 1. Loads clear and refill this same instance, so the FilteredList
     * wrapped around it in setupFlockSearch stays connected. Assigning a new list here would leave
     * the table showing stale data.
     */
    private ObservableList<Flock> flockList = FXCollections.observableArrayList();

    //PANEL 2

    @FXML private TableView<Breed> breedTable;
    @FXML private TableColumn<Breed, Integer> colBreedID;
    @FXML private TableColumn<Breed, Number> colBreedNo;
    @FXML private TableColumn<Breed, String> colBreedName;
    @FXML private TableColumn<Breed, String> colComments;
    @FXML private TableColumn<Breed, String> colOrigin;
    @FXML private TextField searchBreed;
    @FXML private TextField totalBreeds;
    @FXML private Button btnAddNewBreed;
    @FXML private Button btnEditBreed;
    @FXML private Button btnDeleteBreed;
    @FXML private Button btnPrintBreeds;

    private ObservableList<Breed> breedList = FXCollections.observableArrayList();

    //PANEL 3

    @FXML private TableView<Supplier> supplierTable;
    @FXML private TableColumn<Supplier, Integer> colSupplierID;
    @FXML private TableColumn<Supplier, Number> colSupplierNo;
    @FXML private TableColumn<Supplier, String> colSupplierName;
    @FXML private TableColumn<Supplier, String> colTelephone;
    @FXML private TableColumn<Supplier, String> colEmail;
    @FXML private TableColumn<Supplier, String> colPhysicalAddress;
    @FXML private TableColumn<Supplier, String> colDescription;
    @FXML private TextField searchSupplier;
    @FXML private TextField totalCountSuppliers;
    @FXML private Button addSuppliersBtn;
    @FXML private Button btnEditSuppliers;
    @FXML private Button btnDeleteSupplier;
    @FXML private Button printSuppliersBtn;

    private ObservableList<Supplier> supplierList = FXCollections.observableArrayList();

    // INITIALIZE
    @FXML
    public void initialize() {

        // PANEL 1: Flocks
        setupFlockTable();
        loadFlocks();
        setupFlockSearch();
        setupDoubleClickEditFlock();
        // Multiple selection lets each delete handler act on several rows in one call.
        flockTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        colFlockID.setVisible(false);

        // PANEL 2: Breeds
        setupBreedTable();
        loadBreeds();
        setupBreedSearch();
        setupDoubleClickEditBreed();
        breedTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        colBreedID.setVisible(false);

        // PANEL 3: Suppliers
        setupSupplierTable();
        loadSuppliers();
        setupSupplierSearch();
        setupDoubleClickEditSupplier();
        supplierTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        colSupplierID.setVisible(false);

        // Each delete button is shown only while its table has at least one selected row, and the
        // binding tracks selection changes. Because visibleProperty is bound, calling setVisible
        // on these buttons elsewhere would throw.
        btnDeleteFlock.visibleProperty().bind(
                Bindings.isNotEmpty(flockTable.getSelectionModel().getSelectedItems())
        );

        btnDeleteBreed.visibleProperty().bind(
                Bindings.isNotEmpty(breedTable.getSelectionModel().getSelectedItems())
        );

        btnDeleteSupplier.visibleProperty().bind(
                Bindings.isNotEmpty(supplierTable.getSelectionModel().getSelectedItems())
        );

    }

    //PANEL 1 ONLY

    private void setupFlockTable() {

        // asObject turns the primitive id property into an ObjectProperty<Integer> to match the
        // column's Integer type.
        colFlockID.setCellValueFactory(
                data -> data.getValue().idProperty().asObject()
        );

        // The number is the row's index in the table's current items plus one. After
        // setupFlockSearch those items are the sorted, filtered view, so the third visible row
        // (index 2) shows 3, whatever its database id.
        colFlockNo.setCellValueFactory(cellData ->
                new ReadOnlyObjectWrapper<>(flockTable.getItems().indexOf(cellData.getValue()) + 1)
        );

        colFlockName.setCellValueFactory(
                data -> data.getValue().nameProperty()
        );

        colFlockDescription.setCellValueFactory(
                data -> data.getValue().descriptionProperty()
        );

        colFlockLocation.setCellValueFactory(
                data -> data.getValue().locationProperty()
        );

        // Temporary: setupFlockSearch later replaces these items with the sorted view over
        // flockList.
        flockTable.setItems(flockList);
    }

    private void loadFlocks() {

        // Clearing first keeps a reload from appending duplicates of rows already shown.
        flockList.clear();

        // Try-with-resources closes the ResultSet, Statement and Connection in reverse order, even
        // when reading fails.
        try (Connection conn = DatabaseHelper.connect();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM FlocksT")) {

            while (rs.next()) {
                flockList.add(new Flock(
                        rs.getInt("Flock_ID"),
                        rs.getString("Flock_Name"),
                        rs.getString("Description"),
                        rs.getString("Location")
                ));
            }

            // Runs only after the loop finishes. On an SQLException the count keeps its old value
            // while the list may hold only part of the rows.
            totalFlocks.setText(String.valueOf(flockList.size()));

        } catch (SQLException e) {
            e.printStackTrace();
            showError("Could not load the list", e);
        }
    }

    private void setupFlockSearch() {

        // The initial predicate accepts every row, so all flocks show before anything is typed.
        FilteredList<Flock> filteredData = new FilteredList<>(flockList, p -> true);

        // Fires on every keystroke and installs a new predicate that captures the latest text. The
        // FilteredList then re-tests every flock against it.
        searchFlock.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(flock -> {

                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Matching is a case-insensitive substring test; for example, typing "bar" matches
                // a flock named "Barn A". Lowercasing uses the default locale.
                String lowerCaseFilter = newValue.toLowerCase();

                // Fields are tried in order (name, description, location), and the first match
                // short-circuits to true.
                if (flock.getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (flock.getDescription().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (flock.getLocation().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }

                return false;
            });
        });

        // Sorting a wrapper of the filtered list lets column-header sorts reorder what is visible
        // without changing flockList's own order.
        SortedList<Flock> sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(flockTable.comparatorProperty());
        // From here on, adds and removals on flockList flow through the filter and the sort to the
        // table.
        flockTable.setItems(sortedData);
    }

    private void setupDoubleClickEditFlock() {

        // Each row gets its own click handler, so the handler can read the row's item directly.
        flockTable.setRowFactory(tv -> {

            TableRow<Flock> row = new TableRow<>();

            row.setOnMouseClicked(event -> {

                // Needs a primary-button double click on a row that holds an item. Filler rows
                // below the data are empty and are ignored.
                if (event.getClickCount() == 2
                        && !row.isEmpty()
                        && event.getButton() == MouseButton.PRIMARY) {

                    Flock selected = row.getItem();
                    openFlockEditForm(selected);
                }

            });

            return row;
        });
    }

    /**
     * Loads the entry form, hands the clicked flock to its controller, shows the form modally over
     * this window and blocks until it closes, then reloads. On a load failure it shows an error
     * alert instead.
     */
    private void openFlockEditForm(Flock selected) {

        try {
            FXMLLoader loader =
                    new FXMLLoader(getClass().getResource(
                            "/calriria/view/FlockEntry.fxml"));

            Parent root = loader.load();

            // getController only returns the controller after load() has run, so this must come
            // after the load above.
            FlockEntryController controller =
                    loader.getController();

            controller.loadFlock(selected);

            Stage stage = new Stage();
            stage.setTitle("Edit Flock");
            // Modality and owner must be set before the stage is first shown.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(flockTable.getScene().getWindow());
            stage.setScene(new Scene(root));
            stage.setResizable(false);
            // showAndWait blocks here until the form closes, so the reload below sees whatever the
            // form saved.
            stage.showAndWait();

            // Reloads through refreshTable, which leaves the totalFlocks field unchanged.
            refreshFlockTable();

        } catch (IOException e) {
            e.printStackTrace();

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Could not open FlockEntry form");
            alert.setContentText(e.getMessage());
            alert.showAndWait();
        }
    }

    private void refreshFlockTable() {

        // ORDER BY fixes the list's order. While no column sort is active, the SortedList shows
        // rows in this name order.
        String sql =
                "SELECT * FROM FlocksT ORDER BY Flock_Name";

        // the table keeps showing the filtered/sorted view backed by flockList
        refreshTable(
                sql,
                flockList,
                rs -> new Flock(
                        rs.getInt("Flock_ID"),
                        rs.getString("Flock_Name"),
                        rs.getString("Description"),
                        rs.getString("Location")
                )
        );
    }

    /**
     * Deletes every selected flock after one confirmation, then reloads so the list and the count
     * match the table again.
     */
    @FXML
    public void onClickDeleteFlock() {

        // A live view of the current selection, read only before the reload below changes the
        // list.
        ObservableList<Flock> selectedFlocks =
                flockTable.getSelectionModel().getSelectedItems();

        if (selectedFlocks.isEmpty()) return;

        // Stops when the user picks Cancel or closes the dialog.
        if (!confirmDelete("Flock", selectedFlocks.size())) return;

        try (Connection conn = DatabaseHelper.connect()) {

            // One prepared statement is reused for every flock; only the ID parameter changes each
            // time.
            PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM FlocksT WHERE Flock_ID=?"
            );

            // Each row is deleted by its own executeUpdate. An SQLException stops the loop, so rows
            // deleted before it stay deleted; the catch reloads the table to show that.
            for (Flock f : selectedFlocks) {
                ps.setInt(1, f.getId());
                ps.executeUpdate();
            }

            loadFlocks(); // refresh

        } catch (SQLException e) {
            e.printStackTrace();
            // Reloading here makes the table show the rows that were deleted before the failure.
            loadFlocks();
            showError("Could not delete all selected flocks", e);
        }
    }

    /**
     * Opens the same entry form with no flock passed in, shown modally without an owner window,
     * then reloads.
     */
    @FXML
    public void onClickAddNewFlock(ActionEvent event) {

        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/FlockEntry.fxml")
            );

            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Add New Flock");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

            // Runs once the dialog closes, whether or not anything was saved.
            loadFlocks(); // refresh flocks after adding

        } catch (IOException e) {
            // Unlike the edit path, a load failure here is only printed, and no alert is shown.
            e.printStackTrace();
        }
    }

    /**
     * Exports the flock table to PDF, using this window as the parent stage, "flock_list" as the
     * file name and the logged-in user from the session.
     */
    @FXML
    public void onClickPrintFlock() {

        User loggedInUser = SessionManager.getUser();
        // The cast assumes the scene's window is a Stage.
        Stage stage = (Stage) flockTable.getScene().getWindow();

        // Passes flockList, the whole backing list, rather than the search-filtered view.
        TableExportUtils.exportToPDF(
                stage,
                flockTable,
                flockList,
                "flock_list",
                "Flock List Report",
                loggedInUser
        );
    }

    // PANEL 2 (Breeds) ONLY

    private void setupBreedTable() {
        // Same id mapping as the flock panel; the column is hidden in initialize.
        colBreedID.setCellValueFactory(
                data -> data.getValue().idProperty().asObject()
        );

        // Same 1-based position taken from the table's current items; the second visible breed
        // shows 2.
        colBreedNo.setCellValueFactory(cellData ->
                new ReadOnlyObjectWrapper<>(breedTable.getItems().indexOf(cellData.getValue()) + 1)
        );

        colBreedName.setCellValueFactory(
                data -> data.getValue().nameProperty()
        );

        // The Comments column shows the breed's description property.
        colComments.setCellValueFactory(
                data -> data.getValue().descriptionProperty()
        );

        colOrigin.setCellValueFactory(
                data -> data.getValue().originProperty()
        );

        // Replaced later by the sorted view that setupBreedSearch installs.
        breedTable.setItems(breedList);
    }
    private void loadBreeds() {

        // Cleared first so a repeated load does not duplicate rows.
        breedList.clear();

        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM BreedsT")) {

            while (rs.next()) {
                breedList.add(
                        new Breed(
                                rs.getInt("Breed_ID"),
                                rs.getString("Breed_Name"),
                                rs.getString("Description"),
                                rs.getString("Origin")
                        )
                );
            }

            // Skipped when the query fails, which leaves the previous count on screen.
            totalBreeds.setText(String.valueOf(breedList.size()));

        } catch (SQLException e) {
            e.printStackTrace();
            showError("Could not load the list", e);
        }
    }

    private void setupBreedSearch() {

        // Starts by accepting every breed, until the search text changes.
        FilteredList<Breed> filteredData = new FilteredList<>(breedList, p -> true);

        searchBreed.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(breed -> {

                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                String lowerCaseFilter = newValue.toLowerCase();

                // Case-insensitive substring test on name, then description, then origin; "en"
                // would match "England" in the origin.
                if (breed.getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (breed.getDescription().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (breed.getOrigin().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }

                return false;
            });
        });

        // Header clicks sort this view, while breedList keeps its load order.
        SortedList<Breed> sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(breedTable.comparatorProperty());
        breedTable.setItems(sortedData);
    }

    private void setupDoubleClickEditBreed() {
        breedTable.setRowFactory(tv -> {
            TableRow<Breed> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Primary-button double click on a non-empty row opens that breed for editing.
                if (event.getClickCount() == 2 && !row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
                    Breed selected = row.getItem();
                    openBreedEditForm(selected); // open BreedEntry form for editing
                }
            });
            return row;
        });
    }

    /**
     * Same flow as the flock edit: load the form, pass the breed in, show it modally over this
     * window, then reload breedList by name.
     */
    private void openBreedEditForm(Breed selected) {

        try {

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/BreedEntry.fxml")
            );

            Parent root = loader.load();

            BreedEntryController controller = loader.getController();
            // Runs after load(), because the controller does not exist before it.
            controller.loadBreed(selected);

            Stage stage = new Stage();
            stage.setTitle("Edit Breed");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(breedTable.getScene().getWindow());
            stage.setResizable(false);
            stage.showAndWait();

            // Uses refreshTable, so the totalBreeds field is not updated on this path.
            refreshBreedTable();

        } catch (IOException e) {

            e.printStackTrace();

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Could not open Breed Entry form");
            alert.setContentText(e.getMessage());
            alert.showAndWait();
        }
    }

    /**
     * Deletes the selected breeds one by one after confirmation, then reloads the list and the
     * count.
     */
    @FXML
    public void onClickDeleteBreed() {

        ObservableList<Breed> selectedBreeds =
                breedTable.getSelectionModel().getSelectedItems();

        if (selectedBreeds.isEmpty()) return;

        if (!confirmDelete("Breed", selectedBreeds.size())) return;

        try (Connection conn = DatabaseHelper.connect()) {

            // A single parameterised statement serves every breed in the selection.
            PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM BreedsT WHERE Breed_ID=?"
            );

            // One executeUpdate per breed. An SQLException stops the loop; the catch reloads.
            for (Breed b : selectedBreeds) {
                ps.setInt(1, b.getId());
                ps.executeUpdate();
            }

            loadBreeds(); // refresh after delete

        } catch (SQLException e) {
            e.printStackTrace();
            // Reloads on failure so breeds already deleted disappear from the table.
            loadBreeds();
            showError("Could not delete all selected breeds", e);
        }
    }

    /**
     * Opens the breed entry form with no breed passed in, waits for it to close, then reloads.
     */
    @FXML
    public void onClickAddNewBreed(ActionEvent event) {

        try {

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/BreedEntry.fxml")
            );

            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Add New Breed");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

            loadBreeds(); // refresh the table after adding

        } catch (IOException e) {
            // Only printed; the user sees no alert when the form cannot be loaded.
            e.printStackTrace();
        }
    }

    /**
     * Exports the breed table and the unfiltered breedList to PDF under the name "breed_list" for
     * the session user.
     */
    @FXML
    public void onClickPrintBreedList() {

        User loggedInUser = SessionManager.getUser();
        Stage stage = (Stage) breedTable.getScene().getWindow();

        TableExportUtils.exportToPDF(
                stage,
                breedTable,
                breedList,
                "breed_list",
                "Breed List Report",
                loggedInUser
        );
    }

    private void refreshBreedTable() {

        // Sorted by name in SQL; an active column sort on the table still takes precedence in the
        // view.
        String sql = "SELECT * FROM BreedsT ORDER BY Breed_Name";

        // the table keeps showing the filtered/sorted view backed by breedList
        refreshTable(
                sql,
                breedList,
                rs -> new Breed(
                        rs.getInt("Breed_ID"),
                        rs.getString("Breed_Name"),
                        rs.getString("Description"),
                        rs.getString("Origin")
                )
        );
    }


    /**
     * Turns the row under the cursor into one item. refreshTable advances the cursor itself, so a
     * mapper should only read columns.
     */
    @FunctionalInterface
    interface ResultSetMapper<T> {
        /**
         * Declared to throw SQLException because the ResultSet getters it calls can throw it.
         */
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Shared reload used by the edit paths. It clears the list, then refills it row by row. It
     * catches every Exception, so a failing mapper leaves the rows added before it in the list,
     * and tells the user so. It never updates the total fields.
     */
    private <T> void refreshTable(
            String sql,
            ObservableList<T> list,
            ResultSetMapper<T> mapper) {

        list.clear();

        // The SQL runs as a prepared statement with no parameters; all three resources close when
        // the block exits.
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                list.add(mapper.map(rs));
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError("Could not load the list", e);
        }
    }

    // PANEL 3 (Suppliers) ONLY

    private void setupSupplierTable() {
        // Same hidden id column as the other panels.
        colSupplierID.setCellValueFactory(
                data -> data.getValue().idProperty().asObject()
        );

        // 1-based position of the supplier in the table's current items, so it follows filtering
        // and sorting.
        colSupplierNo.setCellValueFactory(cellData ->
                new ReadOnlyObjectWrapper<>(supplierTable.getItems().indexOf(cellData.getValue()) + 1)
        );
        colSupplierName.setCellValueFactory(
                data -> data.getValue().nameProperty()
        );

        colTelephone.setCellValueFactory(
                data -> data.getValue().telephoneProperty()
        );

        colEmail.setCellValueFactory(
                data -> data.getValue().emailProperty()
        );

        colPhysicalAddress.setCellValueFactory(
                data -> data.getValue().addressProperty()
        );

        // The Description column is filled from the supplier's notes property.
        colDescription.setCellValueFactory(
                data -> data.getValue().notesProperty()
        );

        // Replaced by the sorted view once setupSupplierSearch runs.
        supplierTable.setItems(supplierList);
    }

    private void loadSuppliers() {

        // Cleared first so loads never append to rows already shown.
        supplierList.clear();

        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM SuppliersT")) {

            while (rs.next()) {
                supplierList.add(
                        new Supplier(
                                rs.getInt("Supplier_ID"),
                                rs.getString("Supplier_Name"),
                                rs.getString("Telephone"),
                                rs.getString("Email"),
                                rs.getString("Physical_Address"),
                                rs.getString("Notes")
                        )
                );
            }

            // Reached only after every row is read; a failed query leaves the old count in place.
            totalCountSuppliers.setText(String.valueOf(supplierList.size()));

        } catch (SQLException e) {
            e.printStackTrace();
            showError("Could not load the list", e);
        }
    }

    private void setupSupplierSearch() {

        // Wrap the ObservableList in a FilteredList
        FilteredList<Supplier> filteredData = new FilteredList<>(supplierList, p -> true);

        // Listen for changes in the search box
        searchSupplier.textProperty().addListener((observable, oldValue, newValue) -> {

            filteredData.setPredicate(supplier -> {

                // If filter text is empty, display all suppliers
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Name, telephone, email and address are searched, but notes are not. A null field
                // counts as a non-match instead of being lowercased.
                String lowerCaseFilter = newValue.toLowerCase();

                // Check if any field contains the search text
                return (supplier.getName() != null &&
                        supplier.getName().toLowerCase().contains(lowerCaseFilter)) ||

                        (supplier.getTelephone() != null &&
                                supplier.getTelephone().toLowerCase().contains(lowerCaseFilter)) ||

                        (supplier.getEmail() != null &&
                                supplier.getEmail().toLowerCase().contains(lowerCaseFilter)) ||

                        (supplier.getAddress() != null &&
                                supplier.getAddress().toLowerCase().contains(lowerCaseFilter));
            });
        });

        // Wrap FilteredList in a SortedList so sorting still works
        SortedList<Supplier> sortedData = new SortedList<>(filteredData);

        // Bind sorted list to table's comparator (so clicking column sorts still works)
        sortedData.comparatorProperty().bind(supplierTable.comparatorProperty());

        // Apply the filtered+sorted list to the table
        supplierTable.setItems(sortedData);
    }


    /**
     * Primary-button double click on a filled row opens that supplier in the entry form.
     */
    private void setupDoubleClickEditSupplier() {
        supplierTable.setRowFactory(tv -> {
            TableRow<Supplier> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
                    Supplier selected = row.getItem();
                    openSupplierEditForm(selected); // open SuppliersEntry form for editing
                }
            });
            return row;
        });
    }

    /**
     * Loads the supplier form, passes the clicked supplier in, shows it modally over this window
     * and reloads when it closes.
     */
    private void openSupplierEditForm(Supplier selected) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/SuppliersEntry.fxml")
            );
            Parent root = loader.load();

            // Available only once load() has built the form.
            SuppliersEntryController controller = loader.getController();
            controller.loadSupplier(selected); // pass the clicked supplier

            Stage stage = new Stage();
            stage.setTitle("Edit Supplier");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(supplierTable.getScene().getWindow());
            stage.setResizable(false);
            stage.showAndWait();

            // Reloads through loadSuppliers rather than refreshTable, so the supplier count is
            // updated on edit too.
            loadSuppliers(); // refresh the table after closing

        } catch (IOException e) {
            // Failures are only printed; no alert is shown on this path.
            e.printStackTrace();
        }
    }

    /**
     * Deletes the selected suppliers after a confirmation, then reloads the list and the count.
     */
    @FXML
    public void onClickDeleteSupplier() {

        ObservableList<Supplier> selectedSuppliers =
                supplierTable.getSelectionModel().getSelectedItems();

        if (selectedSuppliers.isEmpty()) return;

        if (!confirmDelete("Supplier", selectedSuppliers.size())) return;

        try (Connection conn = DatabaseHelper.connect()) {

            // The same prepared statement is rebound for each supplier ID.
            PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM SuppliersT WHERE Supplier_ID=?"
            );

            // One executeUpdate per supplier. An SQLException stops the loop; the catch reloads.
            for (Supplier s : selectedSuppliers) {
                ps.setInt(1, s.getId());
                ps.executeUpdate();
            }

            loadSuppliers(); // refresh table

        } catch (SQLException e) {
            e.printStackTrace();
            // Reloads so the suppliers removed before the error are no longer shown.
            loadSuppliers();
            showError("Could not delete all selected suppliers", e);
        }
    }

    /**
     * Opens the supplier entry form with nothing preloaded, shown modally, and reloads after it
     * closes.
     */
    @FXML
    public void onClickAddSuppliers(ActionEvent event) {

        try {

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/SuppliersEntry.fxml")
            );

            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Add New Supplier");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

            // Refresh suppliers after adding
            loadSuppliers();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the supplier table with the full supplierList to PDF as "supplier_list" for the
     * logged-in user.
     */
    @FXML
    public void onClickPrintSuppliers() {

        User loggedInUser = SessionManager.getUser();
        // Assumes the table's window is a Stage.
        Stage stage = (Stage) supplierTable.getScene().getWindow();

        TableExportUtils.exportToPDF(
                stage,
                supplierTable,
                supplierList,
                "supplier_list",
                "Supplier List Report",
                loggedInUser
        );
    }
    /**
     * Shows a blocking error dialog with the caller's header and the exception's message as
     * content.
     */
    private void showError(String header, Exception e) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(header);
        alert.setContentText(e.getMessage());
        alert.showAndWait();
    }

    /**
     * Asks the user to confirm and returns true only when Delete is chosen. The item type is
     * lowercased for the body text and pluralised by adding "s".
     */
    private boolean confirmDelete(String itemType, int count) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm Deletion");
        alert.setHeaderText("Delete " + itemType);

        // A count of 1 gives "the selected flock"; a count of 3 gives "3 selected flocks".
        if (count == 1) {
            alert.setContentText(
                    "You are about to permanently delete the selected "
                            + itemType.toLowerCase() + ".\nThis action cannot be undone."
            );
        } else {
            alert.setContentText(
                    "You are about to permanently delete "
                            + count + " selected "
                            + itemType.toLowerCase() + "s.\nThis action cannot be undone."
            );
        }

        // Custom buttons replace the confirmation alert's default pair, and their ButtonData
        // places them where the platform puts OK and Cancel.
        ButtonType deleteBtn = new ButtonType("Delete", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(deleteBtn, cancelBtn);

        // Blocks until the user answers or closes the dialog.
        Optional<ButtonType> result = alert.showAndWait();

        // Compares against deleteBtn by identity, so Cancel, closing the window or an empty result
        // all count as no.
        return result.isPresent() && result.get() == deleteBtn;
    }

}
