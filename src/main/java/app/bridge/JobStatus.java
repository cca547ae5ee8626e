/*
 * Mutable record of one job. isActive covers "started" and "progress", isFinished covers
 * "complete", "failed" and "quota", and a null or other status is neither.
 */
package app.bridge;

// Status of one job
public final class JobStatus {
	public String status, path, message, label;
	public int attempts;
	public long timestamp;
	public final boolean isActive() { return "started".equals(status) || "progress".equals(status); }
	public final boolean isFinished() { return "complete".equals(status) || "failed".equals(status) || "quota".equals(status); }
}
