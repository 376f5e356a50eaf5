package cydania.g360.data;

import java.util.UUID;

/**
 * The account (mandator) the logged in resource belongs to, read from the Mosys table Mandator.
 */
public class Mandator extends AbstractMomentEntity<UUID> {
    private String name;
    private String description = "";

    public Mandator() {
        super(UUID.class);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
