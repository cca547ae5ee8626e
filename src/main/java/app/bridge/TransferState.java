package app.bridge;

import java.util.HashSet;

import org.json.JSONObject;

public final class TransferState {
    public boolean done = false;
    public boolean failed = false;
    public boolean cancelled = false;
    /**
     * A new state starts as "staged", with every flag false and every count zero; tags stays null
     * until it is assigned.
     */
    public String status = "staged";
    public String error = "";
    public long bytesDone = 0;
    public int retries = 0;
    public long totalBytes = 0;
    public int attempts = 0;
    public HashSet tags = null;
    public JSONObject meta;
    public String fileName;
}
