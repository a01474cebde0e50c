/*
 * Runs the login screen. handleLogin trims the mobile number and password, hashes the password,
 * and looks for an EmployeeT row that matches both. On a match the user is stored in
 * SessionManager and LicenseEnforcer1 is reloaded. The dashboard then replaces the login scene in
 * the same window, receives the user's details, and only after that is trial expiry enforced.
 * authenticate reports database failures by writing to lblError, and handleLogin reads that label
 * afterwards so it does not overwrite the message with a generic one. onForgotPassword opens
 * password recovery as a blocking modal window.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.User;
import calriria.utils.LicenseEnforcer1;
import calriria.utils.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class Login2Controller {

    @FXML
    private StackPane rootPane;

    @FXML
    private TextField txtMobile;

    @FXML
    private PasswordField txtPassword;

    @FXML
    private Button btnLogin;

    @FXML
    private Hyperlink linkForgot;

    @FXML
    private Label lblError;
    
    @FXML
    private ImageView bgLoginPic;

    @FXML
    public void initialize() {
    	// The background image is loaded from the classpath once, when the FXML is loaded.
    	Image img = new Image(getClass().getResourceAsStream("/calriria/images/loginPic.png"));
        bgLoginPic.setImage(img);
        
        // The label starts empty but visible, so later messages appear without changing
        // visibility; handleLogin treats empty text as meaning no error has been shown yet.
        lblError.setText("");
        lblError.setVisible(true);
    }

    @FXML
    private void handleLogin() {
        // Cleared first, so the empty-text check at the end only sees a message that authenticate
        // wrote during this attempt.
        lblError.setText("");

        String mobileNo = txtMobile.getText().trim();
        // Leading and trailing spaces are removed before hashing, so they never count as part of
        // the password.
        String password = txtPassword.getText().trim();

        if (mobileNo.isEmpty() || password.isEmpty()) {
            lblError.setText("❌ Please enter username and password.");
            return;
        }

        // The Password column is compared directly with this value in SQL, so hashPassword must
        // give the same string for a given password as it did when the password was stored.
        String hashedPassword = EmployeeFormController.PasswordUtils.hashPassword(password);

        User loggedInUser = authenticate(mobileNo, hashedPassword);

        if (loggedInUser != null) {
        	
        	// Save user in session
        	SessionManager.setUser(loggedInUser);

            
         // Initialize License
            LicenseEnforcer1.initializeFromDatabase();

            // This only logs; nothing is blocked here, because trial enforcement happens after the
            // dashboard is shown.
            if (!LicenseEnforcer1.isLicensed() && LicenseEnforcer1.getMaxGoats() <= 10) {
                // 🆕 Free Trial Mode
                System.out.println("⚠ Free Trial in use.");
            }

            // Load Dashboard
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Dashboard.fxml"));
                Parent dashboardRoot = loader.load();

                // The controller exists only after load(), so setLoggedInUser has to follow the
                // load.
                DashboardController controller = loader.getController();

                // ✅ Set user details to dashboard
                User sessionUser = SessionManager.getUser();
                controller.setLoggedInUser(
                	    sessionUser.getEmpId(),
                	    sessionUser.getFirstName(),
                	    sessionUser.getRole(),
                	    sessionUser.getProfileImage()
                );

                // Reuses the login window, so the login scene is thrown away rather than a second
                // stage being opened.
                Stage stage = (Stage) txtMobile.getScene().getWindow(); // get current stage
                stage.setTitle("CalriRia - Dashboard");
                stage.setResizable(true);
                stage.setScene(new Scene(dashboardRoot));
                
                // ✅ Fit to the screen's visible area and maximize
                Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
                // The window is sized to the primary screen's visual bounds, which exclude
                // taskbars, before it is maximised, so it keeps sensible bounds if the user
                // restores it.
                stage.setX(screenBounds.getMinX());
                stage.setY(screenBounds.getMinY());
                stage.setWidth(screenBounds.getWidth());
                stage.setHeight(screenBounds.getHeight());
                stage.centerOnScreen();  
                stage.setMaximized(true);              
                
                stage.show();
                
             // ✅ Enforce Trial only after Dashboard loaded
                LicenseEnforcer1.enforceTrialIfExpired();

            } catch (IOException e) {
                e.printStackTrace();
                lblError.setText("❌ Error loading Dashboard.");
            }
        } else if (lblError.getText().isEmpty()) {
            // authenticate has already shown a database error here, when there was one.
            lblError.setText("❌ Invalid credentials.");
        }
    }
    
    /**
     * Authenticate user from DB
     */
    private User authenticate(String mobileNo, String hashedPassword) {
        // Both the mobile number and the password hash must match the same row.
        String sql = "SELECT Emp_ID, First_Name, Role, Profile_Pic FROM EmployeeT WHERE Mobile_No = ? AND Password = ?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, mobileNo);
            stmt.setString(2, hashedPassword);
            ResultSet rs = stmt.executeQuery();

            // Only the first matching row is used; with no match, control falls through to return
            // null.
            if (rs.next()) {
                String empId = rs.getString("Emp_ID");
                String firstName = rs.getString("First_Name");
                String role = rs.getString("Role");
                // Profile_Pic may be NULL, and then the user gets a null image.
                byte[] imageBytes = rs.getBytes("Profile_Pic");

                Image profileImage = null;
                if (imageBytes != null) {
                    profileImage = new Image(new ByteArrayInputStream(imageBytes));
                }

                return new User(empId, firstName, role, profileImage);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // The message written here is what stops handleLogin from replacing it with "Invalid
            // credentials".
            lblError.setText("❌ Database error: " + e.getMessage());
        }

        // Reached both when no row matched and when the database failed; only the lblError text
        // tells the two apart.
        return null;
    }

    @FXML
    private void onForgotPassword(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/RecoverPassword.fxml"));
            Parent root = loader.load();
            
            Stage stage = new Stage();
            stage.setTitle("Forgot Password");
            
         // ✅ Force windowed mode (not fullscreen)
            stage.setResizable(false);
            stage.setMaximized(false);         // ensure it's not maximized

            stage.setScene(new Scene(root));
            // Modality has to be set before the window is shown; showAndWait blocks this handler
            // until the recovery window closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
