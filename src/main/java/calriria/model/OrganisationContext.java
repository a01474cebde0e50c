/*
 * Keeps one program-wide copy of the organisation's details in a single eagerly built instance.
 * DashboardController.refreshOrganisationDetails writes every field from the database, and the
 * organisation form reads them from the same instance. Until that refresh has run, the id is 0 and
 * every other field is null. Nothing here synchronises access, so reads and writes are expected on
 * the JavaFX thread.
 */
package calriria.model;

/**
 * The one shared copy of the OrganisationT row, filled by the dashboard and read by the
 * organisation form.
 */
public class OrganisationContext {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * object.
     */
    private static final OrganisationContext INSTANCE = new OrganisationContext();

    private int orgId;
    private String orgName;
    private String address;
    private String contactNumber;
    private String email;
    private String website;
    /**
     * The logo array is kept and returned as given, so a caller that changes the array changes the
     * stored logo too.
     */
    private byte[] logo;
    private String foundedYear;
    private String slogan;

    /**
     * The private constructor keeps INSTANCE the only object of this type.
     */
    private OrganisationContext() {}

    public static OrganisationContext getInstance() {
        return INSTANCE;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    public String getFoundedYear() {
        return foundedYear;
    }

    public void setFoundedYear(String foundedYear) {
        this.foundedYear = foundedYear;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }
}
