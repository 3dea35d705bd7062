package unnamed;

/**
 * Receives the result of each query of a QueryTask; null means no answer.
 */
public interface QueryListener {
    /**
     * QueryTask calls this on the Swing thread, once per query, in order.
     */
    void setQueryResult(Object result);
}
