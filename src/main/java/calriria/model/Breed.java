/*
 * Wraps one BreedsT row in JavaFX properties, so a table column can bind to a field and see later
 * changes. The plain getters read the properties' current values.
 */
package calriria.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One BreedsT row, with the properties the breeds table binds to.
 */
public class Breed {

    private final IntegerProperty id;
    private final StringProperty name;
    private final StringProperty description;
    private final StringProperty origin;

    /**
     * Each value is wrapped in its own property once, so the property objects handed out stay the
     * same for the life of the breed.
     */
    public Breed(int id, String name, String description, String origin) {
        this.id = new SimpleIntegerProperty(id);
        this.name = new SimpleStringProperty(name);
        this.description = new SimpleStringProperty(description);
        this.origin = new SimpleStringProperty(origin);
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

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty originProperty() {
        return origin;
    }

    public int getId() {
        return id.get();
    }

    public String getName() {
        return name.get();
    }

    public String getDescription() {
        return description.get();
    }

    public String getOrigin() {
        return origin.get();
    }
}
