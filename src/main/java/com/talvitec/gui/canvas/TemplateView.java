package com.talvitec.gui.canvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

import org.w3c.dom.Element;

import com.talvitec.gui.Main;
import com.talvitec.model.core.TalvitecDocument;

/**
 * Draws one template (its locations, transitions and nails, as GraphicsElements) at a zoom
 * factor. The editor's canvas builds on it; the simulator shows one per instance.
 */
public class TemplateView extends JComponent {
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);
    /** Grid size in template units; 0 draws no grid. */
    public int grid;
    /** The element drawn as selected, or null. */
    public Element selected;
    /**
     * GraphicsElement.paint reads this to colour the marked location.
     */
    String marked;
    private Element template;
    private float zoom = 1f;
    private boolean grey;
    /** The document version the elements were built for; -1 forces a rebuild. */
    private int version = -1;
    private Vector elements = new Vector();
    private Hashtable locations = new Hashtable();

    public TemplateView() {
    }

    public void setTemplate(Element template) {
        this.template = template;
        selected = null;
        // Forces the next getElements to rebuild for the new template.
        version = -1;
        revalidate();
        repaint();
    }

    public Element getTemplate() {
        return template;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        revalidate();
        repaint();
    }

    public float getZoom() {
        return zoom;
    }

    /** Marks the location with this id as the current one (simulator); null marks none. */
    public void setMarked(String locationId) {
        marked = locationId;
        repaint();
    }

    /** The drawn elements (transitions, locations, nails), rebuilt when the document changed. */
    public Vector getElements() {
        // No template counts as 0, so the first call rebuilds and returns an empty list. Later
        // calls keep it empty.
        int v = template == null ? 0 : ((TalvitecDocument)template.getOwnerDocument()).version;
        if (v != version) {
            version = v;
            // Old elements are disposed so they leave the shared live list.
            for (int i = 0; i < elements.size(); i++) ((GraphicsElement)elements.elementAt(i)).dispose();
            elements = new Vector();
            locations.clear();
            if (template == null) return elements;
            Vector l = GraphicsElement.children(template, "location");
            Vector t = GraphicsElement.children(template, "transition");
            // The order sets the stacking: transitions are painted first (underneath), then
            // locations, then nails on top. find searches in reverse, so the top one is hit first.
            for (int i = 0; i < t.size(); i++) elements.addElement(new GraphicsElement(this, (Element)t.elementAt(i)));
            for (int i = 0; i < l.size(); i++) {
                Element e = (Element)l.elementAt(i);
                locations.put(e.getAttribute("id"), e);
                elements.addElement(new GraphicsElement(this, e));
            }
            for (int i = 0; i < t.size(); i++) {
                Vector nails = GraphicsElement.children((Element)t.elementAt(i), "nail");
                for (int j = 0; j < nails.size(); j++) elements.addElement(new GraphicsElement(this, (Element)nails.elementAt(j)));
            }
            // The preferred size depends on the elements, so layout must run again.
            revalidate();
        }
        return elements;
    }

    /** The location with this id, or null. */
    public Element location(String id) {
        // Brings the id table up to date with the document before the lookup.
        getElements();
        return (Element)locations.get(id);
    }

    /** The topmost element at (x, y) in template units, or null. */
    public GraphicsElement find(int x, int y) {
        Vector v = getElements();
        // Searching from the end hits the element painted last, which is drawn on top.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (((GraphicsElement)v.elementAt(i)).contains(x, y)) return (GraphicsElement)v.elementAt(i);
        }
        return null;
    }

    public Dimension getPreferredSize() {
        Vector v = getElements();
        Point max = new Point();
        for (int i = 0; i < v.size(); i++) {
            Point p = ((GraphicsElement)v.elementAt(i)).getPosition();
            max.x = Math.max(max.x, p.x);
            max.y = Math.max(max.y, p.y);
        }
        // Adds a 60-unit margin past the furthest location or nail, scaled by zoom. Transitions
        // give (0,0) and add nothing. E.g. a maximum of (200,100) at zoom 1.5 gives 390 x 240.
        return new Dimension((int)((max.x + 60) * zoom), (int)((max.y + 60) * zoom));
    }

    /** Its own colour, or its shade of grey while painting in grey. */
    Color color(Color c) {
        if (!grey) return c;
        // Weights red, green and blue 30/59/11 percent; pure red (255,0,0) gives 76.
        int v = (c.getRed() * 30 + c.getGreen() * 59 + c.getBlue() * 11) / 100;
        return new Color(v, v, v);
    }

    protected void paintComponent(Graphics graphics) {
        // Draws on a copy, so the scale and hints do not leak into the caller's Graphics.
        Graphics2D g = (Graphics2D)graphics.create();
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(new Color(225, 225, 225));
        // The grid is drawn in pixels before scaling, so its lines stay one pixel wide. A grid of
        // 0 draws nothing.
        for (float x = grid * zoom; grid > 0 && x < getWidth(); x += grid * zoom) g.drawLine((int)x, 0, (int)x, getHeight());
        for (float y = grid * zoom; grid > 0 && y < getHeight(); y += grid * zoom) g.drawLine(0, (int)y, getWidth(), (int)y);
        g.scale(zoom, zoom);
        paintTemplate(g, false);
        g.dispose();
    }

    /** Paints the template in template units, in grey when asked, antialiased when Main.antialias. */
    public void paintTemplate(Graphics2D g, boolean grey) {
        // color() reads grey while the elements paint.
        this.grey = grey;
        Object hint = Main.antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Main.antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(FONT);
        Vector v = getElements();
        for (int i = 0; i < v.size(); i++) ((GraphicsElement)v.elementAt(i)).paint(g);
        // Reset so that later screen paints come out in colour.
        this.grey = false;
    }
}
