/*
 * Runs the dashboard window after login. initialize registers the menu pane with LicenseEnforcer1,
 * reads the organisation row into the shared OrganisationContext, and draws the income and
 * expenditure totals. Menu handlers swap FXML views into contentArea through showView. Home puts
 * the chart node back and recounts it. The organisation and backup screens receive this controller
 * so they can call back into it, and sign-out clears the session before the login scene replaces
 * the dashboard in the same window.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.OrganisationContext;
import calriria.utils.LicenseEnforcer1;
import calriria.utils.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The main window after login: the menu on the left, the chosen screen in the content area, and
 * the income against expenditure chart as the home screen.
 */
public class DashboardController {

    @FXML private VBox menuPane;
    @FXML private StackPane contentArea;
    @FXML private BarChart<String, Number> chartIncomeExpenditure;
    @FXML private Label lblUserName;
    @FXML private Label lblRole;
    @FXML private ImageView imgProfile;
    @FXML private Label lblOrgName;
    @FXML private ImageView imgOrgLogo;

    @FXML
    public void initialize() {
        // An expired trial disables this pane once the dashboard is shown.
        LicenseEnforcer1.setMenuPane(menuPane);
        // The organisation is read before the charts, but the two are independent: each opens its
        // own connection and reports its own SQL errors without stopping the other.
        refreshOrganisationDetails();
        refreshCharts();
    }

    /**
     * Only fills the header labels and picture; empId is accepted but not shown or kept here.
     */
    public void setLoggedInUser(String empId, String firstName, String role, Image profileImage) {
        lblUserName.setText(firstName);
        lblRole.setText(role);
        imgProfile.setImage(profileImage);
    }

    /**
     * Reads the OrganisationT row into the shared OrganisationContext and shows its name and logo.
     */
    public void refreshOrganisationDetails() {
        OrganisationContext ctx = OrganisationContext.getInstance();

        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM OrganisationT LIMIT 1")) {

            // With no organisation row the context keeps whatever it held before, so the label
            // below shows an earlier name or null.
            if (rs.next()) {
                ctx.setOrgId(rs.getInt("Org_ID"));
                ctx.setOrgName(rs.getString("Org_Name"));
                ctx.setAddress(rs.getString("Address"));
                ctx.setContactNumber(rs.getString("Contact_Number"));
                ctx.setEmail(rs.getString("Email"));
                ctx.setWebsite(rs.getString("Website"));
                ctx.setLogo(rs.getBytes("Logo"));
                ctx.setFoundedYear(rs.getString("Founded_Year"));
                ctx.setSlogan(rs.getString("Slogan"));
            }

            lblOrgName.setText(ctx.getOrgName());
            // A null logo clears the image view rather than keeping an earlier logo.
            imgOrgLogo.setImage(ctx.getLogo() == null ? null : new Image(new ByteArrayInputStream(ctx.getLogo())));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Charts the sum of Total_Price for each transaction type.
     */
    public void refreshCharts() {
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName("Total Amount");

        String sql = "SELECT COALESCE(SUM(Total_Price), 0) AS Total FROM TransactionsT WHERE Transaction_Type = ?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            // One prepared statement is run twice, once per type, so the bars always appear in the
            // order Income, Expenditure. COALESCE turns a type with no rows into 0, so both bars
            // always exist. For example, Income rows of 500 and 700 give an Income bar of 1200.
            for (String type : new String[] { "Income", "Expenditure" }) {
                ps.setString(1, type);
                try (ResultSet rs = ps.executeQuery()) {
                    series.getData().add(new XYChart.Data<>(type, rs.next() ? rs.getDouble("Total") : 0.0));
                }
            }
            // setAll replaces the old series, so repeated refreshes never stack extra bars.
            chartIncomeExpenditure.getData().setAll(series);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a view into the content area and returns its controller.
     */
    private <T> T showView(String fxml) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/" + fxml));
            Node view = loader.load();
            // setAll removes whatever the area showed before, including the home chart, so only
            // one screen is visible at a time.
            contentArea.getChildren().setAll(view);
            // The controller type is taken from the variable the caller assigns it to. It is not
            // checked, and null comes back when the view fails to load.
            return loader.getController();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @FXML
    private void onClickHome() {
        // The chart node from the dashboard FXML is reused here instead of a new one, which keeps
        // the chart field pointing at the visible chart.
        contentArea.getChildren().setAll(chartIncomeExpenditure);
        refreshCharts();
    }

    @FXML
    private void onClickSettings() {
        showView("ViewSettings.fxml");
    }

    @FXML
    private void onClickFeeds() {
        showView("FeedsMenu.fxml");
    }

    @FXML
    private void onClickTransactions() {
        showView("TransactionsMenu.fxml");
    }

    @FXML
    private void onClickBackup() {
        BackupController controller = showView("Backup.fxml");
        // The backup screen gets this dashboard so it can call back into it, for example to redraw
        // the chart after a restore.
        controller.setDashboardController(this);
    }

    @FXML
    private void onClickLicense() {
        showView("LicenseActivation.fxml");
    }

    @FXML
    private void onClickOrganisation() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/OrganisationForm.fxml"));
            Parent root = loader.load();

            OrganisationFormController controller = loader.getController();
            controller.setDashboardController(this);
            // The form is filled from the shared context that refreshOrganisationDetails last
            // loaded, not from a fresh database read.
            controller.setOrganisationData(OrganisationContext.getInstance());

            Stage stage = new Stage();
            stage.setTitle("Organisation");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(menuPane.getScene().getWindow());
            stage.setScene(new Scene(root));
            // showAndWait blocks this handler until the modal form closes; the owner ties the form
            // to the dashboard window.
            stage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickSignOut() {
        // The session is cleared before the login view loads, so it is gone even when loading the
        // view fails.
        SessionManager.clearSession();
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/calriria/view/Login2.fxml"));
            Stage stage = (Stage) menuPane.getScene().getWindow();
            // Un-maximising comes before sizeToScene so the window shrinks to the login view's own
            // size.
            stage.setMaximized(false);
            stage.setTitle("Login");
            stage.setScene(new Scene(root));
            stage.sizeToScene();
            stage.centerOnScreen();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
