/*
 * Shows an issue's audio playlist with a player pinned to the bottom, and keeps both in step with
 * the shared AudioPlayerManager. onCreate resolves the issue and its rubric from the contentId
 * argument. onCreateView builds a RelativeLayout with the playlist layered under the player, and
 * configures the player from the issue's first article or from what the manager is already
 * playing. onViewCreated fills the playlist's adapter list and registers this fragment as the
 * manager's callback, and onDestroy unregisters it. The manager's callbacks then refresh the
 * title, duration, elapsed time, slider and selected track.
 */
package com.melvarex.controllers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.AudioPlayerManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Article;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.audios.AudioPlayerView;
import com.melvarex.views.audios.AudioPlaylistHeaderView;
import com.melvarex.views.audios.AudioPlaylistLayout;

public class AudioPlaylistFragment extends Fragment implements AudioPlayerManager.AudioPlayerCallback {
	
	private AudioPlaylistLayout  audioPlaylistLayout;
	private AudioPlayerView      audioPlayerView;
	
	private String          color;
    private Issue           issue;
    private IssueRubric     issueRubric;

	private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private LocalStorageManager localStorageManager;

    /**
     * The values go into the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static AudioPlaylistFragment newInstance(String contentId, String color) {
		AudioPlaylistFragment fragment = new AudioPlaylistFragment();
		
		Bundle b = new Bundle();
		b.putString("contentId", contentId);
		b.putString("color", color);
		
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // requireArguments throws IllegalStateException when no arguments are set, so the fragment
        // must be created through newInstance.
        Bundle fragmentArguments = this.requireArguments();

		String contentId = fragmentArguments.getString("contentId");
		color = fragmentArguments.getString("color");

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
		
		issue = genericMagDataHolder.getIssueByContentId(contentId);
        // issue must be non-null here, because its contentId is read at once.
        issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built in code so the player can sit over the inflated playlist in the same
        // RelativeLayout.
        RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

		audioPlaylistLayout = (AudioPlaylistLayout) inflater.inflate(R.layout.audio_playlist_layout, container, false);
        RelativeLayout.LayoutParams relativeLayoutLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
		audioPlaylistLayout.setLayoutParams(relativeLayoutLayoutParams);
		audioPlaylistLayout.setIssue(issue);
        rootLayout.addView(audioPlaylistLayout);

        audioPlayerView = new AudioPlayerView(getContext());

        RelativeLayout.LayoutParams audioPlayerViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        final float marginInDp = 20;
        final float marginDpFactor = getResources().getDisplayMetrics().density;
        // This converts dp to pixels: 20 dp at density 2.0 gives 40 px, and at 1.5 gives 30 px;
        // the cast drops any fraction.
        final int marginInPixel = (int)(marginInDp * marginDpFactor);

        // The margins are left, top, right and bottom, so the player floats above the bottom edge
        // with no top margin.
        audioPlayerViewLayoutParams.setMargins(marginInPixel, 0, marginInPixel, marginInPixel);
        audioPlayerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        audioPlayerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        audioPlayerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        audioPlayerView.setLayoutParams(audioPlayerViewLayoutParams);

        rootLayout.addView(audioPlayerView);

        // This keeps the player drawn above the playlist.
        audioPlayerView.bringToFront();

        final AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getContext());

        Issue playingIssue = audioPlayerManager.getIssue();

        if (playingIssue == null) {
            // With nothing playing, the player shows the issue's first article; get(0) throws if
            // the issue has no articles.
            Article firstArticle = issue.getArticles().get(0);
            String articleTitle = firstArticle.getArticleTitle();
            audioPlayerView.configure(articleTitle, issue);
        } else {
            // When issue.isNil() is true, the fragment takes over the playing issue and its
            // rubric, and the header and playlist entries built later in onViewCreated use that
            // issue.
            if (issue.isNil()) {
                issue = playingIssue;
                issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);
            }

            Article currentArticle = AudioPlayerManager.getInstance(getContext()).getCurrentArticle();
            String articleTitle = currentArticle.getArticleTitle();

            // The player always shows what is actually playing, even if it belongs to a different
            // issue.
            audioPlayerView.configure(articleTitle, playingIssue);

            // A track is highlighted only when the playlist and the player show the same issue.
            if (issue.contentId.equals(playingIssue.contentId)) {
                final int articleInPlayerIndex = AudioPlayerManager
                        .getInstance(getContext())
                        .getCurrentArticleIndex();

                audioPlaylistLayout.updateAudioTrackSelected(articleInPlayerIndex);
            }
        }

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapters must exist before updateAllViews, and the callback is registered only after
		// the views hold their data.
		downloadIssueCover();
		generateViewAdapters();
		
		audioPlaylistLayout.updateAllViews();

        AudioPlayerManager.getInstance(getContext()).setAudioPlayerCallback(this);
        audioPlayerView.updatePlayPauseButton();
	}
	
	private void downloadIssueCover() {
		ImageFetcher imageFetcher = new ImageFetcher(requireActivity(), issue.coverURL, issue.coverTimestamp, Bitmap.CompressFormat.JPEG);
		// The cover is fetched only if it is not already stored for this URL and timestamp.
		if (imageFetcher.isImageDownloaded() == false) {
			imageFetcher.loadImage();
		}
	}
	
	private void generateViewAdapters() {
		// Clearing first keeps a recreated view from adding the header and articles twice.
		if (audioPlaylistLayout.getViewAdaptersList().isEmpty() == false) {
			audioPlaylistLayout.getViewAdaptersList().clear();
		}

        final AudioPlaylistHeaderView.HeaderViewAdapter headerViewAdapter = new AudioPlaylistHeaderView.HeaderViewAdapter();
        headerViewAdapter.coverUrl = issue.coverHDURL;
        headerViewAdapter.coverTimestamp = issue.coverTimestamp;
        headerViewAdapter.placeHolderUrl = issue.coverURL;
        headerViewAdapter.coverSpareUrl = issue.coverSpareURL;
        headerViewAdapter.title = issue.issueName;
        headerViewAdapter.date = Utils.timestampToDateString(issue.publicationTimestamp);
        headerViewAdapter.accessibilityDescription = this.buildAccessibilityDescription();
        // The header comes first, so articles start at index 1; for three articles the list is
        // header, three articles, then null, five entries in all.
        audioPlaylistLayout.getViewAdaptersList().add(headerViewAdapter);

		for (Article article : issue.getArticles()) {
			audioPlaylistLayout.getViewAdaptersList().add(article);
		}

        // Trailing null entry at the end of the playlist
		audioPlaylistLayout.getViewAdaptersList().add(null);
	}

    private String buildAccessibilityDescription() {
        return "";
    }
	
	/**
	 * Sends a listening tag with the issue's name, code and contentId, the article title, and
	 * fixed "mp3" and "boutique" values; didStartPlaying calls it.
	 */
	public void tagSpeakReflowArticle(String articleName) {
		AnalyticTag analyticTag = AnalyticTag.newInstance("article_reflow_\u00e9cout\u00e9");
		analyticTag.addParameter("nom", issue.issueName);
		analyticTag.addParameter("code", issue.idForPublisher);
		analyticTag.addParameter("contentId", issue.contentId);
		analyticTag.addParameter("articleTitre", articleName);
		analyticTag.addParameter("audioSource", "mp3");
		analyticTag.addParameter("context", "boutique");
		
		AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the callback stops the manager from calling into this fragment's views after it
        // is destroyed.
        AudioPlayerManager.getInstance(getContext()).setAudioPlayerCallback(null);
    }

    @Override
    public void didStartLoading() {
        // Manager state is read on the calling thread and captured in final locals before the view
        // work is handed to the UI thread.
        final AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getContext());

        final Article currentArticle = audioPlayerManager.getCurrentArticle();
        final String audioDuration = audioPlayerManager.getAudioDurationFormatted();

        // runOnUiThread runs the code at once when already on the main thread, and posts it
        // otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Issue issueInPlayer = AudioPlayerManager.getInstance(getContext()).getIssue();

                // The player is reconfigured with this fragment's issue only if that issue is the
                // one loading; otherwise only the play info below changes.
                if (issueInPlayer.contentId.equals(issue.contentId)) {
                    audioPlayerView.configure(currentArticle.getArticleTitle(), issue);
                }

                // A newly loading track shows "00:00" elapsed, an empty slider and the loader
                // until didStartPlaying hides it.
                audioPlayerView.updatePlayInfo(currentArticle.getArticleTitle(), audioDuration, "00:00");
                audioPlayerView.updateSlideProgress(0);
                audioPlayerView.showLoader();
            }
        });
    }

    @Override
    public void didStartPlaying() {
        // View updates are posted, but the analytics tag below is sent on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioPlayerView.updatePlayPauseButton();
                audioPlayerView.hideLoader();
            }
        });

        final AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getContext());
        final Article currentArticle = audioPlayerManager.getCurrentArticle();

        tagSpeakReflowArticle(currentArticle.getArticleTitle());
    }

    @Override
    public void didPause() {
        // This and the callbacks below update the view without posting, so the manager must call
        // them on the main thread. A failed download also ends here, and gives back the play button.
        audioPlayerView.updatePlayPauseButton();
        // The loader stays visible while the manager is still loading.
        if (!AudioPlayerManager.getInstance(getContext()).isLoading) audioPlayerView.hideLoader();
    }

    @Override
    public void didPlay() {
        audioPlayerView.updatePlayPauseButton();
    }

    @Override
    public void didPlayNext() {
        // Moving to the next track resets the elapsed time and slider, and moves the highlight
        // when the playing issue is the one shown.
        final AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getContext());
        final Article currentArticle = audioPlayerManager.getCurrentArticle();
        final String audioDuration = audioPlayerManager.getAudioDurationFormatted();

        audioPlayerView.updatePlayInfo(currentArticle.getArticleTitle(), audioDuration, "00:00");
        audioPlayerView.updateSlideProgress(0);

        Issue issueInPlayer = audioPlayerManager.getIssue();

        if (issue.contentId.equals(issueInPlayer.contentId)) {
            final int articleInPlayerIndex = AudioPlayerManager
                    .getInstance(getContext())
                    .getCurrentArticleIndex();

            audioPlaylistLayout.updateAudioTrackSelected(articleInPlayerIndex);
        }
    }

    @Override
    public void didPlayPrev() {
        // This mirrors didPlayNext for the previous track.
        final AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getContext());
        final Article currentArticle = audioPlayerManager.getCurrentArticle();
        final String audioDuration = audioPlayerManager.getAudioDurationFormatted();

        audioPlayerView.updatePlayInfo(currentArticle.getArticleTitle(), audioDuration, "00:00");
        audioPlayerView.updateSlideProgress(0);

        Issue issueInPlayer = audioPlayerManager.getIssue();

        if (issue.contentId.equals(issueInPlayer.contentId)) {
            final int articleInPlayerIndex = AudioPlayerManager
                    .getInstance(getContext())
                    .getCurrentArticleIndex();

            audioPlaylistLayout.updateAudioTrackSelected(articleInPlayerIndex);
        }
    }

    @Override
    public void onProgressUpdate(int progress) {
        // The slider takes the raw progress value, while the elapsed text comes already formatted
        // from the manager.
        final AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(getContext());
        final Article currentArticle = audioPlayerManager.getCurrentArticle();
        final String audioDuration = audioPlayerManager.getAudioDurationFormatted();
        final String audioProgress = audioPlayerManager.getAudioElapsedFormatted();

        audioPlayerView.updatePlayInfo(currentArticle.getArticleTitle(),audioDuration,audioProgress);
        audioPlayerView.updateSlideProgress(progress);
    }
}
