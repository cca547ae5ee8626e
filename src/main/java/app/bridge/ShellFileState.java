package app.bridge;

import java.io.File;

public final class ShellFileState {
    public boolean vibrate = true;
    public File file;
    public boolean silent;
}
