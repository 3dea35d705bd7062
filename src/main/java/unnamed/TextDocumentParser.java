package unnamed;

import java.io.IOException;
import java.io.Reader;

import com.talvitec.model.core.TalvitecDocument;

/** STUB: filled by the documents issue. */
public class TextDocumentParser {
    public TextDocumentParser(Reader reader) {
    }

    public TalvitecDocument parse() throws IOException, DocumentParseException {
        throw new DocumentParseException("not implemented");
    }
}
