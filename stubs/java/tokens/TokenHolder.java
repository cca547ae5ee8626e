// Compile-only stand-in for androidx.work WorkTimer / processor holder (processor.handle(token, reason)); no job reaches it.
package tokens;

import workers.SessionToken;

public class TokenHolder {
    public Processor processor;

    public interface Processor {
        void handle(SessionToken token, int reason);
    }
}
