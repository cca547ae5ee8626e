package app.bridge;

import java.io.File;

public final class ShellFileState {
    public boolean enabled = true;
    public File file;
    public boolean ready;
}
