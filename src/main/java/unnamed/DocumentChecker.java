/*
 * Adds a message for each template with a blank name, with no init pointing at one of its location
 * ids, or with a transition whose source or target is missing or names no such id, and one more
 * when the system text is absent or blank.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.talvitec.model.core.TalvitecDocument;

/**
 * Checks the structure: names, initial locations, transition ends and the system line.
 */
public class DocumentChecker {
    public void check(TalvitecDocument document, Vector problems) {
        TemplateRootElement root = (TemplateRootElement)document.getDocumentElement();
        for (Enumeration e = root.getChildElements("template"); e.hasMoreElements(); ) {
            Template template = (Template)e.nextElement();
            String name = template.getName();
            if (name.trim().length() == 0) problems.addElement("A template has no name.");
            // ids holds the id attribute of each location of this template only, so refs are
            // resolved within it.
            Vector ids = new Vector();
            for (Enumeration l = template.getChildElements("location"); l.hasMoreElements(); ) {
                ids.addElement(((TemplateRootElement)l.nextElement()).getAttribute("id"));
            }
            TemplateRootElement init = template.findChild(new String[] { "init" });
            // An init whose ref names no location counts the same as no init at all.
            if (init == null || !ids.contains(init.getAttribute("ref"))) {
                problems.addElement("Template " + name + " has no initial location.");
            }
            for (Enumeration t = template.getChildElements("transition"); t.hasMoreElements(); ) {
                TemplateRootElement transition = (TemplateRootElement)t.nextElement();
                TemplateRootElement source = transition.findChild(new String[] { "source" });
                TemplateRootElement target = transition.findChild(new String[] { "target" });
                // One message per bad transition, so two broken transitions in a template give the
                // same message twice.
                if (source == null || target == null || !ids.contains(source.getAttribute("ref")) || !ids.contains(target.getAttribute("ref"))) {
                    problems.addElement("Template " + name + " has a transition without a source or target location.");
                }
            }
        }
        String system = root.getChildText("system");
        if (system == null || system.trim().length() == 0) problems.addElement("The system definition is empty.");
    }
}
