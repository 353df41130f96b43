package reference;

import java.io.File;
import java.io.PrintStream;

/** A file held open by the app, closed and deleted when the activity is destroyed. */
public final class OpenFile {
    public final File file;
    public final PrintStream stream;

    public OpenFile(File file, PrintStream stream) {
        this.file = file;
        this.stream = stream;
    }
}
