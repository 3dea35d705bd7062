package unnamed;

import java.util.Vector;

import com.talvitec.model.core.TalvitecDocument;

/** STUB: filled by the documents issue. */
public class ConsistencyChecker extends DocumentChecker {
    public void check(TalvitecDocument document, Vector problems) {
    }
}
