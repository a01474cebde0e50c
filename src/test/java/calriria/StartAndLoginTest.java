/*
 * Checks the start-up flow and the session screens: a first run with no organisation row, login
 * validation, the administrator dashboard labels, organisation updates and sign-out.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.utils.SessionManager;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class StartAndLoginTest extends AppTest {

    @Test
    void firstRunAsksForTheOrganisationThenOpensTheLogin() throws Exception {
        // With the organisation row removed, the application starts on the organisation form
        // instead of the login.
        sql("DELETE FROM OrganisationT");
        // Main.start must run on the JavaFX thread, and the lambda cannot throw a checked
        // exception, so any failure is rethrown unchecked to fail the test.
        interact(() -> {
            try {
                new Main().start(new Stage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        Button save = find("#btnSave");
        // The save button stays hidden until an organisation name has been typed.
        assertFalse(save.isVisible());
        type("#txtOrgName", "Hill Top Ranch");
        assertTrue(save.isVisible());
        clickOn(save);

        assertEquals("Hill Top Ranch", value("SELECT Org_Name FROM OrganisationT"));
        assertTrue(find("#txtMobile").isVisible());
    }

    @Test
    void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        clickOn("#btnLogin");
        assertEquals("❌ Please enter username and password.", ((Label) find("#lblError")).getText());

        login("wrong");
        assertEquals("❌ Invalid credentials.", ((Label) find("#lblError")).getText());
    }

    @Test
    void administratorReachesTheDashboard() throws Exception {
        login("admin123");

        assertEquals("Admin", ((Label) find("#lblUserName")).getText());
        assertEquals("Administrator", ((Label) find("#lblRole")).getText());
        assertEquals(ORG, ((Label) find("#lblOrgName")).getText());
    }

    @Test
    void organisationUpdateChangesTheNameShownAndKeepsTheFormWhenItFails() throws Exception {
        // The trigger makes every update of OrganisationT abort, so the first attempt fails and
        // the stored name stays ORG.
        sql("CREATE TRIGGER refuse BEFORE UPDATE ON OrganisationT BEGIN SELECT RAISE(ABORT, 'locked'); END");
        open("Organisation");
        type("#txtOrgName", "Valley Goats");
        clickOn("#btnUpdate");
        assertTrue(dialogText().startsWith("Organisation not updated"));
        clickOn("OK");
        assertEquals(ORG, value("SELECT Org_Name FROM OrganisationT"));

        sql("DROP TRIGGER refuse");
        // Nothing is retyped here, so this second update only succeeds if the failed attempt left
        // the typed name in the form.
        clickOn("#btnUpdate");

        assertEquals("Valley Goats", ((Label) find("#lblOrgName")).getText());
        assertEquals("Valley Goats", value("SELECT Org_Name FROM OrganisationT"));
    }

    @Test
    void signOutReturnsToTheLogin() throws Exception {
        open("Sign Out");

        // Signing out must clear the session user before the login form shows again.
        assertNull(SessionManager.getUser());
        assertTrue(find("#txtMobile").isVisible());
    }
}
