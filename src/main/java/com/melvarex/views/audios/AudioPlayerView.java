/*
 * Builds a compact audio player bar entirely in code: a play button with a loading spinner in the
 * same place, title and subtitle labels, an expand button, and a second row with elapsed time,
 * duration, a seek slider and a next button. Playback itself lives in the AudioPlayerManager
 * singleton; this view forwards play, pause, seek and next to it and is told about progress
 * through updatePlayInfo, updateSlideProgress and updatePlayPauseButton. configure must be called
 * first, since it stores the issue that the play check and updatePlayInfo read. The isExpanded
 * flag is shared by toggleExpansion and onMeasure, which both turn it into a height of 60 or 150
 * dp.
 */
package com.melvarex.views.audios;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AudioPlayerManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;

public class AudioPlayerView extends ViewGroup {

    /**
     * False at start, so the first measure gives the collapsed 60 dp height even though the
     * second-row children begin VISIBLE.
     */
    private boolean isExpanded = false;
    /**
     * Set by configure; togglePlayPause checks its ownership and may hand it to the manager, and
     * updatePlayInfo reads its name.
     */
    private Issue issue;

    private Button playButton;
    private ProgressBar loadingIndicator;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private Button expandButton;
    private TextView elapsedTimeLabel;
    private TextView durationLabel;
    private Button forwardButton;
    private SeekBar audioSlider;

    public AudioPlayerView(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // Initialisation des vues
    private void init(Context context) {
        // Every constructor runs this, so the children exist whether the view is created in code
        // or inflated from XML.
        this.setBackgroundResource(R.drawable.audio_player_rounded_corners);

        playButton = new Button(context);
        playButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_player_play));
        playButton.setOnClickListener( v -> {
            togglePlayPause();
        });
        addView(playButton);

        loadingIndicator = new ProgressBar(context);
        loadingIndicator.setIndeterminateTintList(ContextCompat.getColorStateList(context, android.R.color.white));
        // The spinner starts hidden; showLoader and hideLoader swap it with the play button, and
        // onLayout gives both the same bounds.
        loadingIndicator.setVisibility(GONE);
        addView(loadingIndicator);

        titleLabel = new TextView(context);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setText("Titre");
        titleLabel.setTextSize(16);
        titleLabel.setTypeface(null, Typeface.BOLD);
        addView(titleLabel);

        subtitleLabel = new TextView(context);
        subtitleLabel.setTextColor(Color.WHITE);
        subtitleLabel.setText("Sous-titre");
        subtitleLabel.setTextSize(14);
        addView(subtitleLabel);

        expandButton = new Button(context);
        expandButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_player_expand));
        expandButton.setOnClickListener( v -> {
            toggleExpansion();
        });
        addView(expandButton);

        elapsedTimeLabel = new TextView(context);
        elapsedTimeLabel.setTextColor(Color.WHITE);
        elapsedTimeLabel.setText("00:00");
        elapsedTimeLabel.setTextSize(12);
        addView(elapsedTimeLabel);

        durationLabel = new TextView(context);
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setText("00:00");
        durationLabel.setTextSize(12);
        addView(durationLabel);

        forwardButton = new Button(context);
        forwardButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_player_next));
        forwardButton.setOnClickListener( v -> {
            nextTrack();
        });
        addView(forwardButton);

        audioSlider = new SeekBar(context);
        // setMin exists only from API 26; on older versions the minimum is already 0, so the range
        // is 0 to 100 either way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            audioSlider.setMin(0);
        }
        // Progress runs from 0 to 100. The value sent to seekTo on release and the value given to
        // updateSlideProgress are on this scale, not a time.
        audioSlider.setMax(100);

        // SRC_IN keeps each drawable's shape and alpha and paints it white.
        audioSlider.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        audioSlider.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        audioSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the finger lifts, not while dragging, and carries the
                // 0 to 100 progress value.
                int currentSliderPosition = seekBar.getProgress();
                AudioPlayerManager.getInstance(getContext()).seekTo(currentSliderPosition);
            }
        });

        addView(audioSlider);
    }

    // Méthode pour basculer entre les états de lecture et pause
    private void togglePlayPause() {
        // When the issue is owned, the manager's isPlaying flag picks the action and the button
        // then shows the opposite icon; otherwise an information dialog appears and playback is
        // left alone.
        if (SecureDataHandler.getSecureDataHandler().isIssueOwned(issue)) {
            // Logique pour démarrer ou mettre en pause la lecture audio
            var audioPlayerManager = AudioPlayerManager.getInstance(getContext());
            if (audioPlayerManager.isPlaying) {
                audioPlayerManager.pause();
                playButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_player_play));
            } else {
                // This view's issue is given to the manager only when it has none, so a different
                // issue already loaded there is not replaced here.
                if( audioPlayerManager.getIssue() == null) {
                    audioPlayerManager.setIssue(issue);
                }
                audioPlayerManager.play(getContext());
                playButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_player_pause));
            }
        } else {

            String defaultAlertTitle = getContext().getString(R.string.information);
            String defaultAlertMessage = getContext().getString(R.string.main_edition_required_message);
            String defaultAlertOk = getContext().getString(R.string.ok);

            final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(defaultAlertTitle);
            dialog.setMessage(defaultAlertMessage);
            // The button has no action of its own; clicking it just closes the dialog, as
            // AlertDialog buttons do by default.
            dialog.setPositiveButton(defaultAlertOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            final AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    public void showLoader() {
        playButton.setVisibility(GONE);
        loadingIndicator.setVisibility(VISIBLE);
    }

    public void hideLoader() {
        playButton.setVisibility(VISIBLE);
        loadingIndicator.setVisibility(GONE);
    }

    private void nextTrack() {
        AudioPlayerManager.getInstance(getContext()).next(getContext());
    }

    // Configuration des detailles de la piste
    public void configure(String title, Issue issue) {
        this.issue = issue;
        titleLabel.setText(title);
        subtitleLabel.setText(issue.issueName);
    }

    // Methode de mise a jours des details de la piste
    public void updatePlayInfo(String title, String duration, String currentTime){
        // Update UI elements with the provided values
        titleLabel.setText(title);
        // Reads issue.issueName, so configure must have set the issue before the first update.
        subtitleLabel.setText(issue.issueName);
        durationLabel.setText(duration);
        elapsedTimeLabel.setText(currentTime);
    }

    // Methode de mise a jour de la progression du silder du player audio
    public void updateSlideProgress(int slideValue){
        // slideValue is on the 0 to 100 scale; setting it from code sends no seek, since only
        // onStopTrackingTouch calls seekTo.
        audioSlider.setProgress(slideValue);
    }

    private void toggleExpansion() {
        ViewGroup parentLayout = (ViewGroup) getParent();
        // Without a parent there is nothing to animate in, so the call does nothing and isExpanded
        // keeps its value.
        if (parentLayout == null) {
            return;
        }

        isExpanded = !isExpanded;

        // The transition must start before the height and visibilities change so that it captures
        // the old state and animates to the new one.
        TransitionManager.beginDelayedTransition(parentLayout);
        ViewGroup.LayoutParams params = this.getLayoutParams();

        float scale = getResources().getDisplayMetrics().density;
        // isExpanded must be flipped before setLayoutParams, because the relayout it requests runs
        // onMeasure, which derives the same 60 or 150 dp from the flag; at density 3 this is 180
        // or 450 px.
        params.height = (int) ((isExpanded ? 150 : 60) * scale);
        this.setLayoutParams(params);

        // Collapsing hides the second row and expanding shows it; GONE children are still measured
        // and laid out by the code below but not drawn.
        if(!isExpanded) {
            expandButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_player_expand));
            elapsedTimeLabel.setVisibility(GONE);
            durationLabel.setVisibility(GONE);
            audioSlider.setVisibility(GONE);
            forwardButton.setVisibility(GONE);
        } else {
            expandButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_player_collapse));
            elapsedTimeLabel.setVisibility(VISIBLE);
            durationLabel.setVisibility(VISIBLE);
            audioSlider.setVisibility(VISIBLE);
            forwardButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the icon from the manager's isPlaying flag alone, unlike togglePlayPause, which also
     * changes playback.
     */
    public void updatePlayPauseButton()  {
        var audioPlayerManager = AudioPlayerManager.getInstance(getContext());
        if( audioPlayerManager.isPlaying) {
            // afficher le bouton pause
            playButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_player_pause));
        } else {
            // Afficher le bouton play
            playButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_player_play));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure records default dimensions that setMeasuredDimension then replaces: the
        // width offered by the parent and a height chosen only by isExpanded, whatever the height
        // spec says.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        float scale = getResources().getDisplayMetrics().density;
        int height = (int) ((isExpanded ? 150 : 60) * scale);

        this.setMeasuredDimension(width, height);

        // Buttons and spinner are 30 dp squares, 90 px at density 3; the labels and slider are
        // measured unconstrained for their natural sizes, though onLayout sets the title, subtitle
        // and slider widths itself.
        int buttonSize = (int) (30 * scale);
        playButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        loadingIndicator.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        titleLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        subtitleLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        expandButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        elapsedTimeLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        durationLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        forwardButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        audioSlider.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float scale = getResources().getDisplayMetrics().density;
        // Margins of 10, 15, 20 and 50 dp; at density 3 they are 30, 45, 60 and 150 px, the values
        // used in the examples below with width 1080.
        int buttonMargin1 = (int) (10 * scale);
        int buttonMargin2 = (int) (15 * scale);
        int buttonMargin3 = (int) (20 * scale);
        int buttonMargin4 = (int) (50 * scale);

        int playBottom = buttonMargin2 + playButton.getMeasuredHeight();
        int playRight = buttonMargin3 + playButton.getMeasuredWidth();
        // Play button and spinner both take (60, 45) to (150, 135) in the example.
        playButton.layout(buttonMargin3, buttonMargin2, playRight, playBottom);
        loadingIndicator.layout(buttonMargin3, buttonMargin2, playRight, playBottom);

        // The expand button mirrors the play button at the right edge, 930 to 1020 in the example.
        int expandRight = right - left - buttonMargin3;
        int expandLeft = expandRight - expandButton.getMeasuredWidth();
        int expandBottom = buttonMargin2 + expandButton.getMeasuredHeight() ;
        expandButton.layout(expandLeft, buttonMargin2, expandRight, expandBottom);

        // The title spans from 15 dp after the play button to 15 dp before the expand button, 195
        // to 885 in the example, and the subtitle sits directly under it.
        int titleLeft = playRight + buttonMargin2;
        int titleRight = expandLeft - buttonMargin2;
        int titleBottom = buttonMargin1 + titleLabel.getMeasuredHeight();
        titleLabel.layout(titleLeft, buttonMargin1, titleRight, titleBottom);

        int subtitleBottom = titleBottom + subtitleLabel.getMeasuredHeight();
        subtitleLabel.layout(titleLeft, titleBottom, titleRight, subtitleBottom);

        int forwardLeft = expandRight - forwardButton.getMeasuredWidth();
        // The second row starts 50 dp below the buttons: top 135 + 150 = 285 and bottom 375 in the
        // example, inside the 450 px expanded height but below the 180 px collapsed one.
        int forwardTop = expandBottom + buttonMargin4;
        int forwardBottom = forwardTop + forwardButton.getMeasuredHeight();
        forwardButton.layout(forwardLeft, forwardTop, expandRight, forwardBottom);

        int audioSliderLeft = buttonMargin1;
        // The slider fills from the left margin to 20 dp before the next button, 30 to 870 in the
        // example, sharing that button's top and bottom.
        int audioSliderRight = forwardLeft - buttonMargin3;
        int audioSliderTop = forwardTop;
        int audioSliderBottom = forwardBottom;
        audioSlider.layout(audioSliderLeft, audioSliderTop, audioSliderRight, audioSliderBottom);

        // Both time labels sit right above the slider, inset from its ends by a third of their own
        // widths: a 60 px label starts at 30 + 20 = 50, and a matching duration label ends at 870
        // - 20 = 850.
        int elapsedTimeLeft = buttonMargin1 + (elapsedTimeLabel.getMeasuredWidth() / 3);
        int elapsedTimeRight = elapsedTimeLeft + elapsedTimeLabel.getMeasuredWidth();
        int elapsedTimeTop = audioSliderTop - elapsedTimeLabel.getMeasuredHeight();
        int elapsedTimeBottom = audioSliderTop;

        elapsedTimeLabel.layout(elapsedTimeLeft, elapsedTimeTop, elapsedTimeRight, elapsedTimeBottom);

        int durationTimeRight = audioSliderRight  -  (durationLabel.getMeasuredWidth() /3);
        int durationTimeLeft = durationTimeRight  - durationLabel.getMeasuredWidth();
        // The top uses the elapsed label's height, so the two time labels share a top edge.
        int durationTimeTop = audioSliderTop - elapsedTimeLabel.getMeasuredHeight();
        int durationTimeBottom = audioSliderTop;
        durationLabel.layout(durationTimeLeft, durationTimeTop, durationTimeRight, durationTimeBottom);

    }


    // Permet que la vue consomme l'évenement tactile et l'empêcher le parent de l'obtenir
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Ne rien faire ici, cela empêche le clic sur la vue de le transmettre à son parent
        return true;
    }

}
