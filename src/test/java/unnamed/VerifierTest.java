/*
 * Drives the query panel of a TalvitecFrame from JUnit, running Swing actions on the event thread
 * through TestSupport.onEdt and reading private fields by name through TestSupport.field. open()
 * writes a system to a temporary .xta file, has the frame open it, and polls the frame's
 * modelHolder until it holds a value, so tests that check queries call it first. Actions that
 * block the Swing thread in a dialog, such as Check or Save Queries As, are posted with
 * invokeLater, and the test thread then polls with short sleeps or answers the dialog through
 * DocumentsTest. Each test builds its own frame and disposes of it at its end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JDialog;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class VerifierTest {
    /** Opens a system of two instances that synchronise on go: P a -> b with go!, Q c -> d with go?. */
    static void open(final TalvitecFrame frame) throws Exception {
        // go! and go? can only be taken together, so from the initial P.a, Q.c the one step
        // reaches P.b, Q.d; the checks below rely on that for E<> Q.d and A[] P.a.
        open(frame, "chan go;\nprocess P() {\nstate a, b;\ninit a;\ntrans a -> b { sync go!; };\n}\n"
             + "process Q() {\nstate c, d;\ninit c;\ntrans c -> d { sync go?; };\n}\nsystem P, Q;\n");
    }

    static void open(final TalvitecFrame frame, String xta) throws Exception {
        // Each call gets a fresh file, removed when the JVM exits, so tests share no system files.
        final File f = File.createTempFile("sync", ".xta");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(xta);
        w.close();
        // openSystem throws checked exceptions that Runnable.run cannot declare, so they are
        // rethrown unchecked.
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    try {
                        frame.openSystem(f.toURI().toURL());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        Holder model = (Holder)TestSupport.field(frame, "modelHolder");
        // Polls at most 100 times at 100 ms, about 10 seconds; if the model never arrives the
        // method returns anyway and leaves the failure to the assertions that follow.
        for (int i = 0; i < 100 && model.value == null; i++) Thread.sleep(100);
        TestSupport.messages.clear(); // the warning that the .xta has no .ugi layout
    }

    /** Lets the Swing thread run what was queued before. */
    static final Runnable FLUSH = new Runnable() {
            public void run() { }
        };

    @Test
    public void queryListIsEditedThroughTheButtons() throws Exception {
        final TalvitecFrame frame = TestSupport.frame();
        final QueryPanel verifier = (QueryPanel)TestSupport.field(frame, "verifier");
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    // The frame starts with one query, so Insert is expected to give two.
                    verifier.insertButton.doClick();
                    assertEquals(2, verifier.queryModel.size());
                    QueryItem item = (QueryItem)verifier.queryList.getSelectedValue();
                    // The status is forced to 1 so the next assertion shows that editing the text
                    // puts it back to 4.
                    item.status = 1;
                    verifier.queryArea.setText("E<> P.a\nor P.b");
                    assertEquals(4, item.status);
                    // The overview text is expected to join the query's lines with a single space.
                    assertEquals("E<> P.a or P.b", item.getOverviewText());
                    verifier.commentsButton.doClick();
                    assertEquals("Queries", verifier.commentsButton.getText());
                    verifier.removeButton.doClick();
                    assertEquals(1, verifier.queryModel.size());
                    frame.setModelCheckEnabled(false);
                    assertFalse(verifier.checkButton.isEnabled());
                    // Model checking is turned back on right after the assertion, before the frame
                    // is disposed.
                    frame.setModelCheckEnabled(true);
                }
            });
        frame.dispose();
    }

    @Test
    public void queriesRoundTripThroughQFile() throws Exception {
        final TalvitecFrame frame = TestSupport.frame();
        final QueryPanel verifier = (QueryPanel)TestSupport.field(frame, "verifier");
        final File f = File.createTempFile("queries", ".q");
        f.deleteOnExit();
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    try {
                        ((QueryItem)verifier.queryModel.elementAt(0)).setCommentText("only a comment");
                        QueryItem item = verifier.queryModel.appendQuery();
                        item.setQueryText("E<> P.a\nor P.b");
                        item.setCommentText("two\nlines");
                        // saveQueries is expected to write the file named in the chooser, which
                        // makes f the current query file that the menu steps below rely on.
                        verifier.fileChooser.setFileName(f.getPath());
                        verifier.saveQueries();
                        // Clearing the model first means the two items asserted below can only
                        // come from the file.
                        verifier.queryModel.removeAllElements();
                        verifier.loadQueries(f.toURI().toURL());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    assertEquals(2, verifier.queryModel.size());
                    QueryItem a = (QueryItem)verifier.queryModel.elementAt(0);
                    QueryItem b = (QueryItem)verifier.queryModel.elementAt(1);
                    assertEquals("", a.getQueryText());
                    assertEquals("only a comment", a.getCommentText());
                    assertEquals("E<> P.a\nor P.b", b.getQueryText());
                    assertEquals("two\nlines", b.getCommentText());
                }
            });
        // A declined overwrite in Save Queries As keeps f as the file that Save writes.
        final File other = File.createTempFile("other", ".q");
        other.deleteOnExit();
        // The declining answer that TestSupport hands to the overwrite question.
        TestSupport.answer = false;
        // Posted with invokeLater because the chooser blocks the Swing thread; the test thread
        // then answers it with other, which already exists, so the overwrite question comes up.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    DocumentsTest.press(frame.getJMenuBar().getMenu(3).getPopupMenu(), "Save Queries As...");
                }
            });
        new DocumentsTest().answer(new Object[] { other });
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    DocumentsTest.press(frame.getJMenuBar().getMenu(3).getPopupMenu(), "Save Queries");
                }
            });
        // other was created empty, so a length of 0 shows that Save wrote f and not other.
        assertEquals(0, other.length());
        // A query file that cannot be read, or that fails to parse beside an opened system, leaves
        // no query to edit.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    DocumentsTest.press(frame.getJMenuBar().getMenu(3).getPopupMenu(), "Open Queries...");
                }
            });
        // Appending x names a file that does not exist, so the load cannot read it.
        new DocumentsTest().answer(new Object[] { new File(other.getPath() + "x") });
        assertEquals(0, verifier.queryModel.size());
        assertFalse(verifier.queryArea.isEnabled());
        FileWriter w = new FileWriter(other);
        // An unclosed block comment, so this query file cannot be parsed.
        w.write("/*\nno end\n");
        w.close();
        // The .xta gets the same base name as other, so opening it is expected to load other as
        // its queries.
        final File sys = new File(other.getPath().replace(".q", ".xta"));
        sys.deleteOnExit();
        w = new FileWriter(sys);
        w.write("process P() {\nstate a;\ninit a;\n}\nsystem P;\n");
        w.close();
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    // Insert first gives the panel a query, so a disabled area afterwards shows
                    // that the failed load removed it.
                    verifier.insertButton.doClick();
                    try {
                        frame.openSystem(sys.toURI().toURL());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    assertFalse(verifier.queryArea.isEnabled());
                }
            });
        frame.dispose();
    }

    @Test
    public void nullResultLeavesQueryUncheckedAndCancelEndsTheRunningCheck() throws Exception {
        // No system was loaded into the engine, so the task answers null.
        final TalvitecFrame frame = TestSupport.frame();
        final QueryPanel verifier = (QueryPanel)TestSupport.field(frame, "verifier");
        final QueryItem item = (QueryItem)verifier.queryModel.elementAt(0);
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    item.setQueryText("E<> P.a");
                }
            });
        // With no model loaded, the check is expected to end with a message rather than a status
        // change, and check() also stops waiting on a message.
        check(verifier, item);
        // check() can return on the message before the button is enabled again, so this waits for
        // the button too.
        for (int i = 0; i < 100 && !verifier.checkButton.isEnabled(); i++) Thread.sleep(100);
        assertEquals("Operation failed. Memory and/or time limit was exceeded.", TestSupport.messages.elementAt(0));
        assertTrue(verifier.checkButton.isEnabled());
        assertEquals(4, item.status);

        // Twelve instances of a three-location cycle: E<> deadlock searches all 3^12 states.
        StringBuffer xta = new StringBuffer("process P() {\nstate a, b, c;\ninit a;\ntrans a -> b { }, b -> c { }, c -> a { };\n}\n");
        // Three locations in each of 12 instances give 3^12 = 531441 states, and every state has a
        // move, so none is a deadlock and the search cannot stop early.
        for (int i = 1; i <= 12; i++) xta.append("P" + i + " := P();\n");
        xta.append("system P1");
        for (int i = 2; i <= 12; i++) xta.append(", P" + i);
        open(frame, xta.append(";\n").toString());
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    item.setQueryText("E<> deadlock");
                }
            });
        // Taken before Check is clicked, so the test holds the process that runs this search and
        // can read its exit code after Cancel.
        Process busy = (Process)TestSupport.field(TestSupport.field(frame, "engine"), "process");
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    verifier.checkButton.doClick();
                }
            });
        final JDialog[] progress = new JDialog[1];
        // The field stays null until the check has shown its dialog; this polls for about 10
        // seconds.
        for (int i = 0; i < 100 && progress[0] == null; i++) {
            Thread.sleep(100);
            progress[0] = (JDialog)TestSupport.field(frame, "progressDialog");
        }
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    DocumentsTest.press(progress[0], "Cancel");
                }
            });
        for (int i = 0; i < 100 && !verifier.checkButton.isEnabled(); i++) Thread.sleep(100);
        // Lets what the cancel queued on the Swing thread run before the assertions.
        TestSupport.onEdt(FLUSH);
        assertTrue(verifier.checkButton.isEnabled());
        // killed in the middle of its search, not told to quit after answering
        assertTrue(busy.waitFor() != 0);
        assertTrue(verifier.statusModel.contains("Operation cancelled!\n"));
        assertEquals(4, item.status);
        // A cancel is expected to be reported in the status list only, with no message.
        assertEquals(0, TestSupport.messages.size());
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    // P12.b is one step of P12 from the initial state, so this check is expected
                    // to succeed quickly once the engine answers again.
                    item.setQueryText("E<> P12.b");
                }
            });
        Holder model = (Holder)TestSupport.field(frame, "modelHolder");
        for (int i = 0; i < 100 && model.value == null; i++) Thread.sleep(100);
        check(verifier, item);
        assertEquals(1, item.status);
        frame.dispose();
    }

    /** Clicks Check as a user does (the run blocks the Swing thread in its dialog); waits for item's result or an error. */
    private static void check(final QueryPanel verifier, QueryItem item) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    verifier.checkButton.doClick();
                }
            });
        // The loop returns at once unless item's status is 4 and no message is pending when it
        // starts; otherwise it stops on the first change or after about 10 seconds.
        for (int i = 0; i < 100 && item.status == 4 && TestSupport.messages.isEmpty(); i++) Thread.sleep(100);
        // Lets updates queued by the result run on the Swing thread before the caller asserts.
        TestSupport.onEdt(FLUSH);
    }

    @Test
    public void checkButtonChecksTheSelectedQueries() throws Exception {
        TalvitecFrame frame = TestSupport.frame();
        final QueryPanel verifier = (QueryPanel)TestSupport.field(frame, "verifier");
        open(frame);
        final QueryItem a = (QueryItem)verifier.queryModel.elementAt(0);
        final QueryItem b = verifier.queryModel.appendQuery();
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    a.setQueryText("E<> P.b\nand Q.d");
                    b.setQueryText("A[] P.a");
                    // Selects both queries, so one click of Check is expected to run a and b.
                    verifier.queryList.setSelectionInterval(0, 1);
                }
            });
        // Waits on b, the second selected item.
        check(verifier, b);
        // E<> P.b and Q.d holds after the single go step, while A[] P.a fails at that same state,
        // giving b status 2.
        assertEquals(1, a.status);
        assertEquals(2, b.status);
        assertTrue(verifier.statusModel.contains("Property is satisfied."));
        frame.dispose();
    }

    @Test
    public void someTraceChecksOneQueryAndShowsItsTrace() throws Exception {
        final TalvitecFrame frame = TestSupport.frame();
        final QueryPanel verifier = (QueryPanel)TestSupport.field(frame, "verifier");
        open(frame);
        final QueryItem a = (QueryItem)verifier.queryModel.elementAt(0);
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    // The menu item is expected to switch the list to single selection, so only
                    // the selected query is checked and its trace shown.
                    frame.getJMenuBar().getMenu(4).getItem(1).doClick();
                    assertEquals(ListSelectionModel.SINGLE_SELECTION, verifier.queryList.getSelectionMode());
                    a.setQueryText("E<> Q.d");
                }
            });
        check(verifier, a);
        assertEquals(1, a.status);
        int n = verifier.statusModel.size();
        // One go step takes the initial P.a Q.c to P.b Q.d, so the trace is these two states after
        // the result line, in the order they are reached.
        assertEquals("Property is satisfied.", verifier.statusModel.elementAt(n - 3));
        assertEquals("P.a Q.c", verifier.statusModel.elementAt(n - 2));
        assertEquals("P.b Q.d", verifier.statusModel.elementAt(n - 1));
        frame.dispose();
    }
}
