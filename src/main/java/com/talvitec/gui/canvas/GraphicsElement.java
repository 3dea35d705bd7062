/*
 * Wraps one location, transition or nail element of a template's DOM tree for painting, hit
 * testing and dragging. Positions live in the element's x and y attributes, so moveTo edits the
 * document itself. A transition has no position of its own: its polyline is rebuilt on each paint
 * or hit test from its source and target locations, looked up by id through the owning
 * TemplateView, plus its nails. Each instance enters a shared static list when built and leaves it
 * through dispose or disposeAll.
 */
package com.talvitec.gui.canvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.Collections;
import java.util.Vector;

import org.w3c.dom.Element;

import unnamed.TemplateRootElement;

/**
 * One drawn location, transition or nail of a template: paints it, hit tests it and moves it.
 */
public class GraphicsElement {
    /** Radius of a location circle. */
    public static final int R = 10;
    /**
     * LABELS and LABEL_COLORS are parallel: guard, sync and assign text are drawn in the colour at
     * the same index.
     */
    private static final String[] LABELS = { "guard", "sync", "assign" };
    private static final Color[] LABEL_COLORS = { new Color(0, 128, 0), new Color(0, 96, 192), new Color(0, 0, 160) };
    private static Vector live = new Vector();

    /** The DOM element drawn: a location, transition or nail. */
    public Element element;
    private TemplateView view;

    GraphicsElement(TemplateView view, Element element) {
        this.view = view;
        this.element = element;
        live.addElement(this);
    }

    void dispose() {
        live.removeElement(this);
    }

    /** Drops every live element. */
    public static void disposeAll() {
        live.removeAllElements();
    }

    /** The first child element of parent with this tag, or null. */
    public static Element child(Element parent, String tag) {
        return ((TemplateRootElement)parent).findChild(new String[] { tag });
    }

    /** The child elements of parent with this tag, in order. */
    public static Vector children(Element parent, String tag) {
        return new Vector(Collections.list(((TemplateRootElement)parent).getChildElements(tag)));
    }

    /** The text of the child with this tag, or "". */
    public static String text(Element parent, String tag) {
        String s = ((TemplateRootElement)parent).getChildText(tag);
        return s == null ? "" : s;
    }

    /**
     * Parses the x and y attributes as integers; a missing or non-numeric attribute throws
     * NumberFormatException.
     */
    private static Point at(Element e) {
        return new Point(Integer.parseInt(e.getAttribute("x")), Integer.parseInt(e.getAttribute("y")));
    }

    public boolean is(String kind) {
        return element.getNodeName().equals(kind);
    }

    /** The position of a location or nail; a transition gives (0, 0). */
    public Point getPosition() {
        return is("transition") ? new Point() : at(element);
    }

    public void moveTo(int x, int y) {
        element.setAttribute("x", String.valueOf(x));
        element.setAttribute("y", String.valueOf(y));
    }

    public boolean contains(int x, int y) {
        if (is("transition")) return segmentAt(x, y) >= 0;
        // A nail is hit within 5 units of its centre, a location within its radius R.
        return getPosition().distance(x, y) <= (is("nail") ? 5 : R);
    }

    /** The index of the transition's segment near (x, y), or -1. */
    public int segmentAt(int x, int y) {
        Point[] p = points();
        for (int i = 0; p != null && i < p.length - 1; i++) {
            // A point counts as on a segment when closer than 4 units; the first matching segment
            // wins.
            if (Line2D.ptSegDist(p[i].x, p[i].y, p[i + 1].x, p[i + 1].y, x, y) < 4) return i;
        }
        return -1;
    }

    /** Source, nails and target of a transition; a loop without nails gets two points above. */
    private Point[] points() {
        // Ends are resolved by their ref attributes through the view's id table; if either names
        // no location the result is null, and the transition is then neither drawn nor hit.
        Element s = view.location(child(element, "source").getAttribute("ref"));
        Element t = view.location(child(element, "target").getAttribute("ref"));
        if (s == null || t == null) return null;
        Vector v = new Vector();
        Point c = at(s);
        v.addElement(c);
        Vector nails = children(element, "nail");
        for (int i = 0; i < nails.size(); i++) v.addElement(at((Element)nails.elementAt(i)));
        // A self-loop without nails bends through two points 40 units above: a loop at (100, 100)
        // runs (100, 100), (75, 60), (125, 60), (100, 100).
        if (s == t && nails.isEmpty()) {
            v.addElement(new Point(c.x - 25, c.y - 40));
            v.addElement(new Point(c.x + 25, c.y - 40));
        }
        v.addElement(at(t));
        return (Point[])v.toArray(new Point[v.size()]);
    }

    public void paint(Graphics2D g) {
        Color line = view.color(view.selected == element ? Color.blue : Color.black);
        Point c = getPosition();
        if (is("nail")) {
            g.setColor(line);
            g.fillOval(c.x - 3, c.y - 3, 7, 7);
        } else if (is("location")) {
            String id = element.getAttribute("id");
            g.setColor(view.color(id.equals(view.marked) ? new Color(255, 90, 90) : new Color(170, 210, 255)));
            g.fillOval(c.x - R, c.y - R, 2 * R, 2 * R);
            g.setColor(line);
            g.drawOval(c.x - R, c.y - R, 2 * R, 2 * R);
            Element init = child((Element)element.getParentNode(), "init");
            // A location named by the template's init child gets a second ring 3 units inside its
            // outline.
            if (init != null && init.getAttribute("ref").equals(id)) g.drawOval(c.x - R + 3, c.y - R + 3, 2 * R - 6, 2 * R - 6);
            if (child(element, "urgent") != null) g.drawString("U", c.x - 4, c.y + 5);
            if (child(element, "committed") != null) g.drawString("C", c.x - 4, c.y + 5);
            g.setColor(view.color(new Color(128, 0, 0)));
            g.drawString(text(element, "name"), c.x - R, c.y - R - 4);
            g.setColor(view.color(new Color(128, 0, 128)));
            g.drawString(text(element, "invariant"), c.x - R, c.y + R + 14);
        } else {
            Point[] p = points();
            if (p == null) return;
            int n = p.length;
            // points() always holds at least source and target, so the first and last segments
            // exist; their angles pull the line's ends back by R so it starts and stops on the
            // circles' edges.
            double a0 = Math.atan2(p[1].y - p[0].y, p[1].x - p[0].x);
            double a = Math.atan2(p[n - 1].y - p[n - 2].y, p[n - 1].x - p[n - 2].x);
            float ex = (float)(p[n - 1].x - R * Math.cos(a)), ey = (float)(p[n - 1].y - R * Math.sin(a));
            GeneralPath path = new GeneralPath();
            path.moveTo((float)(p[0].x + R * Math.cos(a0)), (float)(p[0].y + R * Math.sin(a0)));
            for (int i = 1; i < n - 1; i++) path.lineTo(p[i].x, p[i].y);
            path.lineTo(ex, ey);
            g.setColor(line);
            g.draw(path);
            GeneralPath head = new GeneralPath();
            head.moveTo(ex, ey);
            // The head is a filled triangle with sides 9 units long, each turned 2.7 radians from
            // the line's direction so both point back along it.
            head.lineTo((float)(ex + 9 * Math.cos(a + 2.7)), (float)(ey + 9 * Math.sin(a + 2.7)));
            head.lineTo((float)(ex + 9 * Math.cos(a - 2.7)), (float)(ey + 9 * Math.sin(a - 2.7)));
            head.closePath();
            g.fill(head);
            // Labels sit by the middle segment, index (n - 2) / 2: the only segment of a straight
            // arrow, the top one of the nail-less loop, offset 4 right and 5 up from its midpoint.
            int m = (n - 2) / 2, x = (p[m].x + p[m + 1].x) / 2 + 4, y = (p[m].y + p[m + 1].y) / 2 - 5;
            for (int i = 0; i < LABELS.length; i++) {
                String s = text(element, LABELS[i]);
                if (s.length() == 0) continue;
                g.setColor(view.color(LABEL_COLORS[i]));
                g.drawString(s, x, y);
                // Each non-empty label follows the previous one with an 8-pixel gap; empty ones
                // take no space.
                x += g.getFontMetrics().stringWidth(s) + 8;
            }
        }
    }
}
