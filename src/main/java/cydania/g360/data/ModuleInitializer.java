package cydania.g360.data;

/**
 * Settings of one dashboard module: its label, whether it is switched on and whether its button is
 * hidden although the module is on.
 */
public class ModuleInitializer {
    private String name;
    private boolean active;
    private boolean hide;

    public ModuleInitializer(String name, boolean active, boolean hide) {
        this.name = name;
        this.active = active;
        this.hide = hide;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean shouldHide() {
        return hide;
    }
}
