package unnamed;

import java.util.StringTokenizer;

import org.w3c.dom.NodeList;

import com.talvitec.model.core.TalvitecDocument;

/**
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
        // substring(2) drops the leading status word; the rest is space-separated
        // instance=template:location tokens, and their count fixes the array sizes.
        StringTokenizer tokens = new StringTokenizer(reply.substring(2));
        int n = tokens.countTokens();
        instances = new String[n];
        templates = new Template[n];
        initial = new String[n];
        NodeList list = document.getElementsByTagName("template");
        for (int i = 0; i < n; i++) {
            String token = tokens.nextToken();
            int equals = token.indexOf('=');
            // The search starts at the '=' so a ':' before it is not taken. A token with no '='
            // gives -1 and is rejected below.
            int colon = token.indexOf(':', equals);
            if (equals < 0 || colon < 0) throw new ProtocolException("Unreadable model reply: " + reply);
            instances[i] = token.substring(0, equals);
            String name = token.substring(equals + 1, colon);
            initial[i] = token.substring(colon + 1);
            for (int j = 0; j < list.getLength(); j++) {
                // Names are compared trimmed. When several templates share a name, the last one in
                // the document is used.
                if (((Template)list.item(j)).getName().trim().equals(name)) templates[i] = (Template)list.item(j);
            }
            // Every instance must map to a template of the loaded document.
            if (templates[i] == null) throw new ProtocolException("The engine reported an unknown template: " + name);
        }
    }
}
