/*
 * Collects duplicate-name problems: template names across the document, and location names within
 * each template, each template starting a fresh list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.talvitec.model.core.TalvitecDocument;

/**
 * Checks that template names are unique, and location names within each template.
 */
public class ConsistencyChecker extends DocumentChecker {
    public void check(TalvitecDocument document, Vector problems) {
        Vector templates = new Vector();
        for (Enumeration e = ((TemplateRootElement)document.getDocumentElement()).getChildElements("template"); e.hasMoreElements(); ) {
            Template template = (Template)e.nextElement();
            unique(templates, template.getName(), "template", problems);
            Vector locations = new Vector();
            for (Enumeration l = template.getChildElements("location"); l.hasMoreElements(); ) {
                String name = ((TemplateRootElement)l.nextElement()).getChildText("name");
                // Location names are trimmed before comparing and a location without a name child
                // is skipped; template names are compared as getName returns them.
                if (name != null) unique(locations, name.trim(), "location in template " + template.getName(), problems);
            }
        }
    }

    private void unique(Vector names, String name, String what, Vector problems) {
        // Each repeat after the first is reported, so three locations named A give two problems.
        if (names.contains(name)) problems.addElement("Duplicate " + what + " name " + name + ".");
        names.addElement(name);
    }
}
