package unnamed;

import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * A template element: a named timed automaton.
 */
public class Template extends TemplateRootElement {
    public Template(CoreDocumentImpl owner, String name) {
        super(owner, name);
    }

    /**
     * The text of the name child, or "" when there is none.
     */
    public String getName() {
        // Only a name child that is a TemplateRootElement counts, as findChild skips other nodes.
        TemplateRootElement name = findChild(new String[] { "name" });
        return name == null ? "" : name.getTextContent();
    }
}
