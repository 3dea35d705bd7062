package unnamed;

/**
 * The options the engine runs with.
 */
public class ModelOptions {
    /**
     * Diagnostic trace mode: NONE (no trace, several queries at a time) or SOME (one query at a
     * time, its trace shown).
     */
    public static final class Mode {
        /**
         * There are only these two instances, so modes compare with ==.
         */
        public static final Mode NONE = new Mode("none");
        public static final Mode SOME = new Mode("some");

        private String name;

        private Mode(String name) {
            this.name = name;
        }

        public boolean isSingle() {
            // Only SOME checks one query at a time.
            return this == SOME;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * New options start without a trace.
     */
    public Mode mode = Mode.NONE;
}
