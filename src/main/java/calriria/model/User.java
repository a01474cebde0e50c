/*
 * Holds the signed-in employee's id, first name, role and picture as unchangeable values, which
 * match the arguments that DashboardController.setLoggedInUser shows.
 */
package calriria.model;

import javafx.scene.image.Image;

/**
 * The signed-in employee, as read from EmployeeT at login.
 */
public class User {

    private final String empId;
    private final String firstName;
    private final String role;
    private final Image profileImage;

    /**
     * The employee id is kept as text, not a number.
     */
    public User(String empId, String firstName, String role, Image profileImage) {
        this.empId = empId;
        this.firstName = firstName;
        this.role = role;
        this.profileImage = profileImage;
    }

    public String getEmpId() {
        return empId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getRole() {
        return role;
    }

    public Image getProfileImage() {
        return profileImage;
    }
}
