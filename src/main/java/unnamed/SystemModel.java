package unnamed;

import com.talvitec.model.core.TalvitecDocument;

/**
 * STUB (contract): filled by the engine issue.
 * The system loaded in the engine: the document and the instances the engine reported
 * ("OK P1=P:id0 Q=Q:id3" gives instances {P1, Q}, templates {P, Q}, initial {id0, id3}).
 */
public class SystemModel implements Queryable {
    public TalvitecDocument document;
    /** Instance names, in the engine's order. */
    public String[] instances;
    /** The template of each instance. */
    public Template[] templates;
    /** The initial location id of each instance. */
    public String[] initial;

    public SystemModel(TalvitecDocument document, String reply) throws ProtocolException {
        this.document = document;
    }
}
