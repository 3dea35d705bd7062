/*
 * Turns the whole text of a .ta/.xta description into a TalvitecDocument in one pass driven by a
 * single cursor, pos, into text. parse reads the global declarations, then one template per
 * 'process' block, then the closing statements, which are split into instantiation and system.
 * Every helper from skip to upTo moves that shared cursor forward, while peek and a failed keyword
 * put it back. Any mismatch goes through error, which reports the line of the cursor.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.talvitec.model.core.TalvitecDocument;

/**
 * Reads the .ta/.xta text format into a document. Locations get ids id0, id1, ... and are placed
 * on a grid.
 */
public class TextDocumentParser {
    static final String[] LABELS = { "guard", "sync", "assign" };
    private Reader reader;
    private String text;
    private int pos;
    private TalvitecDocument document;

    public TextDocumentParser(Reader reader) {
        this.reader = reader;
    }

    public TalvitecDocument parse() throws IOException, DocumentParseException {
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[4096];
        // Reads until read returns -1, so the text is complete before any parsing starts.
        for (int n; (n = reader.read(chars)) > 0; ) buffer.append(chars, 0, n);
        text = buffer.toString();
        document = new TalvitecDocument();
        document.appendChild(document.createDocumentType("network", "-//Talvitec Team//DTD Flat System 1.0//EN", "talvitec.dtd"));
        Element network = add(document, "network", null);
        // Global declarations run up to the first word 'process', or up to a '}' or the end of the
        // text.
        add(network, "declaration", declarations(" process "));
        if (!keyword("process")) error("'process' expected");
        do template(network); while (keyword("process"));

        StringBuffer instantiation = new StringBuffer();
        String system = null;
        // Each statement up to ';' is one entry; a later 'system' statement replaces an earlier
        // one, and its text keeps the word system because start is taken before the keyword.
        for (skip(); pos < text.length(); skip()) {
            int start = pos;
            boolean isSystem = keyword("system");
            upTo(';');
            if (isSystem) system = text.substring(start, pos);
            else instantiation.append(text.substring(start, pos)).append('\n');
        }
        // An empty instantiation adds no element, because add skips empty text.
        add(network, "instantiation", instantiation.toString().trim());
        if (system == null) error("'system' expected");
        add(network, "system", system);
        return document;
    }

    private void template(Element network) throws DocumentParseException {
        Element template = add(network, "template", null);
        add(template, "name", name());
        add(template, "parameter", accept("(") ? upTo(')') : "");
        expect("{");
        add(template, "declaration", declarations(" state urgent committed init trans "));
        Hashtable locations = new Hashtable();
        if (keyword("state")) {
            do {
                String name = name();
                Element location = add(template, "location", null);
                // Ids and grid places follow declaration order, four locations per row; the sixth
                // location (i=5) gets id5 at x=250, y=250.
                int i = locations.size();
                location.setAttribute("id", "id" + i);
                location.setAttribute("x", String.valueOf(100 + 150 * (i % 4)));
                location.setAttribute("y", String.valueOf(100 + 150 * (i / 4)));
                add(location, "name", name);
                if (accept("{")) add(location, "invariant", upTo('}'));
                // A repeated name is reported only after its second location element has been
                // appended.
                if (locations.put(name, location) != null) error("location " + name + " declared twice");
            } while (accept(","));
            expect(";");
        }
        flags(locations, "urgent");
        flags(locations, "committed");
        if (keyword("init")) {
            // location throws on unknown names, so the ref always points at a declared location.
            add(template, "init", null).setAttribute("ref", location(locations).getAttribute("id"));
            expect(";");
        }
        if (keyword("trans")) {
            do {
                Element transition = add(template, "transition", null);
                add(transition, "source", null).setAttribute("ref", location(locations).getAttribute("id"));
                expect("->");
                add(transition, "target", null).setAttribute("ref", location(locations).getAttribute("id"));
                expect("{");
                // Slots follow LABELS, so a repeated label keeps its last text and elements come
                // out as guard, sync, assign whatever the order in the source.
                String[] values = new String[LABELS.length];
                while (!accept("}")) {
                    String label = word();
                    int k = 0;
                    while (k < LABELS.length && !LABELS[k].equals(label)) k++;
                    if (k == LABELS.length) error("guard, sync or assign expected");
                    values[k] = upTo(';');
                }
                // Labels that never appeared stay null and add no element; an empty label, such as
                // 'guard ;', also adds none.
                for (int k = 0; k < LABELS.length; k++) if (values[k] != null) add(transition, LABELS[k], values[k]);
            } while (accept(","));
            expect(";");
        }
        expect("}");
    }

    /** Reads an optional 'urgent ...;' or 'committed ...;' list. */
    private void flags(Hashtable locations, String flag) throws DocumentParseException {
        if (keyword(flag)) {
            do add(location(locations), flag, null); while (accept(","));
            expect(";");
        }
    }

    private Element location(Hashtable locations) throws DocumentParseException {
        String name = name();
        Element location = (Element)locations.get(name);
        if (location == null) error("unknown location " + name);
        return location;
    }

    /**
     * Appends a new element to parent. A null text gives an element without text; an empty text
     * gives no element at all (the optional labels).
     */
    private Element add(Node parent, String tag, String content) {
        // Callers that chain setAttribute on the result pass null, never "", so they always get an
        // element back.
        if (content != null && content.length() == 0) return null;
        Element element = document.createElement(tag);
        if (content != null) element.appendChild(document.createTextNode(content));
        parent.appendChild(element);
        return element;
    }

    /** The text of the statements before '}', the end or one of the space-separated stop words. */
    private String declarations(String stops) throws DocumentParseException {
        int start = pos;
        // Each round swallows one statement up to ';'; the next word is padded with spaces so
        // that, for example, 'state' matches ' state ' but 'states' does not.
        for (skip(); pos < text.length() && text.charAt(pos) != '}' && stops.indexOf(" " + peek() + " ") < 0; skip()) upTo(';');
        return text.substring(start, pos).trim();
    }

    /** Skips white space and // comments. */
    private void skip() {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) pos++;
            else if (text.startsWith("//", pos)) {
                int end = text.indexOf('\n', pos);
                // Stops at the newline so that the next round consumes it as white space.
                pos = end < 0 ? text.length() : end;
            } else break;
        }
    }

    private String word() {
        skip();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
        return text.substring(start, pos);
    }

    private String peek() {
        int start = pos;
        String word = word();
        pos = start;
        return word;
    }

    private String name() throws DocumentParseException {
        String word = word();
        if (word.length() == 0) error("name expected");
        return word;
    }

    private boolean keyword(String word) {
        int start = pos;
        // word reads the whole identifier, so 'processes' does not match 'process', and a miss
        // restores pos.
        if (word().equals(word)) return true;
        pos = start;
        return false;
    }

    private boolean accept(String token) {
        skip();
        if (!text.startsWith(token, pos)) return false;
        pos += token.length();
        return true;
    }

    private void expect(String token) throws DocumentParseException {
        if (!accept(token)) error("'" + token + "' expected");
    }

    /** The trimmed text up to the next c, which is passed. */
    private String upTo(char c) throws DocumentParseException {
        skip();
        int end = text.indexOf(c, pos);
        // error always throws, so end is never negative past this line.
        if (end < 0) error("'" + c + "' expected");
        String s = text.substring(pos, end).trim();
        pos = end + 1;
        return s;
    }

    private void error(String message) throws DocumentParseException {
        int line = 1;
        // Counts the newlines before the cursor, so the first line is 1.
        for (int i = 0; i < pos; i++) if (text.charAt(i) == '\n') line++;
        throw new DocumentParseException("line " + line + ": " + message);
    }
}
