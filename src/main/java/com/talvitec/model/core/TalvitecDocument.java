package com.talvitec.model.core;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

import unnamed.DocumentChecker;
import unnamed.Template;
import unnamed.TemplateRootElement;

/**
 * A TALVITEC system as a DOM tree. The version starts at 1 and rises on every change of the tree.
 */
public class TalvitecDocument extends DocumentImpl {
    public int version = 1;
    private Vector checkers = new Vector();

    public TalvitecDocument() {
        // Xerces sends mutation events only with this set. Without it, version never rises and
        // views never rebuild.
        mutationEvents = true;
        addEventListener("DOMSubtreeModified", new EventListener() {
                public void handleEvent(Event event) {
                    // Any change in the tree, such as moving a location, raises version and makes
                    // every view rebuild its elements.
                    version++;
                }
            }, false);
    }

    public Element createElement(String name) {
        // The casts to Template and TemplateRootElement in the views and checkers rely on elements
        // being created here.
        if (name.equals("template")) return new Template(this, name);
        return new TemplateRootElement(this, name);
    }

    public void addChecker(DocumentChecker checker) {
        checkers.addElement(checker);
    }

    /**
     * Runs every checker and returns the problems found, as strings.
     */
    public Vector check() {
        Vector problems = new Vector();
        for (Enumeration e = checkers.elements(); e.hasMoreElements(); ) {
            ((DocumentChecker)e.nextElement()).check(this, problems);
        }
        return problems;
    }

    public void accept(DocumentVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    /**
     * The XML text of node (of the whole document when null), declared as UTF-8, the encoding the
     * frame writes it in.
     */
    public String saveXML(Node node) {
        DOMImplementationLS ls = (DOMImplementationLS)getImplementation();
        LSOutput out = ls.createLSOutput();
        StringWriter writer = new StringWriter();
        out.setCharacterStream(writer);
        // Only sets the declared encoding; the result is still a Java string until the frame
        // writes it.
        out.setEncoding("UTF-8");
        ls.createLSSerializer().write(node == null ? this : node, out);
        return writer.toString();
    }
}
