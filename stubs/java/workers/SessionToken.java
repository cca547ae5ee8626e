// Compile-only stand-in for androidx.work StartStopToken; no job reaches it.
package workers;

public class SessionToken {
}
