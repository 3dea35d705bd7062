package unnamed;

import com.talvitec.model.core.TalvitecDocument;

/** STUB: filled by the engine issue. */
public abstract class Response extends ConnectionCommand {
    public Response(TalvitecDocument document) {
    }

    protected abstract void onResult(Status status);
}
