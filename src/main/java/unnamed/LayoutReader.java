/*
 * Reads a line-based layout text and writes its coordinates into a loaded document. A "process"
 * line picks a template by name. The "location" lines after it set the x and y of a location, and
 * "nail" lines append a new nail to a transition chosen by its index. Lines of any other kind,
 * lines before the first process line and names that match nothing are skipped.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import com.talvitec.model.core.TalvitecDocument;

/**
 * Reads a .ugi layout file: moves the named locations and adds the nails.
 */
public class LayoutReader {
    private InputStream in;

    public LayoutReader(InputStream in) {
        this.in = in;
    }

    public void apply(TalvitecDocument document) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        TemplateRootElement template = null;
        for (String line; (line = reader.readLine()) != null; ) {
            StringTokenizer words = new StringTokenizer(line);
            if (!words.hasMoreTokens()) continue;
            String kind = words.nextToken();
            Element element = null;
            if (kind.equals("process")) {
                // An unknown template name sets template to null, so the location and nail lines
                // under it are ignored until the next process line.
                template = child((TemplateRootElement)document.getDocumentElement(), "template", words.nextToken());
            } else if (template != null && kind.equals("location")) {
                element = child(template, "location", words.nextToken());
            } else if (template != null && kind.equals("nail")) {
                TemplateRootElement transition = child(template, "transition", words.nextToken());
                if (transition != null) element = (Element)transition.appendChild(document.createElement("nail"));
            }
            // The two words after the name are stored unchanged as the x and y text. A nail line
            // whose transition index matches nothing creates no nail.
            if (element != null) {
                element.setAttribute("x", words.nextToken());
                element.setAttribute("y", words.nextToken());
            }
        }
    }

    /** The child with the given tag named name: by template name, location name or transition index. */
    private TemplateRootElement child(TemplateRootElement parent, String tag, String name) {
        int i = 0;
        for (Enumeration e = parent.getChildElements(tag); e.hasMoreElements(); i++) {
            TemplateRootElement child = (TemplateRootElement)e.nextElement();
            // The key depends on the tag: a template's own name, or the location name from
            // XtaWriter.locationName. For transitions it is the position among their siblings,
            // counted from 0, so "nail 2 40 60" adds a nail to the third transition.
            String key = tag.equals("template") ? ((Template)child).getName()
                : tag.equals("location") ? XtaWriter.locationName(child) : String.valueOf(i);
            if (key.equals(name)) return child;
        }
        return null;
    }
}
