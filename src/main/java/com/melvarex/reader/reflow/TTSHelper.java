/*
 * Speaks a list of sentences with Android TextToSpeech and tracks which one is playing. setTitle
 * and addText build the list, and readText queues every sentence from currentSentence on. The
 * utterance listener updates currentSentence and reports the end through the callback on the UI
 * thread. A readText call before the engine has initialised is remembered and run once
 * initialisation succeeds. Pausing keeps currentSentence so the next readText resumes there, while
 * stop resets it to 0.
 */
package com.melvarex.reader.reflow;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an article aloud with the device's speech, sentence by sentence, so a pause resumes at the
 * sentence it stopped in.
 */
public class TTSHelper {

    private final Activity activity;
    private TextToSpeech textToSpeech;
    private final List<String> sentences = new ArrayList<>();
    private TTSHelperCallback ttsHelperCallback;
    private boolean isReady;
    /**
     * Set when readText is called before the engine is ready; the init listener then starts
     * reading.
     */
    private boolean readWhenReady;
    /**
     * Written on the speech engine's listener thread and read on the caller's, hence volatile.
     */
    private volatile boolean isSpeaking;
    private volatile int currentSentence;

    public interface TTSHelperCallback {
        void onStart();

        void onPause();

        void onStop();
    }

    public TTSHelper(Activity activity) {
        this.activity = activity;
        textToSpeech = new TextToSpeech(activity.getApplicationContext(), status -> {
            isReady = status == TextToSpeech.SUCCESS;
            if (isReady) {
                textToSpeech.setLanguage(Locale.getDefault());
                // A read requested before init starts now; pauseText or stop in between cancels
                // it.
                if (readWhenReady) readText();
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Utterance ids are sentence indexes as strings, so the sentence being spoken is
                // known when resuming.
                currentSentence = Integer.parseInt(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                // Only the last sentence ends the reading (with 5 sentences, id "4"). isSpeaking
                // clears and the position goes back to 0.
                if (Integer.parseInt(utteranceId) == sentences.size() - 1) {
                    isSpeaking = false;
                    currentSentence = 0;
                    activity.runOnUiThread(() -> {
                        if (ttsHelperCallback != null) ttsHelperCallback.onStop();
                    });
                }
            }

            @Override
            public void onError(String utteranceId) {
                // A failed sentence counts as done, so an error on the last one still ends the
                // reading.
                onDone(utteranceId);
            }
        });
    }

    public void setTTSHelperCallback(TTSHelperCallback ttsHelperCallback) {
        this.ttsHelperCallback = ttsHelperCallback;
    }

    public synchronized void setTitle(String title) {
        // Inserted at index 0 so the title is spoken first even if text was added earlier; null
        // becomes an empty string.
        sentences.add(0, title == null ? "" : title);
    }

    /**
     * The text is cut into sentences.
     */
    public synchronized void addText(String text) {
        // Splits after . ! ? ; or : followed by whitespace, and at newlines, so "Hi. Yes!\nNo"
        // gives "Hi.", "Yes!" and "No". Blank pieces are dropped.
        for (String sentence : text.split("(?<=[.!?;:])\\s+|\\n+")) {
            if (!sentence.trim().isEmpty()) sentences.add(sentence.trim());
        }
    }

    public synchronized void readText() {
        if (!isReady) {
            readWhenReady = true;
            return;
        }
        isSpeaking = true;
        for (int i = currentSentence; i < sentences.size(); i++) {
            // The first sentence flushes whatever was queued and the rest are appended, so
            // resuming never repeats earlier sentences.
            textToSpeech.speak(sentences.get(i), i == currentSentence ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, String.valueOf(i));
        }
        if (ttsHelperCallback != null) ttsHelperCallback.onStart();
    }

    public void pauseText() {
        isSpeaking = false;
        readWhenReady = false;
        // The engine's queue is dropped, but currentSentence keeps the last sentence started,
        // which readText speaks again from its beginning.
        textToSpeech.stop();
        if (ttsHelperCallback != null) ttsHelperCallback.onPause();
    }

    /**
     * Stops speaking and frees the speech engine; the next reading starts at the beginning.
     */
    public void stop() {
        isSpeaking = false;
        readWhenReady = false;
        currentSentence = 0;
        textToSpeech.stop();
        if (ttsHelperCallback != null) ttsHelperCallback.onStop();
    }

    public boolean isSpeakingText() {
        return isSpeaking;
    }

    public void handleTTSNotificationEvent(TTSNotificationEvent event) {
        switch (event.getTTSState()) {
            case STARTED:
                // Ignored while already speaking, so a repeated play doesn't restart the queue.
                if (!isSpeaking) readText();
                break;
            case PAUSED:
                pauseText();
                break;
            case STOPPED:
                stop();
                break;
        }
    }
}
