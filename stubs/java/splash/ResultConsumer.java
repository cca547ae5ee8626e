// Stand-in for androidx.core.splashscreen.SplashScreen.KeepOnScreenCondition.
package splash;

public interface ResultConsumer {
    boolean isCooldownActive();
}
