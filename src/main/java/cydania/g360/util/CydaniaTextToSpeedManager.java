/*
 * Wraps one Android TextToSpeech engine for the lifetime of this object. The constructor starts
 * the engine, which reports readiness later through the OnInitListener callback; on success that
 * callback applies the device's default locale. Every public method first checks the engine field
 * and then forwards to the engine, so the Context given to the constructor is the only state
 * besides the engine. speak replaces whatever is playing, while addToUtteranceId queues text under
 * an id that a listener set through setOnUtteranceProgressListener can match in its callbacks.
 */
package cydania.g360.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class CydaniaTextToSpeedManager {
    private TextToSpeech textToSpeech;
    private Context context;

    public CydaniaTextToSpeedManager(Context context) {
        this.context = context;

        initializeTextToSpeech();
    }

    private void initializeTextToSpeech() {
        // Engine start-up is asynchronous, so the language is chosen in onInit and not right after
        // construction.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = Locale.getDefault();
                    setLanguage(locale);
                } else {
                    Logger.error("Failure calling Text-To-Speech engine");
                }
            }
        });
    }

    public void setLanguage(Locale locale) {
        if (textToSpeech != null) {
            textToSpeech.setLanguage(locale);
        }
    }

    public void speak(String text) {
        if (textToSpeech != null) {
            // QUEUE_FLUSH drops anything still queued or playing, and the null utterance id gives
            // progress listeners nothing to match this text by.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    public void stop() {
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    public void shutdown() {
        if (textToSpeech != null) {
            // Playback is stopped before the engine's resources are released with shutdown.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    public void setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        if (textToSpeech != null) {
            textToSpeech.setOnUtteranceProgressListener(listener);
        }
    }

    public void addToUtteranceId(String utteranceId, String text) {
        if (textToSpeech != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            // QUEUE_ADD appends behind current speech, and the id passed in the params map is what
            // the UtteranceProgressListener callbacks receive for this text.
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
        }
    }

}
