/*
 * Exposes hashPassword, which returns the hex SHA-256 of a password so stored and typed passwords
 * compare as equal strings.
 */
package calriria.controller;

import calriria.utils.SecurityUtils;

/**
 * Holds the password hashing that the login checks against EmployeeT.Password.
 */
public class EmployeeFormController {

    public static class PasswordUtils {

        public static String hashPassword(String password) {
            return SecurityUtils.sha256(password);
        }
    }
}
