package app.bridge;

import java.util.HashSet;

import org.json.JSONObject;

public final class TransferState {
    public boolean committed = false;
    public boolean running = false;
    public boolean cancelled = false;
    /**
     * A new state starts as "staged", with every flag false and every count zero; received stays null
     * until it is assigned.
     */
    public String status = "staged";
    public String uploadId = "";
    public long bytesDone = 0;
    public int retries = 0;
    public long chunkSize = 0;
    public int totalChunks = 0;
    public HashSet received = null;
    public JSONObject meta;
    public String fileName;
}
