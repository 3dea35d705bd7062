package unnamed;

/**
 * Marks a part of the window that edits the system or its queries.
 */
public interface Editable {
}
