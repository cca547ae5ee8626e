package app.bridge;

/** One finished download in the registry (files/transfers_registry.json). */
public final class TransferRecord {
    public String url = "";
    public String file = "";
    public String kind = "";
    public String name = "";
    public String mime = "";
    public String owner = "";
    public long size;
    public long timestamp;
}
