/*
 * Shows one reflow article as HTML in a ReflowArticleView and reads it aloud, either from a
 * downloaded per-article MP3 or through TTSHelper speech. newInstance packs the article JSON, zoom
 * factor and an id-to-URL audio map into the arguments. onViewCreated unpacks them, creates the
 * media player and TTS helper, then reads the article HTML on a worker task and posts it to the
 * view. The read button callback either pauses whatever is sounding or starts MP3 or speech, and
 * playbackState records which one is sounding. onPause, setMenuVisibility and onDestroy pause,
 * stop or release playback, and zoom and TTS notification events arrive over EventBus between
 * onCreate and onDestroy.
 */
package com.melvarex.reader.reflow;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AudioPlayerManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ReflowArticle;
import com.melvarex.reader.ReaderEventsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticleFragment extends Fragment {

    /**
     * Keys for the argument bundle; ZOOM_FACTOR is also the key in the saved instance state.
     */
    private static final String ARTICLE_DATA = "articleData";
    private static final String ZOOM_FACTOR = "zoomFactor";
    private static final String AUDIO_IDS = "audioIds"; // Keys for article IDs
    /**
     * Holds the URL list that runs parallel to AUDIO_IDS: entry i of each list together forms one
     * map entry.
     */
    private static final String AUDIO_URLS = "audioUrls";

    /**
     * Records which source the read button last started; NONE means the next click starts playback
     * instead of pausing it. Only onReadTextClicked moves it into a playing state.
     */
    private enum PlaybackState {
        NONE,
        AUDIO_PLAYING,
        TTS_PLAYING
    }
    /**
     * True between onResume and onPause; the prepared listener checks it so that audio finishing
     * its download after the page left the foreground is not started.
     */
    private boolean isActive = false;
    private ReflowArticleView reflowArticleView;

    /**
     * Read from the arguments on first creation and from saved state after recreation, then
     * replaced by each ZoomChangedEvent.
     */
    private float zoomFactor;
    /**
     * Rebuilt from the JSON argument in onViewCreated; its id selects both the HTML files and the
     * audio URL.
     */
    private ReflowArticle reflowArticle;

    // Audio player for MP3
    private MediaPlayer mediaPlayer;
    private PlaybackState playbackState = PlaybackState.NONE;
    /**
     * Maps an article id to its MP3 URL and is rebuilt from the two argument lists; an article
     * with no entry falls back to speech.
     */
    private Map<String, String> articleAudioUrls = new HashMap<>();

    // TTS Helper
    private TTSHelper ttsHelper;

    /**
     * Keeps the read button in step with speech reported by TTSHelper: it shows playing on start
     * and paused on both pause and stop.
     */
    private final TTSHelper.TTSHelperCallback ttsHelperCallback = new TTSHelper.TTSHelperCallback() {
        @Override
        public void onStart() {
            reflowArticleView.setReaderButtonPlaying();
        }

        @Override
        public void onPause() {
            reflowArticleView.setReaderButtonPaused();
        }

        @Override
        public void onStop() {
            reflowArticleView.setReaderButtonPaused();
        }
    };


    /**
     * A Bundle cannot hold a Map, so the audio map is split into two ArrayLists filled in the same
     * iteration order, and onViewCreated zips them back together by index. The article travels as
     * its JSON string.
     */
    public static ReflowArticleFragment newInstance(float zoomFactor, @NonNull ReflowArticle reflowArticle, @NonNull Map<String, String> articleAudioUrls) {
        ReflowArticleFragment reflowArticleFragment = new ReflowArticleFragment();
        Bundle args = new Bundle();
        args.putString(ARTICLE_DATA, reflowArticle.parseToJSON().toString());
        args.putFloat(ZOOM_FACTOR, zoomFactor);

        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (Map.Entry<String, String> entry : articleAudioUrls.entrySet()) {
            ids.add(entry.getKey());
            urls.add(entry.getValue());
        }
        args.putStringArrayList(AUDIO_IDS, ids);
        args.putStringArrayList(AUDIO_URLS, urls);

        reflowArticleFragment.setArguments(args);
        return reflowArticleFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the fragment's whole lifetime, not just its view's, because onDestroy
        // is where it is undone.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root to be a ReflowArticleView. The callback wired here
        // handles both link clicks and the read button.
        reflowArticleView = (ReflowArticleView) inflater.inflate(R.layout.reflow_article_layout, container, false);
        reflowArticleView.setReflowArticleViewCallback(reflowArticleViewCallback);
        return reflowArticleView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing article argument becomes an empty string, and new JSONObject("") then throws,
        // so the parse below fails.
        String articleData = requireArguments().getString(ARTICLE_DATA, "");
        // Saved state takes priority so that a zoom changed through events survives recreation;
        // the 1.0 default applies only when reading the arguments.
        if (savedInstanceState == null) {
            zoomFactor = requireArguments().getFloat(ZOOM_FACTOR, 1.0f);
        } else {
            zoomFactor = savedInstanceState.getFloat(ZOOM_FACTOR);
        }

        // Both lists come from newInstance in matching order, so index i of each list belongs to
        // the same article.
        ArrayList<String> ids = getArguments().getStringArrayList(AUDIO_IDS);
        ArrayList<String> urls = getArguments().getStringArrayList(AUDIO_URLS);
        if (ids != null && urls != null) {
            for (int i = 0; i < ids.size(); i++) {
                articleAudioUrls.put(ids.get(i), urls.get(i));
            }
        }

        reflowArticle = new ReflowArticle();

        // Initialize MediaPlayer
        mediaPlayer = new MediaPlayer();

        // Initialize TTS Helper
        ttsHelper = new TTSHelper(requireActivity());
        ttsHelper.setTTSHelperCallback(ttsHelperCallback);

        // A parse failure is only printed, and loading continues with the article as filled so
        // far.
        try {
            reflowArticle.fillObjectFromJSON(new JSONObject(articleData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String articleId = reflowArticle.id;
        final String publicationReflowPath = ((ReflowActivity) requireActivity()).getReflowPath();
        String encryptedHTMLFilePath = String.format("%s/html/%s_encrypt.html", publicationReflowPath, articleId);
        String unencryptedHTMLFilePath = String.format("%s/html/%s.html", publicationReflowPath, articleId);
        String fixResourcePathsFromHTML = String.format("file://%s/", publicationReflowPath);

        // Reading and decrypting the files run off the main thread; only the WebView load is
        // posted back.
        Utils.executeTask(() -> {
                    String html = "";
                    // The encrypted file is handled first. The plain file is checked second, so
                    // when it exists with content its HTML replaces the decrypted result.
                    File encryptedHTMLFile = new File(encryptedHTMLFilePath);
                    if (encryptedHTMLFile.exists()) {
                        String textFile = GenericFileUtils.readFileFromExternalStorage(encryptedHTMLFile.getPath());
                        String htmlContent = "";
                        if (!Utils.isEmptyString(textFile)) {
                            htmlContent = GenericFileUtils.decodeAndDecryptText(textFile);
                        }
                        if (!Utils.isEmptyString(htmlContent)) {
                            html = formatMediaFilePaths(htmlContent, fixResourcePathsFromHTML);
                        }
                    }
                    File unencryptedHTMLFile = new File(unencryptedHTMLFilePath);
                    if (unencryptedHTMLFile.exists()) {
                        String htmlContent = GenericFileUtils.readFileFromExternalStorage(unencryptedHTMLFile.getPath());
                        if (!Utils.isEmptyString(htmlContent)) {
                            html = formatMediaFilePaths(htmlContent, fixResourcePathsFromHTML);
                        }
                    }
                    // Speech is given the HTML stripped to plain text. If neither file yields
                    // content, both the view and the helper receive empty text.
                    ttsHelper.setTitle(reflowArticle.title);
                    ttsHelper.addText(Utils.textFromHtml(html).toString());

                    // Append some empty lines at the end of the html
                    html += "<br><br><br><br>";
                    // Copied into a final local because the lambda below cannot capture html,
                    // which is reassigned above.
                    final String s = html;
                    // Posting to the view runs the load and the zoom on the main thread.
                    reflowArticleView.post(() -> {
                                reflowArticleView.loadDataToWebView(s);
                                reflowArticleView.setZoomFactor(zoomFactor);
                            }
                    );

                }
        );
    }

    private String formatMediaFilePaths(String htmlContent, String publicationPath) {
        return htmlContent.replace("../", publicationPath);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onViewCreated restores the current zoom instead of the argument's value.
        outState.putFloat(ZOOM_FACTOR, zoomFactor);
    }

    /**
     * Invoked with false when the host hides this fragment's menu, as pagers do for pages that are
     * not current. MP3 is stopped and speech is stopped as the page is hidden.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Stopping, unlike pausing, means the player is no longer playing. A later click therefore
        // skips the pause branch and starts a fresh download.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (!menuVisible) {
                mediaPlayer.stop();
            }
        }
        // The button is reset every time the page is hidden, even when nothing was speaking.
        if (ttsHelper != null) {
            if (!menuVisible) {
                ttsHelper.stop();
                reflowArticleView.setReaderButtonPaused();
            }
        }
    }

    /**
     * Delivered on the main thread, so the view is updated directly; the stored value is what
     * onSaveInstanceState keeps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZoomChangedEvent(final ZoomChangedEvent event) {
        this.zoomFactor = event.getZoomFactor();
        reflowArticleView.setZoomFactor(zoomFactor);
    }


    /**
     * Forwards notification controls to the helper first, then mirrors the state on the button.
     * Any state not listed below leaves the button unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTTSNotificationEvent(final TTSNotificationEvent event) {
        if (ttsHelper != null) {
            ttsHelper.handleTTSNotificationEvent(event);
        }

        // Sync the view with the TTS state
        switch (event.getTTSState()) {
            case STARTED:
                reflowArticleView.setReaderButtonPlaying();
                break;
            case PAUSED:
            case STOPPED:
                reflowArticleView.setReaderButtonPaused();
                break;
        }
    }

    /**
     * Downloads the whole file into the cache before playing. The network work runs on its own
     * thread; a failure is logged and sets the button back to paused.
     */
    private void startAudioWithURL(final String savedUrl) {

        // A URL of only spaces passes the caller's isEmpty check but stops here.
        if (savedUrl == null || savedUrl.trim().isEmpty()) {
            Log.e("AudioPlayer", "URL is null or empty.");
            return;
        }

        // The download blocks, so it runs on its own thread; the caller has already switched the
        // button to playing.
        new Thread(() -> {
            try {
                // Network request and fetching the stream
                String tmpAudioFileTimeOut = String.valueOf(System.currentTimeMillis() / 1000);
                String token = generateToken(tmpAudioFileTimeOut);
                // The signature is computed from the token, so the token must be built first.
                String signToken = generateSignToken(token);

                URL reflowURL = new URL(savedUrl);
                HttpURLConnection reflowURLConnection = (HttpURLConnection) reflowURL.openConnection();
                reflowURLConnection.setRequestProperty("X-MOZZO-TOKEN", token);
                reflowURLConnection.setRequestProperty("X-MOZZO-SIGN", signToken);
                reflowURLConnection.setRequestProperty("X-MOZZO-TS", tmpAudioFileTimeOut);

                // HttpURLConnection throws here on connection failure and on HTTP error status
                // codes, which sends control to the catch block.
                InputStream mp3InputStream = reflowURLConnection.getInputStream();

                // Save stream to a temporary file

                File tempFile = File.createTempFile("audio", "mp3", getContext().getCacheDir());
                // Try-with-resources closes both the network stream and the file even if copying
                // fails. The loop copies 4 KB at a time, so the whole response is on disk before
                // playback is set up.
                try (mp3InputStream; FileOutputStream audioOutput = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = mp3InputStream.read(buffer)) != -1) {
                        audioOutput.write(buffer, 0, bytesRead);
                    }
                }

                // Release previous instance of MediaPlayer
                releaseMediaPlayer();

                // A new player is created for each download. prepareAsync prepares the cached file
                // in the background, and the listener decides whether to start it.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(tempFile.getAbsolutePath());
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(mp -> {
                    // If the page left the foreground while the file was being prepared, the audio
                    // is not started and both state and button revert.
                    if (isActive) {
                        mediaPlayer.start();
                    } else {
                        playbackState = PlaybackState.NONE;
                        reflowArticleView.setReaderButtonPaused();
                    }
                });
            } catch (Exception e) {
                // Any failure in the download or setup is printed, and state and button are reset
                // on the main thread through the view's queue.
                e.printStackTrace();
                reflowArticleView.post(() -> {
                    playbackState = PlaybackState.NONE;
                    reflowArticleView.setReaderButtonPaused();
                });
            }
        }).start();
    }

    /**
     * Stops and releases the player but keeps the reference. startAudioWithURL replaces it
     * afterwards, and onDestroy calls this as the last step.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    /**
     * Passes the app id, the current content id, the article id and the timestamp to the native
     * generateAudioToken, then returns the SHA-1 of that result as the token header value.
     */
    private String generateToken(String tmpAudioFileTimeOut) {
        String appId = AppParameters.APP_ID;
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();

        String contentIdentifier = readerDataHolder.getContentId();
        String articleId = reflowArticle.id;

        String authToken = generateAudioToken(appId, contentIdentifier, articleId, tmpAudioFileTimeOut);
        return Utils.sha1(authToken);
    }

    /**
     * Signs the token with HMAC-SHA256, using the key held by ReaderDataHolder.
     */
    private String generateSignToken(String token) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        String key = readerDataHolder.getPDFKey();
        return Utils.hmacSha256(token, key);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Marks the page as foreground so that a download finishing from now on may start
        // playback.
        isActive = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only a source that is actually sounding. State returns to NONE, so the next click
        // goes to the start branches rather than resuming.
        isActive = false;

        if (playbackState == PlaybackState.TTS_PLAYING && ttsHelper.isSpeakingText()) {
            ttsHelper.pauseText();
            reflowArticleView.setReaderButtonPaused();
            playbackState = PlaybackState.NONE;
        } else if (playbackState == PlaybackState.AUDIO_PLAYING && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            reflowArticleView.setReaderButtonPaused();
            playbackState = PlaybackState.NONE;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistering first ends event delivery before the helper and the player are torn down.
        EventBus.getDefault().unregister(this);
        if (ttsHelper != null) {
            ttsHelper.stop();
        }
        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * Native method whose output generateToken hashes with SHA-1.
     */
    private static native String generateAudioToken(String appId, String contentId, String articleId, String timestamp);

    private final ReflowArticleView.ReflowArticleViewCallback reflowArticleViewCallback = new ReflowArticleView.ReflowArticleViewCallback() {

        @Override
        public void onURLLoad(String url) {
            // The view reports every link. The fixed gallery URL opens the article's images in a
            // dialog when there are any, and every other URL goes to the external browser.
            if (TextUtils.equals(url, "http://melvarex.fake.launchgallery")) {
                if (reflowArticle.getAssociatedImages().size() > 0) {
                    ReflowGalleryFragment reflowGalleryFragment = ReflowGalleryFragment.newInstance(reflowArticle.getAssociatedImages());
                    reflowGalleryFragment.show(getChildFragmentManager(), "reflow_gallery_fragment");
                }
            } else {
                Utils.openWebPageInBrowser(requireContext(), url);
            }
        }

        @Override
        public void onReadTextClicked() {
            // The app's other audio player is paused first so that it does not sound together with
            // this article.
            if (AudioPlayerManager.getInstance(getContext()).isPlaying) {
                AudioPlayerManager.getInstance(getContext()).pause();
            }

            String articleId = reflowArticle.id;
            String savedUrl = articleAudioUrls.get(articleId);

            // Check if TTS is currently playing
            if (playbackState == PlaybackState.TTS_PLAYING && ttsHelper.isSpeakingText()) {
                ttsHelper.pauseText();
                reflowArticleView.setReaderButtonPaused();
                playbackState = PlaybackState.NONE;
            } else if (playbackState == PlaybackState.AUDIO_PLAYING && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                reflowArticleView.setReaderButtonPaused();
                playbackState = PlaybackState.NONE;
            } else if (savedUrl != null && !savedUrl.isEmpty() && Utils.isNetworkReachable(getContext())) {
                // Start new audio playback
                startAudioWithURL(savedUrl);
                // State and button switch to playing at once, before the download completes.
                // startAudioWithURL reverts them on failure or when the page is no longer active;
                // the tag records the source as mp3 or system.
                ReaderEventsManager.getReaderEventsManager().tagSpeakReflowArticle(reflowArticle.title, "mp3");
                playbackState = PlaybackState.AUDIO_PLAYING;
                reflowArticleView.setReaderButtonPlaying();
            } else {
                ttsHelper.readText();
                ReaderEventsManager.getReaderEventsManager().tagSpeakReflowArticle(reflowArticle.title, "system");
                playbackState = PlaybackState.TTS_PLAYING;
                reflowArticleView.setReaderButtonPlaying();
            }
        }

    };

}
