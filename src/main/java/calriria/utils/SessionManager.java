package calriria.utils;

import calriria.model.User;

/**
 * Holds a single logged-in user in a static field; null means nobody is logged in.
 */
public class SessionManager {

    // Store the logged in user object
    private static User loggedInUser;

    private SessionManager() {}

    // Save user after login
    public static void setUser(User user) {
        loggedInUser = user;
    }

    // Get logged in user
    public static User getUser() {
        return loggedInUser;
    }

    // Clear session
    public static void clearSession() {
        loggedInUser = null;
    }

    // Check if logged in
    public static boolean isUserLoggedIn() {
        return loggedInUser != null;
    }
}
