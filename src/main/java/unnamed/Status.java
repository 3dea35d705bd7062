package unnamed;

/**
 * The outcome of a command sent to the engine.
 */
public final class Status {
    public static final Status OK = new Status("OK");
    /**
     * There are only these two instances, so a status compares with ==.
     */
    public static final Status ERROR = new Status("ERROR");

    private String name;

    private Status(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
