package unnamed;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * One query of the verifier: its formula and comment, edited in place through their documents,
 * and its status (1 satisfied, 2 not satisfied, 3 maybe satisfied, 4 not checked).
 */
public class QueryItem {
    public PlainDocument queryDocument = new PlainDocument();
    public PlainDocument commentDocument = new PlainDocument();
    /**
     * New items start at 4, not checked.
     */
    public int status = 4;

    public String getQueryText() {
        return getText(queryDocument);
    }

    public void setQueryText(String text) {
        setText(queryDocument, text);
    }

    public String getCommentText() {
        return getText(commentDocument);
    }

    public void setCommentText(String text) {
        setText(commentDocument, text);
    }

    /** The query text on one line. */
    public String getOverviewText() {
        // Only '\n' is replaced, so a query of several lines fits in one list row.
        return getQueryText().replace('\n', ' ');
    }

    private static String getText(PlainDocument d) {
        try {
            return d.getText(0, d.getLength());
        } catch (BadLocationException e) {
            // The offsets come from the document's own length. The checked exception is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private static void setText(PlainDocument d, String text) {
        try {
            // Removing and inserting each fire their own document event, so listeners see an empty
            // text in between.
            d.remove(0, d.getLength());
            // A null or empty text leaves the document empty.
            d.insertString(0, text, null);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }
}
