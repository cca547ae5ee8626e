package app.bridge;

import java.net.HttpURLConnection;

/** One queued or running media download of TransferManager. */
public final class DownloadJob {
    public String id;
    public String url;
    public String name;
    public String mime;
    public String kind;
    /** Media owner at enqueue time; the finished record is filed under it. */
    public String owner;
    public boolean saveToGallery;
    public boolean running;
    public volatile boolean cancelled;
    public long bytesDone;
    public long totalBytes;
    /** Open connection while running, so a cancel can disconnect it. */
    public HttpURLConnection conn;
}
