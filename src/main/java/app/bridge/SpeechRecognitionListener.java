/*
 * Forwards a speech recognizer's events to the page through jsBridge.invokeWebCallback, tagged
 * with the requestId given at construction and an event name: ready, end, partial, final or error.
 * Error and final results first call stopSpeech and then report, ending the session; partial
 * results are passed on only when non-empty.
 */
package app.bridge;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.galrirel.app.MainActivity;

// Every callback re-checks that this request is still the active one, so a
// late callback from a stopped/replaced session can never fire events into a
// newer session.
public final class SpeechRecognitionListener implements RecognitionListener {
    public final MainActivity activity;
    public final String requestId;

    public SpeechRecognitionListener(MainActivity activity, String requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // activity.speechResult holds the id of the active request; a mismatch drops the event.
        if (!requestId.equals(activity.speechResult)) return;
        activity.jsBridge.invokeWebCallback(requestId, "ready", null, null);
    }

    /**
     * Beginning-of-speech, level, buffer and generic events are ignored.
     */
    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        if (!requestId.equals(activity.speechResult)) return;
        activity.jsBridge.invokeWebCallback(requestId, "end", null, null);
    }

    @Override
    public void onError(int error) {
        if (!requestId.equals(activity.speechResult)) return;
        String code;
        // Known recognizer codes map to short names, e.g. ERROR_NO_MATCH becomes "no_match" and
        // ERROR_INSUFFICIENT_PERMISSIONS "denied"; any other code is reported as "failed".
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                code = "network_timeout";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                code = "network";
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                code = "audio";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                code = "server";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                code = "client";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                code = "speech_timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                code = "no_match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                code = "busy";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                code = "denied";
                break;
            default:
                code = "failed";
                break;
        }
        // The session is stopped before the page hears of the error, and the code goes in the
        // fourth argument with null text.
        activity.stopSpeech();
        activity.jsBridge.invokeWebCallback(requestId, "error", null, code);
    }

    @Override
    public void onPartialResults(Bundle results) {
        if (!requestId.equals(activity.speechResult)) return;
        String text = MainActivity.firstRecognitionResult(results);
        // Null or empty partial text is dropped rather than sent.
        if (text != null && !text.isEmpty()) {
            activity.jsBridge.invokeWebCallback(requestId, "partial", text, null);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onResults(Bundle results) {
        if (!requestId.equals(activity.speechResult)) return;
        String text = MainActivity.firstRecognitionResult(results);
        // Unlike partial results, the final text is sent even when firstRecognitionResult returns
        // null or an empty string.
        activity.stopSpeech();
        activity.jsBridge.invokeWebCallback(requestId, "final", text, null);
    }
}
