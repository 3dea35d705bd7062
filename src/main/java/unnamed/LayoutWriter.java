/*
 * Writes the layout text that LayoutReader reads back. Each template gets a "process <name>" line,
 * then one "location <name> <x> <y>" line per location. Then comes one "nail <i> <x> <y>" line per
 * nail, where i is the 0-based index of its transition among the template's transitions.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import com.talvitec.model.core.DocumentVisitor;
import com.talvitec.model.core.TalvitecDocument;

/**
 * Writes the positions of locations and nails as a .ugi layout file.
 */
public class LayoutWriter implements DocumentVisitor {
    private Writer writer;

    public LayoutWriter(Writer writer) {
        this.writer = writer;
    }

    public void visit(TalvitecDocument document) throws IOException {
        TemplateRootElement root = (TemplateRootElement)document.getDocumentElement();
        for (Enumeration e = root.getChildElements("template"); e.hasMoreElements(); ) {
            Template template = (Template)e.nextElement();
            writer.write("process " + template.getName() + "\n");
            for (Enumeration l = template.getChildElements("location"); l.hasMoreElements(); ) {
                TemplateRootElement location = (TemplateRootElement)l.nextElement();
                writer.write("location " + XtaWriter.locationName(location) + position(location));
            }
            int i = 0;
            // i counts every transition, including those without nails, so the indices match the
            // positions LayoutReader counts when it reads the file.
            for (Enumeration t = template.getChildElements("transition"); t.hasMoreElements(); i++) {
                for (Enumeration n = ((TemplateRootElement)t.nextElement()).getChildElements("nail"); n.hasMoreElements(); ) {
                    writer.write("nail " + i + position((TemplateRootElement)n.nextElement()));
                }
            }
        }
        writer.flush();
    }

    private String position(TemplateRootElement element) {
        // The coordinates are copied as attribute text, and the returned text ends the line, so
        // callers add no newline of their own.
        return " " + element.getAttribute("x") + " " + element.getAttribute("y") + "\n";
    }
}
