/*
 * Activates an offline license from a pasted key and the email it was issued to. onActivateClicked
 * checks that both fields are filled and asks validateLocalLicenseKey how many goats the key
 * grants. On a positive count it replaces the stored license through saveSecureLicense, then tells
 * LicenseEnforcer1 to reload from the database. The signature check and the stored checksum both
 * append getSecret to their hash input, so they must keep using the same value.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.utils.LicenseEnforcer1;
import calriria.utils.SecurityUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class LicenseActivationController {

    @FXML
    private TextField txtLicenseKey;
    
    @FXML
    private TextField txtIssuedTo;
    
    @FXML
    private Label lblStatus;
    
    // 🔥 SECRET KEY HIDDEN (simple obfuscation)
    private static final String SECRET_PART_1 = "VERY_";
    private static final String SECRET_PART_2 = "SECRET_";
    private static final String SECRET_PART_3 = "KEY";

    /**
     * Built on each call; the result feeds both the key signature and the stored checksum, so
     * changing any part makes every previously issued key fail validation.
     */
    private static String getSecret() {
        return SECRET_PART_1 + SECRET_PART_2 + SECRET_PART_3;
    }

    @FXML
    private void onActivateClicked() {
        String licenseKey = txtLicenseKey.getText().trim();
        String issuedTo = txtIssuedTo.getText().trim();

        if (licenseKey.isEmpty()) {
            setStatus("Please paste your license key here", "red");
            return;
        }
        if (issuedTo.isEmpty()) {
            setStatus("Please enter your email here", "red");
            return;
        }

        // 🔥 Validate offline first (basic check)
        int allowedGoats = validateLocalLicenseKey(licenseKey, issuedTo);

        // Every rejection comes back as 0, and a parsed negative count also fails this test, so
        // only keys granting at least one goat are accepted.
        if (allowedGoats > 0) {
            // ✅ License key valid → save to database
            saveSecureLicense(licenseKey, allowedGoats, issuedTo);
            setStatus("✅ License activated successfully! (" + allowedGoats + " Goats)", "green");

            // 🔥 After activation → refresh status
            LicenseEnforcer1.initializeFromDatabase();
        } else {
            setStatus("❌ Invalid license key.", "red");
        }
    }

    /**
     * Validates the license key string locally without server.
     */
    private int validateLocalLicenseKey(String key, String issuedToInput) {
        try {
            // A key must have exactly four pipe-separated fields; for example, a key with only
            // three fields returns 0.
            String[] parts = key.split("\\|");
            if (parts.length != 4) return 0;

            // Format: CALRIRIA|IssuedTo|MaxGoats|Signature
            if (!parts[0].equals("CALRIRIA")) return 0;

            String issuedTo = parts[1];
            // A non-numeric count throws NumberFormatException, which the catch below turns into
            // 0.
            int maxGoats = Integer.parseInt(parts[2]);
            String signature = parts[3];

            // The typed email matches regardless of case, but the signed data uses the email
            // exactly as written in the key.
            if (!issuedTo.equalsIgnoreCase(issuedToInput)) return 0;

            // The count is rebuilt from the parsed int, so a key field of "007" is checked as "7";
            // the signature must have been made over the normalised number.
            String data = issuedTo + "|" + maxGoats;
            String expectedSignature = SecurityUtils.sha256(data + getSecret());

            // This is an exact, case-sensitive string comparison against the sha256 result.
            if (expectedSignature.equals(signature)) {
                return maxGoats;
            } else {
                return 0;
            }

        } catch (Exception e) {
            // Any parse or hashing failure is treated as an invalid key instead of being reported.
            return 0;
        }
    }

    /**
     * Saves the validated license into the database.
     */
    private void saveSecureLicense(String licenseKey, int allowedGoats, String issuedTo) {
        try (Connection conn = DatabaseHelper.connect()) {
            // Remove old licenses
            conn.createStatement().execute("DELETE FROM LicenseT");

            // licenseHash covers the key, the email and the count without the secret; checksum
            // adds the secret. For a count of 50, "50" is appended as text.
            String licenseHash = SecurityUtils.sha256(licenseKey + issuedTo + allowedGoats);
            String checksum = SecurityUtils.sha256(licenseKey + issuedTo + allowedGoats + getSecret());

            // serverSignature is stored empty and isActive is fixed at 1; the activation date is
            // written as an ISO yyyy-mm-dd string by LocalDate.toString.
            String sql = "INSERT INTO LicenseT (licenseKey, licenseHash, serverSignature, isActive, maxGoats, issuedTo, activatedOn, checksum) VALUES (?, ?, '', 1, ?, ?, ?, ?)";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, licenseKey);
                stmt.setString(2, licenseHash);
                stmt.setInt(3, allowedGoats);
                stmt.setString(4, issuedTo);
                stmt.setString(5, LocalDate.now().toString());
                stmt.setString(6, checksum);
                stmt.executeUpdate();
            }

            System.out.println("✅ License saved for " + issuedTo);

        } catch (SQLException e) {
            e.printStackTrace();
            setStatus("Database error while saving license.", "red");
        }
    }

    /**
     * The colour goes straight into the inline CSS, so callers pass a CSS colour name such as
     * "red" or "green".
     */
    private void setStatus(String message, String color) {
        lblStatus.setText(message);
        lblStatus.setStyle("-fx-text-fill: " + color + ";");
    }
}
