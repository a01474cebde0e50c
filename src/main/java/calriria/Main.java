/*
 * Starts the JavaFX program and picks its first screen from the database: the organisation setup
 * form while OrganisationT has no rows, and the login once it has one. The count is read on a
 * connection that is closed before any view loads. Because DatabaseHelper.connect runs the schema
 * first, OrganisationT exists even on a brand-new data file.
 */
package calriria;

import calriria.database.DatabaseHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Opens the database, then shows the first-run organisation setup while OrganisationT is empty,
 * and the login otherwise.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        boolean hasOrganisation;
        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM OrganisationT")) {
            hasOrganisation = rs.getInt(1) > 0;
        }

        String view = hasOrganisation ? "/calriria/view/Login2.fxml" : "/calriria/view/OrganisationForm.fxml";
        stage.setTitle(hasOrganisation ? "Login" : "Organisation Setup");
        // The view path is looked up on the classpath, and its root becomes the whole scene of the
        // primary stage.
        stage.setScene(new Scene(FXMLLoader.load(getClass().getResource(view))));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
