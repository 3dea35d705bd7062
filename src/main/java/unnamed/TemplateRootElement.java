package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a TALVITEC document with lookups of its child elements.
 */
public class TemplateRootElement extends ElementImpl {
    public TemplateRootElement(CoreDocumentImpl owner, String name) {
        super(owner, name);
    }

    /**
     * The child elements with the given tag, in document order.
     */
    public Enumeration getChildElements(String name) {
        // The elements are gathered into a local Vector, so later changes to the children do not
        // alter the returned enumeration.
        Vector children = new Vector();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) children.addElement(n);
        }
        return children.elements();
    }

    /**
     * The first child element whose tag is one of names, or null.
     */
    public TemplateRootElement findChild(String[] names) {
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            for (int i = 0; i < names.length; i++) {
                // Child order wins over the order of names: the earliest matching child is
                // returned. Unlike getChildElements, only TemplateRootElement children match.
                if (n instanceof TemplateRootElement && n.getNodeName().equals(names[i])) return (TemplateRootElement)n;
            }
        }
        return null;
    }

    /**
     * The text of the first child element with the given tag, or null when there is none.
     */
    public String getChildText(String name) {
        TemplateRootElement child = findChild(new String[] { name });
        // getTextContent joins the text of all descendants, not just direct text nodes.
        return child == null ? null : child.getTextContent();
    }
}
