package unnamed;

/**
 * The model loaded in the engine.
 */
public interface Queryable {
}
