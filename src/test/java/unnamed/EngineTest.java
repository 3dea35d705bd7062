/*
 * Tests the link between the window and the verification engine. start wires the engine to the
 * model holder, and run fires an action on the Swing thread, waits for the engine's queue to drain
 * and flushes the Swing queue. The cases cover the native engine, server mode against a local
 * process, an engine path that does not exist, a server that sends an unreadable reply, and a
 * queue that is cleared while a command runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.Test;

import com.talvitec.model.core.TalvitecDocument;

public class EngineTest {
    private TalvitecFrame frame;
    private EngineConnection engine;

    private void start() throws Exception {
        frame = TestSupport.frame();
        engine = (EngineConnection)TestSupport.field(frame, "engine");
        // as the simulator does
        engine.modelHolder = (Holder)TestSupport.field(frame, "modelHolder");
    }

    /** Runs a frame action on the Swing thread, lets the engine finish and flushes the Swing queue. */
    private void run(String name) throws Exception {
        final Action action = (Action)((Map)TestSupport.field(frame, "actionMap")).get(name);
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    action.actionPerformed(null);
                }
            });
        settle();
    }

    private void settle() throws Exception {
        engine.waitForCompletion();
        // Several empty runs are queued because events posted by the engine's results can queue
        // further events.
        for (int i = 0; i < 3; i++) TestSupport.onEdt(new Runnable() { public void run() {} });
    }

    private void setSystem(String text) throws Exception {
        TalvitecDocument document = (TalvitecDocument)((Holder)TestSupport.field(frame, "documentHolder")).value;
        // Changes the system element directly, without going through the editor.
        document.getElementsByTagName("system").item(0).setTextContent(text);
    }

    private SystemModel model() throws Exception {
        return (SystemModel)((Holder)TestSupport.field(frame, "modelHolder")).value;
    }

    private boolean status(String line) throws Exception {
        return ((QueryPanel)TestSupport.field(frame, "verifier")).statusModel.contains(line);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed so the server process
        // can bind it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    private void serverMode(int port) {
        engine.connectionMode = EngineConnection.MODE_SERVER;
        engine.serverHost = "localhost";
        engine.serverPort = port;
    }

    /** Check Syntax, Load From Editor and the tab switch prompt, on the native engine. */
    @Test
    public void checkSyntaxLoadFromEditorAndTabSync() throws Exception {
        start();
        run("checkSyntaxAction");
        assertEquals(0, TestSupport.messages.size());

        // An unknown template is reported as a message, while the engine connection stays up.
        setSystem("system R;");
        run("checkSyntaxAction");
        assertEquals("[Unknown template R.]", TestSupport.messages.toString());
        assertTrue(engine.isConnected());

        setSystem("system P;");
        run("loadFromEditorAction");
        // Loading fills the model with instance names, templates and the initial location id of
        // each instance.
        assertEquals("P", model().instances[0]);
        assertEquals("P", model().templates[0].getName());
        assertEquals("id0", model().initial[0]);
        assertTrue(status("Established direct connection to local server."));

        // With answer true, the prompt shown on leaving the editor tab with edited text is
        // accepted, and the model is reloaded with P1; the message count stays at 1, so the prompt
        // adds no message.
        TestSupport.answer = true;
        final JTabbedPane tabs = (JTabbedPane)TestSupport.field(frame, "tabs");
        final SystemEditor editor = (SystemEditor)TestSupport.field(frame, "systemEditor");
        final JTextArea text = (JTextArea)TestSupport.field(editor, "text");
        final JList parts = (JList)TestSupport.field(editor, "list");
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    parts.setSelectedIndex(2); // the System part, edited as text
                    text.setText("P1 := P(1);\nsystem P1;");
                    tabs.setSelectedIndex(2);
                }
            });
        settle();
        assertEquals("P1", model().instances[0]);
        assertEquals(1, TestSupport.messages.size());
        engine.dispose();
        frame.dispose();
    }

    /** Server mode against the stand-in serving TCP, and a missing native engine. */
    @Test
    public void serverModeAndMissingEngine() throws Exception {
        int port = freePort();
        Process server = new ProcessBuilder(new String[] { "stubs/bin-Linux/server", "--port", "" + port }).start();
        try {
            // Tries to connect up to 100 times at 100 ms until the server process is accepting.
            for (int i = 0; i < 100; i++) {
                try {
                    new Socket("localhost", port).close();
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            start();
            serverMode(port);
            run("loadFromEditorAction");
            assertTrue(status("Established connection to server at localhost on port " + port + "."));
            assertEquals("P", model().instances[0]);
        } finally {
            server.destroy();
        }

        // The connection is killed first so the next action starts a native process from the path
        // that does not exist.
        engine.kill();
        engine.connectionMode = EngineConnection.MODE_NATIVE;
        engine.enginePath = "/nonexistent";
        run("checkSyntaxAction");
        assertEquals(1, TestSupport.messages.size());
        assertTrue(((String)TestSupport.messages.get(0)).startsWith("The simulation server reported an internal error."));
        engine.dispose();
        frame.dispose();
    }

    /** An unreadable reply kills the connection; ClearQueueCommand drops what waits behind it. */
    @Test
    public void protocolErrorAndClearQueue() throws Exception {
        // Accepts one client, reads one line, replies "HELLO" and then blocks reading, so the
        // reply is not understood while the connection stays open.
        final ServerSocket garbage = new ServerSocket(0);
        new Thread() {
                public void run() {
                    try {
                        Socket s = garbage.accept();
                        new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        new PrintWriter(s.getOutputStream(), true).println("HELLO");
                        s.getInputStream().read();
                    } catch (Exception e) {}
                }
            }.start();
        start();
        serverMode(garbage.getLocalPort());
        run("loadFromEditorAction");
        assertFalse(engine.isConnected());
        assertEquals("[A protocol error occurred. The server\nconnection has been killed.]", TestSupport.messages.toString());
        garbage.close();

        // An array so the anonymous command can write to it.
        final boolean[] ran = new boolean[1];
        // The first command sleeps so the next two wait in the queue; ClearQueueCommand then drops
        // the third, and ran stays false.
        engine.send(new ConnectionCommand() {
                protected void execute(EngineConnection engine) throws Exception {
                    Thread.sleep(300);
                }
            });
        engine.send(new ClearQueueCommand());
        engine.send(new ConnectionCommand() {
                protected void execute(EngineConnection engine) {
                    ran[0] = true;
                }
            });
        engine.waitForCompletion();
        assertFalse(ran[0]);
        engine.dispose();
        frame.dispose();
    }
}
