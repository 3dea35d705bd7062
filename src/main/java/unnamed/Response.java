package unnamed;

import java.util.Vector;

import javax.swing.SwingUtilities;

import com.talvitec.model.core.TalvitecDocument;

/**
 * Loads a document into the engine. The document's checkers run first; their problems are
 * reported as a ServerException and nothing is sent. onResult gets OK once the engine has
 * accepted the model and ERROR on every failure, which also goes to the connection listeners.
 */
public abstract class Response extends ConnectionCommand {
    private TalvitecDocument document;
    private Holder modelHolder;

    public Response(TalvitecDocument document) {
        this.document = document;
    }

    protected abstract void onResult(Status status);

    protected void execute(EngineConnection engine) throws Exception {
        try {
            Vector problems = document.check();
            // Any problem stops the load before anything is sent.
            if (problems.size() > 0) {
                StringBuffer message = new StringBuffer();
                for (int i = 0; i < problems.size(); i++) {
                    // The problems are joined one per line.
                    if (i > 0) message.append('\n');
                    message.append(problems.elementAt(i));
                }
                throw new ServerException(message.toString());
            }
            String xml = document.saveXML(null);
            // The header gives the XML length in chars so the end of the model can be found. For
            // example, "model 1200\n" is followed by 1200 chars.
            request = "model " + xml.length() + "\n" + xml;
            // The holder is read when the command runs, not when it is built.
            modelHolder = engine.modelHolder;
            super.execute(engine);
        } catch (Exception e) {
            // ERROR is reported before the rethrow, so onResult hears of every failure. OK comes
            // only when nothing was thrown.
            onResult(Status.ERROR);
            throw e;
        }
        onResult(Status.OK);
    }

    /** Builds the SystemModel from an OK reply and hands it to modelHolder on the Swing thread. */
    protected void onReply(String reply) throws Exception {
        // If super.onReply throws, no SystemModel is built.
        super.onReply(reply);
        final SystemModel model = new SystemModel(document, reply);
        if (modelHolder != null) {
            // The holder's observers, such as SimulatorPanel, change Swing components, so setValue
            // runs on the Swing thread.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        modelHolder.setValue(model);
                    }
                });
        }
    }
}
