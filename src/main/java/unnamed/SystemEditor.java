/*
 * An editing panel for the document held in documentHolder. On the left, a list names the
 * declarations, each template (or only those given to setTemplates) and the system part; the right
 * side shows the selected part as a text area or as a template canvas. Text edits reach the DOM
 * when commitEdits runs, including each time another part is shown, while canvas tools, delete and
 * the properties dialog change the DOM at once. A DOMSubtreeModified listener rebuilds the list
 * and repaints after DOM changes, and the shown part's element is published through systemHolder.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.model.core.TalvitecDocument;

/**
 * The system editor: a list of the parts of the system (Declarations, the templates, System) and
 * the selected part as a text area or a template canvas. Every change goes into the DOM.
 */
public class SystemEditor extends JPanel {
    private static final String DECLARATIONS = "Declarations";
    private static final String SYSTEM = "System";
    /** Every tag in an order that agrees with each content model of the DTD. */
    private static final String ORDER = " name parameter declaration template location invariant urgent committed init transition source target guard sync assign nail instantiation system ";
    /**
     * These are the tool ids; tool holds one of them, and press branches on it.
     */
    private static final int SELECT = 0, LOCATION = 1, TRANSITION = 2, NAIL = 3;

    private Holder documentHolder;
    private Holder systemHolder;
    private Holder fileNameHolder;
    private TalvitecDocument document;
    private Vector parts = new Vector();
    /** The part shown: DECLARATIONS, SYSTEM, a template or null. */
    private Object part;
    /**
     * When null, every template is listed; otherwise only the templates this vector contains, in
     * document order.
     */
    private Vector shownTemplates;
    /**
     * This is true while refresh replaces the list data, so the selection listener does not call
     * show for the selection changes that this causes.
     */
    private boolean refreshing;
    private JList list = new JList();
    private JTextArea text = new JTextArea();
    /**
     * Holds the text last loaded into or committed from the text area; commitEdits writes only
     * when the area's text differs from it.
     */
    private String loadedText;
    private JScrollPane textPane = new JScrollPane(text);
    private JScrollPane viewPane;
    private JSplitPane split;
    private Vector actions = new Vector();
    private int tool = SELECT;
    /**
     * This is the grid spacing in model units, and snapping uses it even while the grid is hidden.
     */
    private int grid = 10;
    private boolean gridVisible = true;
    private boolean snap = true;
    /**
     * Holds the shape moved by a select-tool drag. It is null when the press hit nothing or a
     * transition, or was a double click.
     */
    private GraphicsElement dragged;
    /** Source location and mouse point of a transition being drawn. */
    private Element from;
    private Point to;

    /**
     * Over the template, the canvas draws the line of a transition being drawn, scaling model
     * coordinates by the zoom as the view does.
     */
    private TemplateView view = new TemplateView() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (from != null) {
                    float z = getZoom();
                    g.setColor(Color.black);
                    g.drawLine((int)(Integer.parseInt(from.getAttribute("x")) * z), (int)(Integer.parseInt(from.getAttribute("y")) * z), (int)(to.x * z), (int)(to.y * z));
                }
            }
        };

    private Observer documentObserver = new Observer() {
            public void update(Observable o, Object value) {
                // The DOM listener moves from the old document to the new one, so edits to a
                // replaced document no longer refresh this editor.
                if (document != null) document.removeEventListener("DOMSubtreeModified", domListener, false);
                document = (TalvitecDocument)value;
                document.addEventListener("DOMSubtreeModified", domListener, false);
                // part is cleared before refresh so nothing from the old document is reselected.
                // Index 1 is the first listed template, or the system part when no template is
                // listed.
                part = null;
                shownTemplates = null;
                refresh();
                list.setSelectedIndex(1);
            }
        };

    private EventListener domListener = new EventListener() {
            public void handleEvent(Event event) {
                // Every DOM change rebuilds the list, which changes nothing when the parts are
                // unchanged, and repaints the canvas.
                refresh();
                view.repaint();
            }
        };

    public SystemEditor(TalvitecFrame frame, Holder documentHolder, Holder systemHolder, Holder fileNameHolder) {
        super(new BorderLayout());
        this.documentHolder = documentHolder;
        this.systemHolder = systemHolder;
        this.fileNameHolder = fileNameHolder;
        documentHolder.addObserver(documentObserver);

        String[] keys = { "selectToolAction", "locationToolAction", "transitionToolAction", "nailToolAction" };
        for (int i = 0; i < keys.length; i++) {
            // t is a final copy of i, so each action sets its own tool id rather than the last
            // value of the loop.
            final int t = i;
            Action action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        tool = t;
                        putValue(SELECTED_KEY, Boolean.TRUE);
                    }
                };
            // Each action carries its key as its action command, and only the select tool starts
            // selected.
            action.putValue(Action.ACTION_COMMAND_KEY, keys[i]);
            action.putValue(Action.SELECTED_KEY, Boolean.valueOf(i == SELECT));
            actions.addElement(action);
        }

        list.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
                    // Templates are listed by their name, and the two fixed parts by their
                    // strings.
                    return super.getListCellRendererComponent(l, value instanceof Template ? ((Template)value).getName() : value, index, selected, focus);
                }
            });
        list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Adjusting events and the selections that refresh makes are ignored, so show
                    // runs once for each settled selection.
                    if (!refreshing && !e.getValueIsAdjusting()) show(list.getSelectedIndex());
                }
            });

        view.grid = grid;
        view.setFocusable(true);
        MouseInputAdapter mouse = new MouseInputAdapter() {
                public void mousePressed(MouseEvent e) {
                    // Focus moves to the canvas so that the Delete key handler below receives key
                    // presses.
                    view.requestFocusInWindow();
                    press(point(e), e.getClickCount());
                }

                public void mouseDragged(MouseEvent e) {
                    drag(point(e));
                }

                public void mouseReleased(MouseEvent e) {
                    release(point(e));
                }
            };
        view.addMouseListener(mouse);
        view.addMouseMotionListener(mouse);
        view.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    // Delete goes through delete, so a location takes its transitions and its init
                    // along with it.
                    if (e.getKeyCode() == KeyEvent.VK_DELETE && view.selected != null) delete(view.selected);
                }
            });
        viewPane = new JScrollPane(view);
        JScrollPane listPane = new JScrollPane(list);
        // The width of 150 sets the list's starting width; the height is left to the split pane.
        listPane.setPreferredSize(new Dimension(150, 0));
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPane, new JPanel());
        add(split, BorderLayout.CENTER);
    }

    public Collection getActions() {
        return actions;
    }

    /** Rebuilds the list of parts when the document's templates changed. */
    private void refresh() {
        Vector p = new Vector();
        p.addElement(DECLARATIONS);
        Vector templates = GraphicsElement.children(document.getDocumentElement(), "template");
        for (int i = 0; i < templates.size(); i++) {
            if (shownTemplates == null || shownTemplates.contains(templates.elementAt(i))) p.addElement(templates.elementAt(i));
        }
        p.addElement(SYSTEM);
        // The list is repainted even when the parts are unchanged, so a renamed template shows its
        // new name.
        list.repaint();
        // Vector.equals compares element by element, so the same parts in the same order keep the
        // list and its selection as they are.
        if (p.equals(parts)) return;
        parts = p;
        refreshing = true;
        list.setListData(p);
        // The previous part is reselected in the new list. If it is gone, index -1 clears the
        // selection, and show(-1) empties the right side.
        list.setSelectedIndex(p.indexOf(part));
        refreshing = false;
        if (!p.contains(part)) show(-1);
    }

    /** Shows the part at this index of the list (none for -1) and sets it as the system part. */
    private void show(int index) {
        // commitEdits runs before part changes, since it writes the text area back into the part
        // that was shown.
        commitEdits();
        part = index < 0 ? null : parts.elementAt(index);
        Element root = document.getDocumentElement();
        // For a template, the element is the template itself. For the other two parts, it is the
        // root's declaration or system child.
        Element element = part instanceof Element ? (Element)part : GraphicsElement.child(root, part == SYSTEM ? "system" : "declaration");
        view.setTemplate(part instanceof Element ? element : null);
        if (part instanceof Element) {
            split.setRightComponent(viewPane);
        } else if (part != null) {
            String s = GraphicsElement.text(root, "declaration");
            if (part == SYSTEM) {
                s = GraphicsElement.text(root, "instantiation");
                // The System text joins the instantiation and the system text, adding a newline
                // between them when the instantiation does not end with one. commitEdits splits
                // the text again at the line that starts with "system".
                if (s.length() > 0 && !s.endsWith("\n")) s += "\n";
                s += GraphicsElement.text(root, "system");
            }
            text.setText(loadedText = s);
            text.setCaretPosition(0);
            split.setRightComponent(textPane);
        } else {
            split.setRightComponent(new JPanel());
        }
        // systemHolder receives the shown part's element, or null when nothing is shown.
        systemHolder.setValue(part == null ? null : element);
    }

    /**
     * Writes the shown text area back into the DOM when its text changed. The System text from
     * the line starting with "system" goes to the system element, what is before it to the
     * instantiation.
     */
    public void commitEdits() {
        // Only the two text parts are written back, and only when their text differs from
        // loadedText.
        if (part != DECLARATIONS && part != SYSTEM || text.getText().equals(loadedText)) return;
        String s = loadedText = text.getText();
        Element root = document.getDocumentElement();
        if (part == DECLARATIONS) {
            setChild(root, "declaration", s);
        } else {
            // The split is at 0 when the text starts with "system", and otherwise just after the
            // newline of "\nsystem". Without such a line, indexOf gives -1, so i is 0 and all the
            // text goes to system. For example, "int x;\nsystem P;" gives i = 7.
            int i = s.startsWith("system") ? 0 : s.indexOf("\nsystem") + 1;
            // An instantiation of only whitespace removes the element instead of storing blank
            // text.
            setChild(root, "instantiation", s.substring(0, i).trim().length() == 0 ? null : s.substring(0, i));
            setChild(root, "system", s.substring(i));
        }
    }

    /** Adds a new child element with this tag to parent at its place in the DTD order. */
    private Element add(Element parent, String tag) {
        return insert(parent, document.createElement(tag));
    }

    private Element insert(Element parent, Element child) {
        // rank is the position of " tag " in ORDER, and the child goes before the first element
        // sibling that ranks later, or at the end. For example, a location added to a template
        // holding name, declaration and transition goes before the transition. A tag missing from
        // ORDER gets rank -1 and goes before the first listed element.
        int rank = ORDER.indexOf(" " + child.getNodeName() + " ");
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element && ORDER.indexOf(" " + n.getNodeName() + " ") > rank)) n = n.getNextSibling();
        parent.insertBefore(child, n);
        return child;
    }

    /** Sets the text of parent's child with this tag (adding it), or removes the child for null. */
    private Element setChild(Element parent, String tag, String value) {
        Element child = GraphicsElement.child(parent, tag);
        if (value == null) {
            if (child != null) parent.removeChild(child);
            return null;
        }
        if (child == null) child = add(parent, tag);
        // The text is set only when it differs, so an unchanged value fires no DOM event and no
        // refresh.
        if (!child.getTextContent().equals(value)) child.setTextContent(value);
        return child;
    }

    /** Adds a template with a fresh name and one initial location before the system definition. */
    public void addTemplate() {
        Element root = document.getDocumentElement();
        String name = "Template";
        // Names are tried in the order Template, Template1, Template2 and so on, until one is not
        // used by any template.
        for (int i = 1; nameUsed(name); i++) name = "Template" + i;
        Element template = document.createElement("template");
        setChild(template, "name", name);
        Element location = add(template, "location");
        location.setAttribute("id", "id0");
        location.setAttribute("x", "100");
        location.setAttribute("y", "100");
        add(template, "init").setAttribute("ref", "id0");
        // insert places the template by ORDER, after the existing templates and before
        // instantiation and system, and setSelectedValue then selects it in the list.
        list.setSelectedValue(insert(root, template), true);
    }

    private boolean nameUsed(String name) {
        Vector templates = GraphicsElement.children(document.getDocumentElement(), "template");
        for (int i = 0; i < templates.size(); i++) {
            if (((Template)templates.elementAt(i)).getName().equals(name)) return true;
        }
        return false;
    }

    /** Deletes the shown template unless it is the only one. */
    public void deleteTemplate() {
        // The last template is never deleted. After a deletion, refresh finds the shown part gone
        // and clears the right side.
        if (part instanceof Template && GraphicsElement.children(document.getDocumentElement(), "template").size() > 1) {
            document.getDocumentElement().removeChild((Node)part);
        }
    }

    /** Lists only these templates (null: all). */
    public void setTemplates(Vector templates) {
        shownTemplates = templates;
        refresh();
    }

    private Point point(MouseEvent e) {
        // Screen pixels are divided by the zoom to give model coordinates; at zoom 2, a click at
        // (50, 30) maps to (25, 15).
        return new Point((int)(e.getX() / view.getZoom()), (int)(e.getY() / view.getZoom()));
    }

    private int round(int v) {
        // This rounds to the nearest grid line; with grid 10, 34 gives 30 and 35 gives 40.
        return Math.round((float)v / grid) * grid;
    }

    private int snap(int v) {
        return snap ? round(v) : v;
    }

    private boolean is(GraphicsElement g, String kind) {
        return g != null && g.is(kind);
    }

    void press(Point p, int clicks) {
        GraphicsElement hit = view.find(p.x, p.y);
        Element template = view.getTemplate();
        if (tool == SELECT) {
            view.selected = hit == null ? null : hit.element;
            // Transitions are never dragged, and a double click opens the properties dialog
            // instead of starting a move.
            dragged = is(hit, "transition") || clicks > 1 ? null : hit;
            view.repaint();
            // A double click on empty canvas edits the template itself.
            if (clicks == 2) edit(hit == null ? template : hit.element);
        } else if (tool == LOCATION) {
            int n = 0;
            while (view.location("id" + n) != null) n++;
            Element location = add(template, "location");
            location.setAttribute("id", "id" + n);
            location.setAttribute("x", String.valueOf(snap(p.x)));
            location.setAttribute("y", String.valueOf(snap(p.y)));
        } else if (tool == TRANSITION && is(hit, "location")) {
            from = hit.element;
            // from and to start the line being drawn, and release decides whether a transition is
            // made.
            to = p;
        } else if (tool == NAIL && is(hit, "transition")) {
            Vector nails = GraphicsElement.children(hit.element, "nail");
            int i = hit.segmentAt(p.x, p.y);
            Element nail = document.createElement("nail");
            nail.setAttribute("x", String.valueOf(snap(p.x)));
            nail.setAttribute("y", String.valueOf(snap(p.y)));
            // The nail goes before the nail at the index segmentAt returns, or last when that
            // index is beyond the existing nails.
            hit.element.insertBefore(nail, i < nails.size() ? (Node)nails.elementAt(i) : null);
        }
    }

    void drag(Point p) {
        if (dragged != null) dragged.moveTo(snap(p.x), snap(p.y));
        // to is updated on every drag, so the line being drawn follows the mouse.
        to = p;
        view.repaint();
    }

    /** Ends a move, or adds a transition when a transition drag ends on a location. */
    void release(Point p) {
        dragged = null;
        GraphicsElement hit = view.find(p.x, p.y);
        // A release on a location creates a transition from the start location to it, which may be
        // the same location. A release anywhere else drops the drawing.
        if (from != null && is(hit, "location")) {
            Element transition = document.createElement("transition");
            add(transition, "source").setAttribute("ref", from.getAttribute("id"));
            add(transition, "target").setAttribute("ref", hit.element.getAttribute("id"));
            insert(view.getTemplate(), transition);
        }
        from = null;
        view.repaint();
    }

    /** Removes an element; a location takes its transitions and the init naming it along. */
    void delete(Element element) {
        Element template = view.getTemplate();
        if (element.getNodeName().equals("location")) {
            String id = element.getAttribute("id");
            Vector transitions = GraphicsElement.children(template, "transition");
            for (int i = 0; i < transitions.size(); i++) {
                Element t = (Element)transitions.elementAt(i);
                // Transitions whose source or target names the location are removed first, so none
                // is left referring to the removed id.
                if (GraphicsElement.child(t, "source").getAttribute("ref").equals(id) || GraphicsElement.child(t, "target").getAttribute("ref").equals(id)) template.removeChild(t);
            }
            // The template's init is removed too when it names this location.
            if (id.equals(initRef(template))) template.removeChild(GraphicsElement.child(template, "init"));
        }
        element.getParentNode().removeChild(element);
        view.selected = null;
    }

    private String initRef(Element template) {
        Element init = GraphicsElement.child(template, "init");
        return init == null ? null : init.getAttribute("ref");
    }

    /** The properties dialog of a template, location or transition. */
    private void edit(Element element) {
        String kind = element.getNodeName();
        String[] tags = kind.equals("template") ? new String[] { "name", "parameter", "declaration" }
            : kind.equals("location") ? new String[] { "name", "invariant", "urgent", "committed", "init" }
            : kind.equals("transition") ? new String[] { "guard", "sync", "assign" } : new String[0];
        // Elements of other kinds, such as nails, open no dialog.
        if (tags.length == 0) return;
        Element template = view.getTemplate();
        String id = element.getAttribute("id");
        JComponent[] fields = new JComponent[tags.length];
        Vector message = new Vector();
        for (int i = 0; i < tags.length; i++) {
            String label = tags[i].equals("init") ? "Initial" : Character.toUpperCase(tags[i].charAt(0)) + tags[i].substring(1);
            // For a location, the entries from index 2 on (urgent, committed and init) are check
            // boxes. The other entries are text fields, with a text area for a template's
            // declaration.
            if (kind.equals("location") && i >= 2) {
                // Initial is ticked when the template's init names this location; urgent and
                // committed are ticked when that child exists.
                fields[i] = new JCheckBox(label, i == 4 ? id.equals(initRef(template)) : GraphicsElement.child(element, tags[i]) != null);
            } else {
                message.addElement(label);
                fields[i] = tags[i].equals("declaration") ? (JComponent)new JTextArea(GraphicsElement.text(element, tags[i]), 8, 30) : new JTextField(GraphicsElement.text(element, tags[i]), 20);
            }
            // Text areas are wrapped in a scroll pane. Check boxes carry their own label, so no
            // separate label is added for them.
            message.addElement(fields[i] instanceof JTextArea ? new JScrollPane(fields[i]) : fields[i]);
        }
        if (JOptionPane.showConfirmDialog(this, message.toArray(), "Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        for (int i = 0; i < tags.length; i++) {
            if (fields[i] instanceof JCheckBox) {
                boolean on = ((JCheckBox)fields[i]).isSelected();
                // Urgent and committed become empty marker children, or are removed. Ticking
                // Initial points the template's init at this location; unticking removes the init
                // only when it named this location.
                if (i < 4) setChild(element, tags[i], on ? "" : null);
                else if (on) setChild(template, "init", "").setAttribute("ref", id);
                else if (id.equals(initRef(template))) setChild(template, "init", null);
            } else {
                String s = ((JTextComponent)fields[i]).getText();
                // Empty text removes the child, except for a template's name, which is kept even
                // when empty.
                setChild(element, tags[i], s.length() > 0 || kind.equals("template") && i == 0 ? s : null);
            }
        }
    }

    public void setZoom(float zoom) {
        view.setZoom(zoom);
    }

    public void zoomIn() {
        setZoom(view.getZoom() * 1.25f);
    }

    public void zoomOut() {
        setZoom(view.getZoom() / 1.25f);
    }

    public void zoomNormal() {
        setZoom(Main.defaultEditorZoom);
    }

    /** Scales the template to fill the visible area. */
    public void zoomToFit() {
        Dimension size = view.getPreferredSize(), room = viewPane.getViewport().getExtentSize();
        float zoom = view.getZoom();
        // The current zoom is scaled by the room-to-size ratio, taking the smaller of width and
        // height so the whole template fits. For example, a preferred size of 800x400 at zoom 1 in
        // a 400x400 viewport gives min(0.5, 1) = 0.5.
        setZoom(Math.min(room.width * zoom / size.width, room.height * zoom / size.height));
    }

    public void setGridVisible(boolean visible) {
        gridVisible = visible;
        // A hidden grid is passed to the view as 0, while the grid field keeps its spacing for
        // snapping and for showing the grid again.
        view.grid = visible ? grid : 0;
        view.repaint();
    }

    public void setSnapEnabled(boolean enabled) {
        snap = enabled;
    }

    public void makeGridCoarser() {
        grid *= 2;
        setGridVisible(gridVisible);
    }

    public void makeGridTighter() {
        // From the starting spacing of 10, every spacing is 5 times a power of two, so tightening
        // stops at 5, while coarsening has no limit.
        if (grid > 5) grid /= 2;
        setGridVisible(gridVisible);
    }

    /** Moves every location and nail of the shown template onto the grid. */
    public void snapToGrid() {
        Vector v = view.getElements();
        for (int i = 0; i < v.size(); i++) {
            GraphicsElement g = (GraphicsElement)v.elementAt(i);
            Point p = g.getPosition();
            // Transitions are skipped, and only shapes that lie off the grid are moved, so shapes
            // already on the grid fire no change.
            if (!g.is("transition") && (round(p.x) != p.x || round(p.y) != p.y)) g.moveTo(round(p.x), round(p.y));
        }
    }

    /** Asks for a .ps file, beside the system file, and prints the shown template into it. */
    public void exportPostScript() {
        if (view.getTemplate() == null) return;
        FileChooser chooser = new FileChooser(this, "PostScript File");
        chooser.addFilter(new FileExtensionFilter("ps", "PostScript File"));
        String file = (String)fileNameHolder.value;
        // When no system file name is set, Main.currentDir is used instead, and the file is named
        // after the template.
        chooser.setFile(file.length() > 0 ? new File(file).getParent() : Main.currentDir, ((Template)view.getTemplate()).getName() + ".ps");
        if (!chooser.showDialog("Save Template to PostScript")) return;
        String path = chooser.getPath();
        // ".ps" is appended when the chosen name lacks it, with the case ignored.
        if (!FileNameUtil.hasExtension(path, ".ps")) path += ".ps";
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                writePostScript(out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Any failure is shown to the user as a message and is not thrown.
            Main.infoError.show("Could not write " + path + ": " + e.getMessage());
        }
    }

    /** Prints the shown template as PostScript, in colour only when Main.psOpt.colors. */
    void writePostScript(OutputStream out) throws Exception {
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        // The first factory that turns printable content into PostScript on out is used.
        StreamPrintService service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(flavor, "application/postscript")[0].getPrintService(out);
        Printable printable = new Printable() {
                public int print(Graphics g, PageFormat page, int index) {
                    // Only page index 0 is printed.
                    if (index > 0) return NO_SUCH_PAGE;
                    Graphics2D g2 = (Graphics2D)g;
                    Dimension size = view.getPreferredSize();
                    float zoom = view.getZoom();
                    // The template's unzoomed size is fitted into the printable area but never
                    // enlarged; a template 1000 units wide at zoom 1 on a printable width of 500
                    // gives a scale of 0.5.
                    double scale = Math.min(1, Math.min(page.getImageableWidth() * zoom / size.width, page.getImageableHeight() * zoom / size.height));
                    g2.translate(page.getImageableX(), page.getImageableY());
                    g2.scale(scale, scale);
                    view.paintTemplate(g2, !Main.psOpt.colors);
                    return PAGE_EXISTS;
                }
            };
        service.createPrintJob().print(new SimpleDoc(printable, flavor, null), new HashPrintRequestAttributeSet());
        // The service is disposed once print returns, and closing out is left to the caller, as
        // exportPostScript does.
        service.dispose();
    }

    public void cleanUp() {
        // Both listeners are detached, so the holder and the document stop calling into this
        // editor.
        documentHolder.deleteObserver(documentObserver);
        if (document != null) document.removeEventListener("DOMSubtreeModified", domListener, false);
    }
}
