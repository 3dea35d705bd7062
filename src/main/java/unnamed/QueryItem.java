package unnamed;

import javax.swing.text.PlainDocument;

/** STUB: filled by the verifier issue. */
public class QueryItem {
    public PlainDocument queryDocument = new PlainDocument();
    public PlainDocument commentDocument = new PlainDocument();
    public int status = 4;

    public String getQueryText() {
        return "";
    }

    public void setQueryText(String text) {
    }

    public String getCommentText() {
        return "";
    }

    public void setCommentText(String text) {
    }

    public String getOverviewText() {
        return "";
    }
}
