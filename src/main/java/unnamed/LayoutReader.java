package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.talvitec.model.core.TalvitecDocument;

/** STUB: filled by the documents issue. */
public class LayoutReader {
    public LayoutReader(InputStream in) {
    }

    public void apply(TalvitecDocument document) throws IOException {
    }
}
