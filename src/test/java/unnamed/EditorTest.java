/*
 * Exercises the system editor through the window's actions and its press, drag and release
 * handlers, reading private parts by reflection. setUp builds a fresh window with the default
 * system for each test, and tearDown disposes it. The default template has one location, so the
 * first location a test adds is location(1) with id "id1". The tests check the element tree and
 * document.version rather than pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.model.core.TalvitecDocument;

public class EditorTest {
    private TalvitecFrame frame;
    private SystemEditor editor;
    private TalvitecDocument document;
    private TemplateView view;

    @Before
    public void setUp() throws Exception {
        frame = TestSupport.frame();
        editor = (SystemEditor)TestSupport.field(frame, "systemEditor");
        document = (TalvitecDocument)((Holder)TestSupport.field(frame, "documentHolder")).value;
        view = (TemplateView)TestSupport.field(editor, "view");
    }

    @After
    public void tearDown() {
        frame.dispose();
    }

    /**
     * The source matters for the grid and snap actions, which read the selected state of the
     * JCheckBoxMenuItem passed in; a null source becomes the frame.
     */
    private void action(String key, Object source) throws Exception {
        ((Action)((Map)TestSupport.field(frame, "actionMap")).get(key)).actionPerformed(new ActionEvent(source == null ? frame : source, 0, key));
    }

    private Vector templates() {
        // Read from the document each time, so it reflects adds and deletes.
        return GraphicsElement.children(document.getDocumentElement(), "template");
    }

    private Element template() {
        return (Element)templates().firstElement();
    }

    private Vector children(Element e, String tag) {
        return GraphicsElement.children(e, tag);
    }

    private Element location(int i) {
        return (Element)children(template(), "location").elementAt(i);
    }

    /** Presses at a, drags to and releases at b, as the canvas' mouse handler does. */
    private void mouse(int ax, int ay, int bx, int by) {
        // The 1 is the button number passed to the editor's press handler.
        editor.press(new Point(ax, ay), 1);
        editor.drag(new Point(bx, by));
        editor.release(new Point(bx, by));
    }

    @Test
    public void templatesAreAddedAndDeleted() throws Exception {
        Holder system = (Holder)TestSupport.field(frame, "systemHolder");
        JList list = (JList)TestSupport.field(editor, "list");
        action("addTemplateAction", null);
        action("addTemplateAction", null);
        // Two adds on top of the default template make three, and the part list holds the two text
        // parts plus one entry per template, so it has 5 entries.
        assertEquals(3, templates().size());
        assertEquals(5, list.getModel().getSize());
        Template added = (Template)templates().lastElement();
        assertEquals("Template1", added.getName());
        // A new template gets the next TemplateN name, goes just before the system element, and
        // becomes both the selection and the canvas template.
        assertSame(added, system.value);
        assertSame(added, view.getTemplate());
        assertEquals("system", added.getNextSibling().getNodeName());
        // Deleting removes the selected template, which is the new one, and clears the selection
        // to null.
        action("deleteTemplateAction", null);
        assertEquals(2, templates().size());
        assertEquals(4, list.getModel().getSize());
        assertNull(system.value);
    }

    @Test
    public void editAddsMovesAndDeletes() throws Exception {
        action("locationToolAction", null);
        // A click at (203, 97) stores (200, 100), so snapping is on by default.
        mouse(203, 97, 203, 97);
        assertEquals("200", location(1).getAttribute("x"));
        assertEquals("100", location(1).getAttribute("y"));
        assertEquals("id1", location(1).getAttribute("id"));
        action("transitionToolAction", null);
        // Dragging from the default location to the empty point (300, 300) makes no transition,
        // because the release is not on a location.
        mouse(100, 100, 300, 300);
        assertEquals(0, children(template(), "transition").size());
        mouse(100, 100, 200, 100);
        Element transition = (Element)children(template(), "transition").firstElement();
        assertEquals("id1", GraphicsElement.child(transition, "target").getAttribute("ref"));
        action("nailToolAction", null);
        // (150, 101) lies on the transition drawn at y 100 between x 100 and 200, so the nail tool
        // adds a nail to it.
        mouse(150, 101, 150, 101);
        action("selectToolAction", null);
        // Dragging the nail to (152, 148) stores y 150, so moves snap as well.
        mouse(150, 100, 152, 148);
        Element nail = (Element)children(transition, "nail").firstElement();
        assertEquals("150", nail.getAttribute("y"));
        mouse(200, 100, 200, 100);
        // Deleting the location also removes the transition attached to it.
        editor.delete(view.selected);
        assertEquals(1, children(template(), "location").size());
        assertEquals(0, children(template(), "transition").size());
    }

    @Test
    public void textPartsAreCommittedOnlyWhenChanged() throws Exception {
        JList list = (JList)TestSupport.field(editor, "list");
        JTextArea text = (JTextArea)TestSupport.field(editor, "text");
        Element root = document.getDocumentElement();
        list.setSelectedIndex(0);
        text.setText("clock x;");
        int version = document.version;
        // A commit with changed text writes the declaration and raises document.version.
        editor.commitEdits();
        assertEquals("clock x;", GraphicsElement.text(root, "declaration"));
        assertTrue(document.version > version);
        version = document.version;
        // A commit with the same text, or a change of part, leaves the version unchanged.
        editor.commitEdits();
        list.setSelectedIndex(2);
        assertEquals(version, document.version);
        assertEquals("system P;", text.getText());
        // The System part holds two elements: the part switch splits the text into the
        // instantiation line and the system line.
        text.setText("P1 := P();\nsystem P1;");
        list.setSelectedIndex(1);
        assertEquals("P1 := P();\n", GraphicsElement.text(root, "instantiation"));
        assertEquals("system P1;", GraphicsElement.text(root, "system"));
        list.setSelectedIndex(2);
        text.setText("system P;");
        editor.commitEdits();
        // Committing system text without an instantiation line removes the instantiation element.
        assertNull(GraphicsElement.child(root, "instantiation"));
    }

    @Test
    public void zoomActionsScaleTheCanvas() throws Exception {
        action("zoomTo200Action", null);
        assertEquals(2f, view.getZoom(), 0.001);
        action("zoomInAction", null);
        assertTrue(view.getZoom() > 2f);
        action("zoomNormalAction", null);
        assertEquals(1f, view.getZoom(), 0.001);
        action("zoomOutAction", null);
        assertTrue(view.getZoom() < 1f);
        // The frame has to be realized and sized so the canvas has real bounds for zoom to fit; at
        // 800 by 600 the small default template zooms past 2.
        frame.addNotify();
        frame.setSize(800, 600);
        frame.validate();
        action("zoomToFitAction", null);
        assertTrue(view.getZoom() > 2f);
    }

    @Test
    public void gridSnapsAndRounds() throws Exception {
        // An unselected checkbox as the source turns the grid off, which shows as a grid of 0.
        action("gridOnAction", new JCheckBoxMenuItem("", false));
        assertEquals(0, view.grid);
        action("gridOnAction", new JCheckBoxMenuItem("", true));
        action("coarserAction", null);
        assertEquals(20, view.grid);
        action("tighterAction", null);
        // With snapping off, the click keeps x 204; snapify then moves the existing location onto
        // the grid at (200, 100).
        action("snapAction", new JCheckBoxMenuItem("", false));
        action("locationToolAction", null);
        mouse(204, 96, 204, 96);
        assertEquals("204", location(1).getAttribute("x"));
        action("snapifyAction", null);
        assertEquals("200", location(1).getAttribute("x"));
        assertEquals("100", location(1).getAttribute("y"));
    }

    @Test
    public void postScriptHoldsTheTemplate() throws Exception {
        location(0).appendChild(document.createElement("name")).setTextContent("start");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        editor.writePostScript(out);
        String ps = out.toString("ISO-8859-1");
        assertTrue(ps.startsWith("%!PS"));
        // The name is expected as a hex string in angle brackets, built from the bytes of "start".
        assertTrue(ps.contains("<" + new BigInteger(1, "start".getBytes()).toString(16) + ">"));
    }
}
