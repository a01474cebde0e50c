/*
 * Edits the organisation record shown on the dashboard. In create mode the Save button appears
 * once the name field has non-blank text. onSave then inserts an OrganisationT row, closes this
 * window, asks the dashboard to refresh and opens a login window. In edit mode setOrganisationData
 * fills the fields and swaps Save for Update. onClickUpdate compares each field with the
 * OrganisationContext singleton, writes only the changed columns, and then brings the singleton up
 * to date. A chosen logo is held as a file and read into bytes only at save or update time.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.OrganisationContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class OrganisationFormController {

    @FXML private ImageView imgLogoPreview;
    @FXML private Button btnUploadLogo;

    @FXML private TextField txtOrgName;
    @FXML private TextField txtAddress;
    @FXML private TextField txtFoundedYear;
    @FXML private TextField txtContacts;
    @FXML private TextField txtEmail;
    @FXML private TextField txtWebsite;
    @FXML private TextField txtMotto;

    @FXML private Button btnSave;
    @FXML private Button btnUpdate;
    @FXML private Button btnCancel;

    /**
     * Set by onUploadLogo; null means no new logo has been picked, and a cancelled chooser also
     * sets it back to null, dropping any earlier pick.
     */
    private File logoFile;
    private OrganisationContext ctx;
    /**
     * Optional; every use is null-checked, so the form still works when no dashboard has been set.
     */
    private DashboardController dashboardController;

    @FXML
    private void initialize() {
        // show/hide save button based on orgName
        txtOrgName.textProperty().addListener((obs, oldVal, newVal) -> {
            // Runs on every text change, so clearing the name hides Save again; onSave still
            // checks the name itself.
            btnSave.setVisible(newVal != null && !newVal.trim().isEmpty());
        });
    }
    
    
    public void setDashboardController(DashboardController dashboardController) {
        this.dashboardController = dashboardController;
    }

    @FXML
    private void onUploadLogo() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Organisation Logo");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg")
        );
        logoFile = fileChooser.showOpenDialog(null);

        if (logoFile != null) {
            // This is only a preview; the bytes are read from the file later, when saving, so the
            // file must still exist then.
            Image img = new Image(logoFile.toURI().toString());
            imgLogoPreview.setImage(img);
        }
    }

    @FXML
    public void onSave(ActionEvent event) {
        // Only the name is required; the other fields are stored as trimmed text and may be empty.
        if (txtOrgName.getText().trim().isEmpty()) {
            System.out.println("Organisation Name is required!");
            return;
        }

        String insertSQL = "INSERT INTO OrganisationT (Org_Name, Address, Contact_Number, Email, Website, Logo, Founded_Year, Slogan) " +
                           "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(insertSQL)) {

            pstmt.setString(1, txtOrgName.getText().trim());
            pstmt.setString(2, txtAddress.getText().trim());
            pstmt.setString(3, txtContacts.getText().trim());
            pstmt.setString(4, txtEmail.getText().trim());
            pstmt.setString(5, txtWebsite.getText().trim());

            // The whole file is stored as bytes; with no logo chosen the column is set to NULL.
            if (logoFile != null) {
                try (InputStream is = new FileInputStream(logoFile)) {
                    pstmt.setBytes(6, is.readAllBytes());
                }
            } else {
                pstmt.setNull(6, Types.BLOB);
            }

            // The founded year is stored as text, with no numeric check.
            pstmt.setString(7, txtFoundedYear.getText().trim());
            pstmt.setString(8, txtMotto.getText().trim());

            pstmt.executeUpdate();
            System.out.println("Organisation saved successfully!");
            
            // ✅ Close the current Organisation window
            Stage stage = (Stage) btnSave.getScene().getWindow();
            stage.close();
            
         // ✅ After closing, tell dashboard to refresh immediately
            if (dashboardController != null) {
                dashboardController.refreshOrganisationDetails();
            }

            // ✅ Now open Login2.fxml in a new window
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Login2.fxml"));
            Parent root = loader.load();

            Stage loginStage = new Stage();
            loginStage.setTitle("Login");
            loginStage.setScene(new Scene(root));
            loginStage.show();


        } catch (Exception e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "Organisation not saved: " + e.getMessage()).showAndWait();
        }
    }
    
    @FXML
    public void onCancel(ActionEvent event) {
        // Cancel ends the whole application, not just this window.
        System.exit(0);
    }
    
    public void setOrganisationData(OrganisationContext ctx) {
        this.ctx = ctx; // Save context object

        // 1. Basic Info
        txtOrgName.setText(ctx.getOrgName());
        txtAddress.setText(ctx.getAddress());
        txtContacts.setText(ctx.getContactNumber());
        txtEmail.setText(ctx.getEmail());
        txtWebsite.setText(ctx.getWebsite());
        txtFoundedYear.setText(ctx.getFoundedYear());
        txtMotto.setText(ctx.getSlogan());

        // 2. Logo handling
        if (ctx.getLogo() != null) {
            InputStream is = new ByteArrayInputStream(ctx.getLogo());
            Image image = new Image(is);
            imgLogoPreview.setImage(image);
        }

        // 3. Button visibility
        if (btnSave != null && btnUpdate != null) {
            btnSave.setVisible(false);
            btnUpdate.setVisible(true);
            btnCancel.setVisible(false);
        }
    }

    
    @FXML
    public void onClickUpdate(ActionEvent event) {
        OrganisationContext ctx = OrganisationContext.getInstance();

        // Current UI values
        String newOrgName = txtOrgName.getText();
        String newAddress = txtAddress.getText();
        String newContact = txtContacts.getText();
        String newEmail = txtEmail.getText();
        String newWebsite = txtWebsite.getText();
        String newFoundedYear = txtFoundedYear.getText();
        String newSlogan = txtMotto.getText();
        // Reads the chosen file again; null comes back when nothing new was chosen or the read
        // failed, and null leaves the Logo column unchanged.
        byte[] newLogo = getLogoBytes();

        // Build dynamic SQL
        StringBuilder sql = new StringBuilder("UPDATE OrganisationT SET ");
        List<Object> params = new ArrayList<>();

        // Objects.equals treats two nulls as equal, but an empty field against a null context
        // value counts as a change; for example, a null address with an empty field writes Address
        // = "".
        if (!Objects.equals(newOrgName, ctx.getOrgName())) {
            sql.append("Org_Name = ?, ");
            params.add(newOrgName);
        }
        if (!Objects.equals(newAddress, ctx.getAddress())) {
            sql.append("Address = ?, ");
            params.add(newAddress);
        }
        if (!Objects.equals(newContact, ctx.getContactNumber())) {
            sql.append("Contact_Number = ?, ");
            params.add(newContact);
        }
        if (!Objects.equals(newEmail, ctx.getEmail())) {
            sql.append("Email = ?, ");
            params.add(newEmail);
        }
        if (!Objects.equals(newWebsite, ctx.getWebsite())) {
            sql.append("Website = ?, ");
            params.add(newWebsite);
        }
        if (!Objects.equals(newFoundedYear, ctx.getFoundedYear())) {
            sql.append("Founded_Year = ?, ");
            params.add(newFoundedYear);
        }
        if (!Objects.equals(newSlogan, ctx.getSlogan())) {
            sql.append("Slogan = ?, ");
            params.add(newSlogan);
        }
        // Compares byte by byte, so picking the same image file again adds no Logo column.
        if (newLogo != null && !Arrays.equals(newLogo, ctx.getLogo())) {
            sql.append("Logo = ?, ");
            params.add(newLogo);
        }

        // If nothing changed, skip update
        if (params.isEmpty()) {
            System.out.println("No changes detected, skipping update.");
            return;
        }

        // Remove trailing comma and add WHERE clause
        sql.setLength(sql.length() - 2);
        sql.append(" WHERE Org_ID = ?");
        params.add(ctx.getOrgId());

        // Execute update
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

            // JDBC parameter indexes start at 1; the values line up with the placeholders because
            // both lists were built in the same order.
            for (int i = 0; i < params.size(); i++) {
                pstmt.setObject(i + 1, params.get(i));
            }

            int rows = pstmt.executeUpdate();
            // If no row has this Org_ID, the context is left unchanged, but the dialog still
            // closes below.
            if (rows > 0) {
                System.out.println("Organisation updated successfully!");

                // Refresh dashboard
                if (dashboardController != null) {
                    dashboardController.refreshOrganisationDetails();
                }

                // Update context with changed values
                if (params.contains(newOrgName)) ctx.setOrgName(newOrgName);
                if (params.contains(newAddress)) ctx.setAddress(newAddress);
                if (params.contains(newContact)) ctx.setContactNumber(newContact);
                if (params.contains(newEmail)) ctx.setEmail(newEmail);
                if (params.contains(newWebsite)) ctx.setWebsite(newWebsite);
                if (params.contains(newFoundedYear)) ctx.setFoundedYear(newFoundedYear);
                if (params.contains(newSlogan)) ctx.setSlogan(newSlogan);
                // The logo is set whenever a new file was read, including when its bytes matched
                // the stored logo and so were not written.
                if (newLogo != null) ctx.setLogo(newLogo);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // The dialog stays open with the changes, so they can be saved again.
            new Alert(Alert.AlertType.ERROR, "Organisation not updated: " + e.getMessage()).showAndWait();
            return;
        }

        // Close the stage/dialog
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();

        // Refresh dashboard again to ensure UI consistency
        if (dashboardController != null) {
            dashboardController.refreshOrganisationDetails();
        }
    }

    // Helper method to get logo bytes
    private byte[] getLogoBytes() {
        if (logoFile != null) {
            try (InputStream is = new FileInputStream(logoFile)) {
                return is.readAllBytes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
