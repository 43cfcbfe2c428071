/*
 * Feeds a playlist for one issue. Row 0 is a header, the following rows are articles with their
 * title and duration, and a null last entry becomes a blank spacer. One row is marked selected.
 * Tapping an article moves that mark, and if the issue is owned, makes the shared audio player
 * switch to this issue when needed and play the matching article; otherwise it shows an
 * information dialog. Track changes arrive through updateAudioTrackSelected, which turns a track
 * index into a row by adding one for the header.
 */
package com.melvarex.adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AudioPlayerManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Article;
import com.melvarex.model.Issue;
import com.melvarex.views.audios.AudioArticleView;
import com.melvarex.views.audios.AudioPlaylistHeaderView;
import com.melvarex.views.cover.IssueCoverView;

import java.util.List;
import java.util.Locale;

public class AudioPlaylistRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_AUDIO = 1;
    public static final int VIEW_TYPE_SPACE = 2;

    /**
     * Mixed list whose layout the casts in onBindViewHolder rely on: index 0 must be an
     * AudioPlaylistHeaderView.HeaderViewAdapter, later entries are Article objects, and a null
     * becomes the spacer only in the last slot.
     */
    private final List<Object> dataList;
    /**
     * A row index, not a track index. It starts at 1, the first article just below the header.
     */
    private int selectedItemIndex = 1;

    /**
     * Must be set before any article tap, because the click handler reads its ownership and its
     * contentId.
     */
    private Issue issue;

    public AudioPlaylistRecyclerAdapter(List<Object> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, whatever the list holds there.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        if (position == dataList.size() - 1 && dataList.get(position) == null) {
            return VIEW_TYPE_SPACE;
        }
        return VIEW_TYPE_AUDIO;
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_HEADER) {
            AudioPlaylistHeaderView audioPlaylistHeaderView = (AudioPlaylistHeaderView) layoutInflater.inflate(R.layout.audio_playlist_header_layout, parent, false);
            // Minimum height equals the list's measured height at creation, so the header fills
            // the visible area; before the list is measured this is 0.
            audioPlaylistHeaderView.setMinimumHeight(parent.getMeasuredHeight());
            return new IssueCoverView.IssueViewHolder(audioPlaylistHeaderView);
        }

        if(viewType == VIEW_TYPE_SPACE) {
            View view = new View(parent.getContext());
            // The spacer is 100 dp converted to pixels and truncated, e.g. at density 2.75 it is
            // 275 px tall.
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (100 * parent.getContext().getResources().getDisplayMetrics().density)
            ));
            return new IssueCoverView.IssueViewHolder(view);
        }

        AudioArticleView audioArticleView = (AudioArticleView) layoutInflater.inflate(R.layout.audio_article_view, parent, false);
        return new IssueCoverView.IssueViewHolder(audioArticleView);
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, final int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            AudioPlaylistHeaderView audioPlaylistHeaderView = (AudioPlaylistHeaderView) holder.itemView;
            audioPlaylistHeaderView.bindAdapterToView((AudioPlaylistHeaderView.HeaderViewAdapter) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_SPACE) {
            // Le VIEW_TYPE_SPACE n'a pas besoin de données supplémentaires
        } else if (getItemViewType(position) == VIEW_TYPE_AUDIO) {
            AudioArticleView audioArticleView = (AudioArticleView) holder.itemView;
            Article article = (Article) dataList.get(position);

            audioArticleView.setArticleData(position, article.getArticleTitle(), formatTime(article.getAudioTime()));
            // Selection is reapplied on every bind, so notifying a row is enough to move the
            // highlight.
            audioArticleView.setSelected(selectedItemIndex == position);

            audioArticleView.setOnClickListener(view -> {
                if (SecureDataHandler.getSecureDataHandler().isIssueOwned(this.issue)) {
                    int previouslySelectedItemIndex = selectedItemIndex;
                    // Takes the holder's current position rather than the captured one, which can
                    // be stale after the list shifts. Playback then uses this row minus 1 as the
                    // track index, so row 3 plays track 2.
                    selectedItemIndex = holder.getBindingAdapterPosition();
                    // Both the old row and the new row are rebound, so the highlight leaves one
                    // and appears on the other.
                    notifyItemChanged(previouslySelectedItemIndex);
                    notifyItemChanged(selectedItemIndex);

                    // Vérifier le numéro en cours avant de jouer l'article
                    Issue currentIssue = AudioPlayerManager.getInstance(view.getContext()).getIssue();
                    // The issue is replaced only when none is loaded or its contentId differs, so
                    // tapping another article of the same issue keeps the player's issue as it is.
                    if (currentIssue == null || !currentIssue.contentId.equals(this.issue.contentId)) {
                        // Si le numéro actuel est différent, le remplacer
                        AudioPlayerManager.getInstance(view.getContext()).setIssue(this.issue);
                    }

                    // Déclencher la lecture
                    AudioPlayerManager.getInstance(view.getContext()).playArticle(audioArticleView.getContext(), selectedItemIndex - 1);
                } else {
                    String title = audioArticleView.getContext().getString(R.string.information);
                    String message = audioArticleView.getContext().getString(R.string.main_edition_required_message);
                    String okButtonText = audioArticleView.getContext().getString(R.string.ok);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(audioArticleView.getContext());
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(message);
                    // The empty handler leaves the button with only the dialog's default behaviour
                    // of closing when tapped.
                    alertDialogBuilder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Takes a track index from the player side. Track 0 maps to row 1, and both the old row and
     * the new row are notified so the highlight moves.
     */
    public void updateAudioTrackSelected(int position) {
        int previouslySelectedItemIndex = this.selectedItemIndex;
        this.selectedItemIndex = position + 1;
        notifyItemChanged(previouslySelectedItemIndex);
        notifyItemChanged(selectedItemIndex);
    }

    /**
     * Truncates to whole seconds, then formats minutes:seconds with two-digit seconds. For
     * example, 125900 ms is 125 s, shown as 2:05. Minutes do not roll over into hours, so 3725000
     * ms shows as 62:05.
     */
    public String formatTime(double timeInMilliseconds) {
        int totalSeconds = (int) (timeInMilliseconds / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }
}
