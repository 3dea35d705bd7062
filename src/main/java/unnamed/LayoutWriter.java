package unnamed;

import java.io.IOException;
import java.io.Writer;

import com.talvitec.model.core.DocumentVisitor;
import com.talvitec.model.core.TalvitecDocument;

/** STUB: filled by the documents issue. */
public class LayoutWriter implements DocumentVisitor {
    public LayoutWriter(Writer writer) {
    }

    public void visit(TalvitecDocument document) throws IOException {
        throw new IOException("not implemented");
    }
}
