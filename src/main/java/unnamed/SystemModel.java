package unnamed;

/** STUB: filled by the engine issue. */
public class SystemModel implements Queryable {
}
