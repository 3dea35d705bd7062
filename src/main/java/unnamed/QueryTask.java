package unnamed;

import java.util.Vector;

/** STUB: filled by the verifier issue. */
public class QueryTask extends Thread {
    public QueryTask(Queryable model, EngineConnection engine, Vector queries, int timeLimit, QueryListener listener) {
    }

    public void cancel() {
    }
}
