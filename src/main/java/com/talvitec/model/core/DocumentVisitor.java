package com.talvitec.model.core;

import java.io.IOException;

/**
 * Visits a whole document, for example to write it in another format.
 */
public interface DocumentVisitor {
    /**
     * Write errors pass through TalvitecDocument.accept to its caller.
     */
    void visit(TalvitecDocument document) throws IOException;
}
