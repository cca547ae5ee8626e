/*
 * Carries on a speech request once the permission answer arrives. Action 0 runs recognition inside
 * the app through SpeechRecognizer and reports failures through JsBridge.invokeWebCallback. Any
 * other action launches the system recognizer through documentLauncher and reports failures to the
 * page function as a quoted JSON string. Each path refuses a second request while one is open,
 * using speechResult or pendingSaveName on MainActivity as its marker.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.galrirel.app.MainActivity;

import org.json.JSONObject;

public final class SpeechCallback implements callback.BooleanCallback {
  public final int action;
  public final JsBridge owner;
  public final String callbackId;
  public final String language;

  public SpeechCallback(
      final JsBridge owner,
      final String callbackId,
      final String language,
      final int action) {
    this.action = action;
    this.owner = owner;
    this.callbackId = callbackId;
    this.language = language;
  }

  @Override
  public final void accept(final Object granted) {
    String callbackId = this.callbackId;
    String language = this.language;
    JsBridge jsBridge = this.owner;
    jsBridge.getClass();
    switch (action) {
      case 0: {
        // In-app recognition through SpeechRecognizer.
        if (!((Boolean) granted).booleanValue()) {
          jsBridge.invokeWebCallback(callbackId, "error", null, "denied");
          return;
        }
        MainActivity activity = jsBridge.activity;
        // A finishing activity, or one whose jsBridge is null, gets no reply at all.
        if (activity.isFinishing()) return;
        JsBridge bridge = activity.jsBridge;
        if (bridge == null) return;

        String errorCode;
        // Only one in-app request runs at a time. speechResult is set only when a start
        // succeeds.
        if (activity.speechResult != null) {
          errorCode = "busy";
        } else {
          boolean available;
          try {
            // An exception from the availability check counts as unavailable.
            available = SpeechRecognizer.isRecognitionAvailable(activity);
          } catch (Throwable ignored) {
            available = false;
          }
          if (!available) {
            errorCode = "unavailable";
          } else {
            Intent intent;
            try {
              SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
              recognizer.setRecognitionListener(new SpeechRecognitionListener(activity, callbackId));
              intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
              intent.putExtra(
                  RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
              // A null or empty language adds no language extra.
              if (language != null && !language.isEmpty()) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
              }
              // Partial results are requested, with at most one final result.
              intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
              intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
              // Store these before startListening, so listener callbacks can find them. If
              // anything above throws, stopSpeech undoes this.
              activity.speechRecognizer = recognizer;
              activity.speechResult = callbackId;
              recognizer.startListening(intent);
              return;
            } catch (Throwable error) {
              activity.stopSpeech();
              // Any throw in the block, including one from startListening after both fields were
              // set, ends with error code "failed".
              errorCode = "failed";
            }
          }
        }
        // This line is reached only on an error path. A successful start returned above, and
        // SpeechRecognitionListener then receives the recognizer's callbacks.
        bridge.invokeWebCallback(callbackId, "error", null, errorCode);
        return;
      }
      default: {
        // Recognition through the system speech activity.
        MainActivity activity = jsBridge.activity;
        if (!((Boolean) granted).booleanValue()) {
          // On this path errors go to window[callbackId] as a quoted JSON string, not through
          // invokeWebCallback as in action 0.
          activity.runScript("try{window[" + JSONObject.quote(callbackId) + "]("
              + JSONObject.quote("{\"ok\":false,\"error\":\"denied\"}") + ")}catch(e){}");
          return;
        }
        if (activity.isFinishing()) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (language != null && !language.isEmpty()) {
          intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
          // If nothing resolves the intent, the page gets "unavailable". An exception from the
          // lookup is ignored and the launch is still attempted.
          if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            activity.runScript("try{window[" + JSONObject.quote(callbackId) + "]("
                + JSONObject.quote("{\"ok\":false,\"error\":\"unavailable\"}") + ")}catch(e){}");
            return;
          }
        } catch (Throwable ignored) {}
        // While an earlier request is still pending, this one is answered "cancelled" at once, and
        // the earlier callback id stays in place.
        if (activity.pendingSaveName != null) {
          activity.runScript("try{window[" + JSONObject.quote(callbackId) + "]("
              + JSONObject.quote("{\"ok\":false,\"error\":\"cancelled\"}") + ")}catch(e){}");
        } else {
          // Both markers are set before the launch. If no activity is found they are cleared again
          // and "unavailable" is reported.
          activity.pendingSaveName = callbackId;
          activity.captureRequested = true;
          try {
            activity.documentLauncher.launch(intent);
          } catch (ActivityNotFoundException e) {
            activity.pendingSaveName = null;
            activity.captureRequested = false;
            activity.runScript("try{window[" + JSONObject.quote(callbackId) + "]("
                + JSONObject.quote("{\"ok\":false,\"error\":\"unavailable\"}") + ")}catch(e){}");
          }
        }
        return;
      }
    }
  }
}
