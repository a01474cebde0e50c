/*
 * Holds the license state for the whole program in static fields and answers plan, goat-limit and
 * trial questions from them. initializeFromDatabase reads the newest license row and verifies its
 * checksum. It then loads the row's values or falls back to the Free defaults. Calls made before
 * it see the Free starting values. canAddGoat and enforceTrialIfExpired read that state and open
 * blocking JavaFX alerts, so they belong on the JavaFX application thread. The menu is disabled on
 * expiry only if setMenuPane was called before enforceTrialIfExpired.
 */
package calriria.utils;

import calriria.database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javafx.scene.control.Alert;
import javafx.scene.layout.Pane;

public final class LicenseEnforcer1 {

    private LicenseEnforcer1() {}

    /**
     * Starting state is the Free plan with a 10-goat cap, unlicensed and with no activation date,
     * until the database is read.
     */
    private static String currentPlan = "Free";
    private static int maxGoats = 10;
    private static boolean active = false;
    /**
     * Start of the 100-day trial window; null means not yet known, and isTrialValid fills it with
     * today on first use.
     */
    private static LocalDate activatedOn = null;

    /**
     * Optional menu container that enforceTrialIfExpired disables; it stays null unless
     * setMenuPane is called.
     */
    private static Pane menuPane;

    // =========================================================
    // SECRET PARTS
    // =========================================================
    private static final String KEY_PART_1 = "VERY_";
    private static final String KEY_PART_2 = "SECRET_";
    private static final String KEY_PART_3 = "KEY";

    // =========================================================
    // INITIALIZE FROM DATABASE
    // =========================================================
    public static void initializeFromDatabase() {

        // Only the newest row by activatedOn counts, so older license rows in LicenseT are
        // ignored.
        String sql = """
            SELECT licenseKey, issuedTo, maxGoats, isActive, activatedOn, checksum
            FROM LicenseT
            ORDER BY activatedOn DESC
            LIMIT 1
        """;

        // Connection, statement and result set are all closed by try-with-resources, even on the
        // early return after a failed checksum.
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                String licenseKey = safe(rs.getString("licenseKey"));
                String issuedTo = safe(rs.getString("issuedTo"));
                int dbMaxGoats = rs.getInt("maxGoats");
                boolean dbActive = rs.getBoolean("isActive");
                String checksum = safe(rs.getString("checksum"));
                // A missing, blank or unparsable date becomes null instead of throwing.
                LocalDate dbActivatedOn = parseActivatedOn(rs.getString("activatedOn"));

                // 🔐 Verify DB integrity
                boolean valid = verifyChecksum(licenseKey, issuedTo, dbMaxGoats, checksum);

                // A row whose checksum does not match drops to Free limits and leaves activatedOn
                // as it was.
                if (!valid) {
                    System.out.println("⚠ License checksum invalid — possible tampering");
                    active = false;
                    maxGoats = 10;
                    currentPlan = "Free";
                    return;
                }

                // Only isActive and activatedOn are taken from the row alongside the goat cap; the
                // plan name is derived from the cap, not stored.
                maxGoats = dbMaxGoats;
                active = dbActive;
                activatedOn = dbActivatedOn;
                currentPlan = derivePlan(maxGoats);

            } else {
                // An empty LicenseT table means no license has been entered, so the trial defaults
                // apply.
                setFreeTrialDefaults();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any database or parsing failure also lands on the Free trial defaults, after
            // printing the stack trace.
            setFreeTrialDefaults();
        }
    }

    // =========================================================
    // VERIFY CHECKSUM
    // =========================================================
    private static boolean verifyChecksum(
            String licenseKey,
            String issuedTo,
            int goats,
            String checksum
    ) {
        try {
            // The hash input is the trimmed key, the trimmed, lower-cased issuedTo, the goat count
            // in decimal and the secret, joined with no separators. A row matches only if all
            // three stored fields produce the stored checksum.
            String expected = SecurityUtils.sha256(
                    licenseKey.trim() +
                            issuedTo.trim().toLowerCase() +
                            goats +
                            getSecret()
            );

            return expected.equals(checksum);

        } catch (Exception e) {
            // Any failure while hashing counts as a mismatch, so the caller falls back to Free.
            return false;
        }
    }

    // =========================================================
    // SECRET
    // =========================================================
    private static String getSecret() {
        // Joins the three constant parts into the string appended to the hash input.
        return KEY_PART_1 + KEY_PART_2 + KEY_PART_3;
    }

    // =========================================================
    // HELPERS
    // =========================================================
    private static String safe(String val) {
        // Turns a null column into an empty string and trims whitespace, so later trim and equals
        // calls never see null.
        return val == null ? "" : val.trim();
    }

    /**
     * Resets plan, cap and licensed flag but keeps an existing activatedOn, so a later reload does
     * not restart the trial; only a null date is set to today.
     */
    private static void setFreeTrialDefaults() {
        currentPlan = "Free";
        maxGoats = 10;
        active = false;

        if (activatedOn == null) {
            activatedOn = LocalDate.now();
        }
    }

    /**
     * Plan tiers by goat cap, with inclusive upper bounds: 10 gives Free, 50 gives Bronze, 51
     * gives Silver and 201 gives Gold.
     */
    private static String derivePlan(int goats) {
        if (goats <= 10) return "Free";
        if (goats <= 50) return "Bronze";
        if (goats <= 200) return "Silver";
        return "Gold";
    }

    // =========================================================
    // FEATURE CONTROL
    // =========================================================
    public static boolean isFeatureAvailable(String featureKey) {
        return true;
    }

    // =========================================================
    // GOAT LIMIT CONTROL
    // =========================================================
    public static boolean canAddGoat(int currentGoatCount) {
        // The cap is exclusive of the next goat: with maxGoats 10 and 10 goats already stored, the
        // add is refused and the alert shown.
        if (currentGoatCount >= maxGoats) {
            showLimitAlert();
            return false;
        }
        return true;
    }

    // =========================================================
    // SET MENU PANE
    // =========================================================
    public static void setMenuPane(Pane pane) {
        // Stored for enforceTrialIfExpired.
        menuPane = pane;
    }

    // =========================================================
    // ENFORCE TRIAL / LICENSE
    // =========================================================
    public static void enforceTrialIfExpired() {

        // A licensed installation is never blocked; otherwise the trial date decides.
        if (!active && !isTrialValid()) {

            // Without a registered pane only the alert is shown.
            if (menuPane != null) {
                menuPane.setDisable(true);
            }

            showTrialExpiredAlert();
        }
    }

    // =========================================================
    // TRIAL CHECK (100 DAYS)
    // =========================================================
    public static boolean isTrialValid() {

        if (active) return true;

        // With no known start date, the trial starts today, so the first check always passes.
        if (activatedOn == null) {
            activatedOn = LocalDate.now();
            return true;
        }

        // Whole days between start and today; a date in the future gives a negative count, which
        // passes.
        long days = ChronoUnit.DAYS.between(activatedOn, LocalDate.now());

        // Day 100 is still valid and day 101 expires: activated on the 1st of a month, the trial
        // still passes 100 days later and fails the next day.
        return days <= 100;
    }

    // =========================================================
    // GETTERS
    // =========================================================
    public static String getCurrentPlan() {
        return currentPlan;
    }

    public static int getMaxGoats() {
        return maxGoats;
    }

    public static boolean isLicensed() {
        return active;
    }

    // =========================================================
    // USER ALERTS
    // =========================================================
    private static void showLimitAlert() {
        Alert a = new Alert(Alert.AlertType.WARNING);
        a.setTitle("Limit Reached");
        a.setHeaderText("Maximum Goats Reached");
        a.setContentText("Upgrade your license to add more goats.");
        a.showAndWait();
    }

    private static void showTrialExpiredAlert() {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle("Trial Expired");
        a.setHeaderText("License Required");
        a.setContentText("Your trial has ended. Please activate your license.");
        a.showAndWait();
    }

    // =========================================================
    // PARSE DATE
    // =========================================================
    private static LocalDate parseActivatedOn(String dateStr) {
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd text; anything else is caught and treated as
            // no date.
            return dateStr != null && !dateStr.isBlank()
                    ? LocalDate.parse(dateStr)
                    : null;
        } catch (Exception e) {
            return null;
        }
    }
}
