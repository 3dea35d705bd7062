package unnamed;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Checks queries one by one on the engine and hands each reply to the listener on the Swing
 * thread. A null result (no model, lost connection or time limit) ends the task.
 */
public class QueryTask extends Thread {
    private Queryable model;
    private EngineConnection engine;
    private Vector queries;
    private int timeLimit;
    private QueryListener listener;
    /**
     * volatile because cancel sets it on the Swing thread while run reads it on this thread.
     */
    private volatile boolean cancelled = false;

    /** timeLimit is in seconds per query. */
    public QueryTask(Queryable model, EngineConnection engine, Vector queries,
        int timeLimit, QueryListener listener) {
        this.model = model;
        this.engine = engine;
        this.queries = queries;
        this.timeLimit = timeLimit;
        this.listener = listener;
    }

    public void run() {
        for (int i = 0; i < queries.size() && !cancelled; i++) {
            // A one-element array lets the anonymous command store the reply. It is also the lock
            // for wait and notify.
            final String[] reply = new String[1];
            // With no model nothing is sent and the result is null, so the task stops after
            // delivering that null.
            if (model != null) {
                // The protocol is line based, so a query written on several lines is sent on one.
                String formula = ((String)queries.elementAt(i)).replace('\n', ' ');
                engine.send(new ConnectionCommand("query " + formula) {
                    protected void onReply(String r) {
                        synchronized (reply) {
                            reply[0] = r;
                            reply.notify();
                        }
                    }
                });
                // With timeLimit 30 the deadline is 30000 ms ahead. The 1000L keeps the product in
                // long.
                long end = System.currentTimeMillis() + timeLimit * 1000L;
                synchronized (reply) {
                    // The connection is polled, as a lost engine never replies.
                    while (reply[0] == null && !cancelled && engine.isConnected()
                          && System.currentTimeMillis() < end) {
                        try {
                            // Waits at most 100 ms at a time, so a cancel, a lost connection or
                            // the deadline is seen within that.
                            reply.wait(100);
                        } catch (InterruptedException e) { }
                    }
                }
            }
            // null here means no model, a cancel, a lost connection or the time limit.
            final String result = reply[0];
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    // cancel() runs on the Swing thread too, so nothing is delivered after it.
                    if (!cancelled)
                        listener.setQueryResult(result);
                }
            });
            // The first null result is delivered, then the task ends.
            if (result == null)
                return;
        }
    }

    /**
     * Stops the task; no result is delivered after this call. The engine connection is killed, so
     * a query still running ends at once and the caller's stop does not wait for its reply.
     */
    public void cancel() {
        cancelled = true;
        engine.kill();
    }
}
