package unnamed;

import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.SwingUtilities;

import com.talvitec.gui.ChoiceDialog;
import com.talvitec.gui.Main;
import com.talvitec.gui.MessageDialog;

/**
 * Builds the main window as Main.start does, on the engine stand-in in stubs/bin-Linux, with
 * dialogs that record their messages instead of waiting for a user.
 */
public class TestSupport {
    /** Messages shown by Main.infoError, Main.warning and Main.internalError. */
    public static final Vector messages = new Vector();
    /** The answer Main.choiceError gives. */
    public static boolean answer = true;

    public static TalvitecFrame frame() throws Exception {
        // The bundle must be set before TalvitecFrame is built.
        Field bundle = Main.class.getDeclaredField("bundle");
        bundle.setAccessible(true);
        bundle.set(null, ResourceBundle.getBundle("com.talvitec.resource.talvitec"));
        // The trailing slash matters because engineName is appended to this path.
        Main.enginePath = System.getProperty("user.dir") + "/stubs/bin-Linux/";
        Main.engineName = "server";
        Main.currentDir = System.getProperty("user.dir");
        // Reset for each frame, so messages and answers do not carry over between tests.
        messages.clear();
        answer = true;
        final TalvitecFrame[] frame = new TalvitecFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame[0] = new TalvitecFrame();
                    // Replaced on the Swing thread once the frame exists, since the dialogs take
                    // it as owner.
                    Main.warning = Main.infoError = Main.internalError = new MessageDialog(frame[0], "Error") {
                            public void show(String message) {
                                messages.addElement(message);
                            }
                        };
                    Main.choiceError = new ChoiceDialog(frame[0], "Please Choose") {
                            public boolean ask(String question) {
                                return answer;
                            }
                        };
                    // Runs after the dialogs are replaced, so any message it shows is recorded,
                    // not shown.
                    frame[0].newSystem();
                }
            });
        return frame[0];
    }

    /** Runs r on the Swing thread and waits for it. */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Reads a private field of an object (the frame keeps its parts private). */
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
