/*
 * Wraps one SuppliersT row in JavaFX properties for the suppliers table, so a column can bind to a
 * field and follow later changes. The getters read the current value of each property, and the id
 * is the key that TransactionsT.Buyer_Supplier refers to.
 */
package calriria.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One SuppliersT row, with the properties the suppliers table binds to.
 */
public class Supplier {

    private final IntegerProperty id;
    private final StringProperty name;
    private final StringProperty telephone;
    private final StringProperty email;
    private final StringProperty address;
    private final StringProperty notes;

    /**
     * Each value is wrapped in its own property once, so the property objects handed out stay the
     * same for the life of the supplier.
     */
    public Supplier(int id, String name, String telephone, String email, String address, String notes) {
        this.id = new SimpleIntegerProperty(id);
        this.name = new SimpleStringProperty(name);
        this.telephone = new SimpleStringProperty(telephone);
        this.email = new SimpleStringProperty(email);
        this.address = new SimpleStringProperty(address);
        this.notes = new SimpleStringProperty(notes);
    }

    /**
     * The property accessors return the live properties for binding; setting one changes what the
     * matching getter returns.
     */
    public IntegerProperty idProperty() {
        return id;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty telephoneProperty() {
        return telephone;
    }

    public StringProperty emailProperty() {
        return email;
    }

    public StringProperty addressProperty() {
        return address;
    }

    public StringProperty notesProperty() {
        return notes;
    }

    public int getId() {
        return id.get();
    }

    public String getName() {
        return name.get();
    }

    public String getTelephone() {
        return telephone.get();
    }

    public String getEmail() {
        return email.get();
    }

    public String getAddress() {
        return address.get();
    }

    public String getNotes() {
        return notes.get();
    }
}
