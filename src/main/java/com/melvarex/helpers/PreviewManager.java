package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.Preview;
import com.melvarex.utils.GenericFileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This manager manages the preview issues.
 */
public class PreviewManager {


    /**
     * Name of the file used to store the previews of issue in the local storage
     */
    public static final String PREVIEWS_FILE_NAME = "previews";
    /**
     * Key of the previews array inside the saved JSON file.
     */
    public static final String PREVIEWS_LIST = "previewsList";
    /**
     * The countdown ticks once per second.
     */
    private static final long UPDATE_PERIOD = DateUtils.SECOND_IN_MILLIS;

    private static PreviewManager previewManager;
    private final GenericMagDataHolder genericMagDataHolder;
    private final List<Preview> previewsList = new ArrayList<>();
    private CountDownTimer countDownTimer;
    private JSONObject rootJSONObject;
    private PreviewManagerCallback previewManagerCallback;


    public static PreviewManager getPreviewManager() {
        if (previewManager == null) {
            previewManager = new PreviewManager();
        }

        return previewManager;
    }

    private PreviewManager() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        rootJSONObject = new JSONObject();
    }

    /**
     * Load saved data saved in previews file asynchronously.
     *
     * @param onSuccess runnable that handles the next step.
     */
    public void loadData(Runnable onSuccess) {
        // onSuccess runs whether or not the file content parses. On a parse error the list keeps
        // its previous or partial content.
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, fileContentJSONString -> {
                try {
                    // The loaded root object is kept, so other keys in the file are written back
                    // on the next save.
                    rootJSONObject = new JSONObject(fileContentJSONString);
                    fillPreviewsMapFromJSON(rootJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onSuccess.run();
        });
    }

    /**
     * Refill the previews list from the previews array of the given JSON object
     */
    private void fillPreviewsMapFromJSON(JSONObject jsonObject) {
        // Cleared before the refill. A missing array leaves the list empty.
        if (!previewsList.isEmpty()) {
            previewsList.clear();
        }
        try {
            JSONArray previewsJSONArray = jsonObject.getJSONArray(PREVIEWS_LIST);

            for (int i = 0; i < previewsJSONArray.length(); i++) {
                JSONObject previewJSONObject = previewsJSONArray.getJSONObject(i);
                Preview preview = new Preview();
                preview.fillObjectFromJSON(previewJSONObject);

                // Overwrite the stored initial duration with the issue's current preview duration
                preview.initialPreviewDuration = genericMagDataHolder.getIssueByContentId(preview.contentId).getPreviewDurationInSeconds();

                previewsList.add(preview);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return true if the content has a preview duration and no preview time has been spent on it yet
     *
     * @param contentId compared contentId
     * @return true if the preview session for contentId has not started yet
     */
    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        int previewDurationInSeconds = genericMagDataHolder.getIssueByContentId(contentId).getPreviewDurationInSeconds();

        // Needs a non-zero preview duration for the issue and no spent time recorded for the
        // content.
        return previewDurationInSeconds != 0 && getPreviewForContentId(contentId).spentPreviewDuration <= 0;
    }

    /**
     * Convert second to an array of minute and second.
     *
     * @param durationInSeconds the duration in second.
     * @return an array of minute and second.
     */
    public int[] getDurationInMinutesAndSeconds(int durationInSeconds) {
        // For example, 125 gives {2, 5}.
        return new int[]{durationInSeconds / 60, durationInSeconds % 60};
    }

    /**
     * Return the preview associated to a content, otherwise a new empty preview
     *
     * @param contentId
     * @return The corresponding preview or a new empty one
     */
    public Preview getPreviewForContentId(String contentId) {
        for (Preview preview : previewsList) {
            if (TextUtils.equals(preview.contentId, contentId)) {
                return preview;
            }
        }
        // The returned placeholder is not added to the list, so changes to it are never saved.
        return new Preview();
    }

    /**
     * Add a preview to the previewsList
     *
     * @param contentId       The content id
     * @param previewDuration Duration of the preview
     */
    public void addPreviewForContentId(String contentId, int previewDuration) {
        Preview preview = new Preview(contentId, previewDuration);
        // Duplicates are detected with Preview.equals.
        if (!previewsList.contains(preview)) {
            previewsList.add(preview);
        }
    }

    /**
     * Start the preview timer
     *
     */
    public void startPreviewForContentId(String contentId, final Runnable onFinishedAction) {
        final Preview preview = previewManager.getPreviewForContentId(contentId);

        // Remaining seconds. For example, initial 300 and spent 120 give a 180 s countdown.
        long previewTime = preview.initialPreviewDuration - preview.spentPreviewDuration;

        countDownTimer = new CountDownTimer(previewTime * DateUtils.SECOND_IN_MILLIS, UPDATE_PERIOD) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Counts against the initial duration. For example, initial 300 and 179500 ms left
                // give 300 - 179 = 121 spent, because the integer division truncates.
                preview.spentPreviewDuration = preview.initialPreviewDuration - (millisUntilFinished / DateUtils.SECOND_IN_MILLIS);
            }

            @Override
            public void onFinish() {
                // Ensure spentPreviewDuration is the same as initialPreviewDuration
                preview.spentPreviewDuration = preview.initialPreviewDuration;
                if (onFinishedAction != null) {
                    onFinishedAction.run();
                }
            }
        }.start();

    }

    /**
     * Pause the preview timer
     */
    public void pausePreview() {
        // Saves the spent time from the last tick, then stops the countdown.
        previewManager.savePreviewsData();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Remove a preview to the previewsList
     *
     * @param contentId The content id
     */
    public void removePreviewForContentId(String contentId) {
        for (Iterator<Preview> iterator = previewsList.iterator(); iterator.hasNext(); ) {
            Preview preview = iterator.next();
            if (TextUtils.equals(preview.contentId, contentId)) {
                iterator.remove();
                // Persists immediately and stops at the first match.
                savePreviewsData();
                return;
            }
        }
    }

    /**
     * Store the previews list in rootJSONObject and save it in the local file previews.
     */
    public void savePreviewsData() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, storePreviewsListToJSONObject().toString(), null);
    }

    /**
     * Store the previews list in rootJSONObject
     *
     * @return rootJSONObject, or null if the list could not be stored
     */
    private JSONObject storePreviewsListToJSONObject() {
        try {
            JSONArray previewLinksJSONArray = new JSONArray();
            for (Preview preview : previewsList) {
                previewLinksJSONArray.put(preview.parseToJSON());
            }
            // Only this key is replaced, so other keys in the root object are preserved.
            rootJSONObject.put(PREVIEWS_LIST, previewLinksJSONArray);
            return rootJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface PreviewManagerCallback {
        void onPreviewPeriodHasFinished();
    }

    public void setPreviewManagerCallback(PreviewManagerCallback previewManagerCallback) {
        this.previewManagerCallback = previewManagerCallback;
    }

    /**
     * The older reader's start: the content gets a preview of that length if it has none yet,
     * then its remaining time runs down to the callback.
     */
    public void startPreviewForContentId(String contentId, int previewDurationInSeconds) {
        addPreviewForContentId(contentId, previewDurationInSeconds);
        startPreviewForContentId(contentId, () -> previewManagerCallback.onPreviewPeriodHasFinished());
    }
}
