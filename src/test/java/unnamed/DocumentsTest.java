/*
 * Drives the main window's file actions through its private action map and answers the modal
 * dialogs they open from the test thread. Each test starts an action with act, which returns at
 * once, and then calls answer, which waits for the dialog and presses it. Results are checked in
 * files in a temporary folder and in the messages recorded by TestSupport. One test parses a
 * document and runs three checkers on it directly.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talvitec.model.core.TalvitecDocument;

public class DocumentsTest {
    /**
     * Must match, character for character, what the save writes for this system, because the saved
     * c.xta is compared with it; any change to separators, spacing or label order must show up
     * here too.
     */
    static final String XTA = "clock x;\nchan go;\nprocess P(int i) {\nclock y;\nstate a {x <= 5},\n    b,\n    c;\n"
        + "urgent b;\ncommitted c;\ninit a;\ntrans a -> b { guard x > 2; sync go!; assign x := 0; },\n    b -> c { };\n}\n"
        + "process Q() {\nstate s;\ninit s;\ntrans s -> s { sync go?; };\n}\nP1 := P(1);\nsystem P1, Q;\n";
    /**
     * Layout lines for the two processes; once a.xta is opened with a.ugi beside it, saving as
     * c.xta also writes c.ugi with this same text, so the layout file is paired with the system
     * file by base name.
     */
    static final String UGI = "process P\nlocation a 10 20\nlocation b 200 20\nlocation c 200 300\nnail 1 50 60\n"
        + "process Q\nlocation s 30 40\nnail 0 70 80\nnail 0 90 80\n";

    /**
     * A new folder is made for each test and deleted after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    TalvitecFrame frame;

    /**
     * Returns the File so it can be passed straight to answer as a file chooser step.
     */
    File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        return file;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "ISO-8859-1");
    }

    /**
     * Reads the holder on every call, so it sees the document that New or Open put in place.
     */
    TalvitecDocument document() throws Exception {
        return (TalvitecDocument)((Holder)TestSupport.field(frame, "documentHolder")).value;
    }

    /** Starts a frame action on the Swing thread; it may open a modal dialog. */
    void act(String name) throws Exception {
        // invokeLater is used instead of waiting because the action may block in a modal dialog,
        // which answer must close from this thread.
        final Action action = (Action)((Map)TestSupport.field(frame, "actionMap")).get(name);
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    action.actionPerformed(null);
                }
            });
    }

    /** Waits for a modal dialog, then for each step approves a File in it or clicks a button by text. */
    void answer(final Object[] steps) throws Exception {
        JDialog shown = null;
        // Polls up to 200 times at 20 ms, about four seconds; with no steps it does not wait at
        // all and only flushes the Swing queue.
        for (int i = 0; i < 200 && shown == null && steps.length > 0; i++) {
            Window[] windows = Window.getWindows();
            // When several dialogs are showing, the last one found in the window list is used.
            for (int w = 0; w < windows.length; w++) if (windows[w] instanceof JDialog && windows[w].isShowing()) shown = (JDialog)windows[w];
            Thread.sleep(20);
        }
        final JDialog dialog = shown;
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    for (int i = 0; i < steps.length; i++) press(dialog, steps[i]);
                }
            });
        // The empty run returns only after events queued behind the presses have run, so the work
        // the action does once its dialog closes is finished before the test asserts.
        TestSupport.onEdt(new Runnable() {
                public void run() {
                }
            });
    }

    /**
     * Searches the container tree depth first; a JFileChooser takes the step as a File, and its
     * own buttons are not searched. Every button whose text equals the step is clicked.
     */
    static void press(Container container, Object step) {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JFileChooser) {
                ((JFileChooser)children[i]).setSelectedFile((File)step);
                ((JFileChooser)children[i]).approveSelection();
            } else if (children[i] instanceof AbstractButton && step.equals(((AbstractButton)children[i]).getText())) {
                ((AbstractButton)children[i]).doClick();
            } else if (children[i] instanceof Container) press((Container)children[i], step);
        }
    }

    @Test
    public void openSaveAndReopenKeepTheSystem() throws Exception {
        frame = TestSupport.frame();
        write("a.ugi", UGI);
        act("openProjectAction");
        // a.ugi is written first so that it is already there when a.xta is opened.
        answer(new Object[] { write("a.xta", XTA) });
        act("saveSystemAsAction");
        // A name without an extension is saved as b.xml, which then shows as the start of the
        // window title.
        answer(new Object[] { new File(tmp.getRoot(), "b") });
        assertTrue(frame.getTitle().startsWith(new File(tmp.getRoot(), "b.xml").getPath()));
        act("openSystemAction");
        answer(new Object[] { new File(tmp.getRoot(), "b.xml") });
        // Reopening the XML form raises no message.
        assertEquals(0, TestSupport.messages.size());
        act("saveSystemAsAction");
        answer(new Object[] { new File(tmp.getRoot(), "c.xta") });
        assertEquals(XTA, read("c.xta"));
        assertEquals(UGI, read("c.ugi"));
        // With the choice answer false, the overwrite question is declined, so "old" is left in
        // place.
        write("c.xta", "old");
        TestSupport.answer = false;
        act("saveSystemAsAction");
        answer(new Object[] { new File(tmp.getRoot(), "c.xta") });
        assertEquals("old", read("c.xta"));
        // Save writes to the current file without a file dialog, which is why answer gets no
        // steps.
        act("saveSystemAction");
        answer(new Object[0]);
        assertEquals(XTA, read("c.xta"));
        act("openProjectAction");
        // A .ta file opens, but saving back to it fails with the extension error and leaves the
        // file unchanged.
        answer(new Object[] { write("keep.ta", XTA) });
        act("saveSystemAction");
        answer(new Object[0]);
        assertEquals(XTA, read("keep.ta"));
        assertTrue(((String)TestSupport.messages.lastElement()).startsWith("Error while saving system: The file extension"));
        frame.dispose();
    }

    @Test
    public void badFilesGiveAnError() throws Exception {
        frame = TestSupport.frame();
        act("openSystemAction");
        answer(new Object[] { write("e.xta", "clock x;\nprocess P() {\nstate a b;\n}\nsystem P;\n") });
        assertEquals("Error while opening system: line 3: ';' expected", TestSupport.messages.lastElement());
        act("openSystemAction");
        // An unknown extension is rejected before the empty content is read.
        answer(new Object[] { write("e.txt", "") });
        assertTrue(((String)TestSupport.messages.lastElement()).startsWith("Error while opening system: The file extension"));
        frame.dispose();
    }

    @Test
    public void newSystemAsksAboutUnsavedChanges() throws Exception {
        frame = TestSupport.frame();
        TalvitecDocument edited = document();
        // Renaming the first name element makes the document count as changed, so New asks whether
        // to save it.
        edited.getElementsByTagName("name").item(0).setTextContent("R");
        act("newSystemAction");
        answer(new Object[] { "Don't save" });
        assertNotSame(edited, document());
        assertEquals("P", ((Template)document().getElementsByTagName("template").item(0)).getName());
        frame.dispose();
    }

    @Test
    public void exitCancelKeepsTheWindow() throws Exception {
        frame = TestSupport.frame();
        document().getElementsByTagName("name").item(0).setTextContent("R");
        act("exitAction");
        // Cancel on the unsaved-changes question stops the exit.
        answer(new Object[] { "Cancel" });
        assertTrue(frame.isDisplayable());
        frame.dispose();
    }

    @Test
    public void importAddsChosenTemplatesBeforeTheSystem() throws Exception {
        frame = TestSupport.frame();
        act("importTemplateAction");
        // Import opens two dialogs in turn: the file chooser, and then a choice of templates,
        // where the Q button and then OK are pressed.
        answer(new Object[] { write("i.ta", XTA) });
        answer(new Object[] { "Q", "OK" });
        TemplateRootElement root = (TemplateRootElement)document().getDocumentElement();
        // The imported template lands just before the last child, which is the system element.
        assertEquals("Q", ((Template)root.getLastChild().getPreviousSibling()).getName());
        assertEquals(2, document().getElementsByTagName("template").getLength());
        frame.dispose();
    }

    @Test
    public void checkersFindTheirFaults() throws Exception {
        // One document that holds several faults at once; each checker must report exactly its
        // count in found, and the problem list is the failure message.
        TalvitecDocument document = new TextDocumentParser(new StringReader(
            "// not checked; here\nclock x;\nfoo bar baz;\nprocess P() {\nstate a;\ntrans a -> a { };\n}\n"
            + "process P() {\nint;\nstate a;\ninit a;\n}\nsystem P;\n")).parse();
        DocumentChecker[] checkers = { new DocumentChecker(), new ConsistencyChecker(), new DeclarationChecker() };
        int[] found = { 1, 1, 2 };
        for (int i = 0; i < checkers.length; i++) {
            Vector problems = new Vector();
            checkers[i].check(document, problems);
            assertEquals(problems.toString(), found[i], problems.size());
        }
    }
}
