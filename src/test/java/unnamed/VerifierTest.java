package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class VerifierTest {
    /** Opens a system of two instances P and Q that synchronise on go: P a->b with go!, Q c->d with go?. */
    static Holder open(final TalvitecFrame frame) throws Exception {
        final File f = File.createTempFile("sync", ".xml");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE network PUBLIC \"-//Talvitec Team//DTD Flat System 1.0//EN\" \"talvitec.dtd\">\n"
                + "<network><declaration>chan go;</declaration>" + template("P", "a", "b", "go!") + template("Q", "c", "d", "go?")
                + "<system>system P, Q;</system></network>");
        w.close();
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
        for (int i = 0; i < 100 && model.value == null; i++) Thread.sleep(100);
        return model;
    }

    private static String template(String name, String from, String to, String sync) {
        return "<template><name>" + name + "</name><location id=\"id0\" x=\"50\" y=\"50\"><name>" + from + "</name></location>"
            + "<location id=\"id1\" x=\"150\" y=\"50\"><name>" + to + "</name></location><init ref=\"id0\"/>"
            + "<transition><source ref=\"id0\"/><target ref=\"id1\"/><sync>" + sync + "</sync></transition></template>";
    }

    @Test
    public void queryListIsEditedThroughTheButtons() throws Exception {
        final TalvitecFrame frame = TestSupport.frame();
        final QueryPanel verifier = (QueryPanel)TestSupport.field(frame, "verifier");
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    verifier.insertButton.doClick();
                    assertEquals(2, verifier.queryModel.size());
                    QueryItem item = (QueryItem)verifier.queryList.getSelectedValue();
                    verifier.queryArea.setText("E<> P.a\nor P.b");
                    assertEquals("E<> P.a or P.b", item.getOverviewText());
                    item.status = 1;
                    verifier.commentArea.setText("edited");
                    assertEquals(4, item.status);
                    verifier.commentsButton.doClick();
                    assertEquals("Queries", verifier.commentsButton.getText());
                    verifier.removeButton.doClick();
                    assertEquals(1, verifier.queryModel.size());
                    frame.setModelCheckEnabled(false);
                    assertFalse(verifier.checkButton.isEnabled());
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
                        verifier.fileChooser.setFileName(f.getPath());
                        verifier.saveQueries();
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
        frame.dispose();
    }

    @Test
    public void nullResultLeavesQueryUncheckedAndCancelledTaskDeliversNothing() throws Exception {
        // No system was loaded into the engine, so the task answers null.
        final TalvitecFrame frame = TestSupport.frame();
        final QueryPanel verifier = (QueryPanel)TestSupport.field(frame, "verifier");
        final QueryItem item = (QueryItem)verifier.queryModel.elementAt(0);
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    item.setQueryText("E<> P.a");
                }
            });
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    verifier.checkButton.doClick();
                }
            });
        for (int i = 0; i < 100 && TestSupport.messages.isEmpty(); i++) Thread.sleep(100);
        for (int i = 0; i < 100 && !verifier.checkButton.isEnabled(); i++) Thread.sleep(100);
        assertEquals("Operation failed. Memory and/or time limit was exceeded.", TestSupport.messages.elementAt(0));
        assertTrue(verifier.checkButton.isEnabled());
        assertEquals(4, item.status);

        final Vector results = new Vector();
        final Vector queries = new Vector();
        queries.addElement("E<> P.a");
        TestSupport.onEdt(new Runnable() {
                public void run() {
                    QueryTask task = new QueryTask(null, null, queries, 1, new QueryListener() {
                            public void setQueryResult(Object result) {
                                results.addElement("called");
                            }
                        });
                    task.start();
                    try {
                        task.join();
                    } catch (InterruptedException e) { }
                    task.cancel();
                }
            });
        TestSupport.onEdt(new Runnable() {
                public void run() { }
            });
        assertEquals(0, results.size());
        frame.dispose();
    }
}
