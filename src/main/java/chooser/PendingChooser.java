package chooser;

import method.MethodResult;

/** The export whose document picker is open: its handle and the result that awaits the picker. */
public final class PendingChooser {
    public final String handle;
    public final MethodResult result;

    public PendingChooser(String handle, MethodResult result) {
        this.handle = handle;
        this.result = result;
    }
}
