/*
 * Turns a document's element tree into plain text in one pass, writing straight to the given
 * Writer. visit prints the global declaration, then one process block per template, then the
 * instantiation and system text, and flushes at the end. Inside each block it lists the template's
 * locations and then its transitions. Location ids are mapped to printed names in a per-template
 * table, and init and transitions print names through that table. The helpers line, list and
 * statement drop blank text and empty lists, so missing parts leave no empty keywords behind.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import com.talvitec.model.core.DocumentVisitor;
import com.talvitec.model.core.TalvitecDocument;

/**
 * Writes a document in the .xta text format that TextDocumentParser reads.
 */
public class XtaWriter implements DocumentVisitor {
    /**
     * Output sink; visit flushes it, but nothing here closes it, so the caller keeps ownership.
     */
    private Writer writer;

    public XtaWriter(Writer writer) {
        this.writer = writer;
    }

    /** The name a location has in the text files: its name, or its id when it has none. */
    static String locationName(TemplateRootElement location) {
        String name = location.getChildText("name");
        // A name of only spaces counts as missing, so "  a " prints as "a" and "   " falls back to
        // the id attribute.
        return name == null || name.trim().length() == 0 ? location.getAttribute("id") : name.trim();
    }

    public void visit(TalvitecDocument document) throws IOException {
        TemplateRootElement root = (TemplateRootElement)document.getDocumentElement();
        line(root.getChildText("declaration"));
        // Templates are written in document order, and each one becomes a block that ends with
        // "}".
        for (Enumeration e = root.getChildElements("template"); e.hasMoreElements(); ) {
            Template template = (Template)e.nextElement();
            String parameter = template.getChildText("parameter");
            // A missing parameter still prints empty parentheses, so a template Q with none gives
            // "process Q() {".
            writer.write("process " + template.getName() + "(" + (parameter == null ? "" : parameter) + ") {\n");
            line(template.getChildText("declaration"));
            // Maps each location id to its printed name; it is filled completely before init and
            // the transitions look names up in it.
            Hashtable names = new Hashtable();
            StringBuffer states = new StringBuffer(), urgent = new StringBuffer(), committed = new StringBuffer();
            for (Enumeration l = template.getChildElements("location"); l.hasMoreElements(); ) {
                TemplateRootElement location = (TemplateRootElement)l.nextElement();
                String name = locationName(location);
                String invariant = location.getChildText("invariant");
                names.put(location.getAttribute("id"), name);
                // An invariant is attached in braces, so location a with invariant x <= 5 is
                // listed as "a {x <= 5}".
                list(states, invariant == null ? name : name + " {" + invariant + "}");
                // Only the presence of an urgent or committed child matters; its content is not
                // read.
                if (location.findChild(new String[] { "urgent" }) != null) list(urgent, name);
                if (location.findChild(new String[] { "committed" }) != null) list(committed, name);
            }
            statement("state", states);
            statement("urgent", urgent);
            statement("committed", committed);
            TemplateRootElement init = template.findChild(new String[] { "init" });
            // The init line is written only when the template has an init element; its ref is
            // printed through the name table.
            if (init != null) writer.write("init " + names.get(init.getAttribute("ref")) + ";\n");
            StringBuffer transitions = new StringBuffer();
            for (Enumeration t = template.getChildElements("transition"); t.hasMoreElements(); ) {
                TemplateRootElement transition = (TemplateRootElement)t.nextElement();
                // Each transition starts as "source -> target {", with both ends given by location
                // name rather than id.
                StringBuffer s = new StringBuffer()
                    .append(names.get(transition.findChild(new String[] { "source" }).getAttribute("ref"))).append(" -> ")
                    .append(names.get(transition.findChild(new String[] { "target" }).getAttribute("ref"))).append(" {");
                // Labels follow the order of TextDocumentParser.LABELS, not the element order, and
                // absent labels are skipped, so a bare transition prints "b -> c { }".
                for (int k = 0; k < TextDocumentParser.LABELS.length; k++) {
                    String label = transition.getChildText(TextDocumentParser.LABELS[k]);
                    if (label != null) s.append(' ').append(TextDocumentParser.LABELS[k]).append(' ').append(label).append(';');
                }
                list(transitions, s.append(" }").toString());
            }
            statement("trans", transitions);
            writer.write("}\n");
        }
        line(root.getChildText("instantiation"));
        line(root.getChildText("system"));
        writer.flush();
    }

    private void line(String text) throws IOException {
        // Null or blank text writes nothing; other text is trimmed and ends with one newline.
        if (text != null && text.trim().length() > 0) writer.write(text.trim() + "\n");
    }

    private void list(StringBuffer items, String item) {
        // The separator goes only between items, which gives lists such as "state a {x <= 5},\n
        // b,\n    c;".
        if (items.length() > 0) items.append(",\n    ");
        items.append(item);
    }

    private void statement(String keyword, StringBuffer items) throws IOException {
        // An empty list writes nothing, so a template without urgent locations has no urgent line.
        if (items.length() > 0) writer.write(keyword + " " + items + ";\n");
    }
}
