/*
 * A full-screen dialog that shows a rail of page thumbnails for jumping to a page. onCreate gets
 * the ReaderDataHolder. onViewCreated finds the ReaderViewController fragment and builds one item
 * model per page, in display order. Tapping the cover or a page calls goToPage and then dismisses
 * the dialog. For right-to-left reading, the item order and the slider are both reversed. The
 * window animation is replaced on pause and restored 500 ms after resume.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.reader.RailwayItemView.RailwayItemViewAdapter;
import com.melvarex.reader.RailwayItemView.ThumbnailAlignment;
import com.melvarex.reader.RailwayView.RailwayViewAdapter;
import com.melvarex.reader.RailwayView.RailwayViewCallback;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderDataHolder.LandscapeMode;
import com.melvarex.viewer.controller.ReaderDataHolder.ReaderOrientation;
import com.melvarex.viewer.controller.ReaderDataHolder.ReadingDirection;
import com.melvarex.viewer.controller.ReaderViewController;

public class RailwayFragment extends AppCompatDialogFragment {

    private RailwayView railwayView;
    private ReaderViewController readerViewController;
    private ReaderDataHolder readerDataHolder;
    /**
     * These callbacks use readerViewController, which is only assigned in onViewCreated.
     */
    private final RailwayViewCallback railwayViewCallback = new RailwayViewCallback() {
        @Override
        public void onCoverThumbClicked() {
            // In right-to-left reading the cover goes to the last index: with 10 pages it calls
            // goToPage(9). In left-to-right reading it goes to page 0.
            final int pageIndex = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT ?
                    readerDataHolder.getDocumentPagesCount() - 1 : 0;
            readerViewController.goToPage(pageIndex);
            dismissAllowingStateLoss();
        }

        @Override
        public void onPageClickedAtIndex(int pageIndex) {
            readerViewController.goToPage(pageIndex);
            dismissAllowingStateLoss();
        }
    };

    public static RailwayFragment newInstance() {
        return new RailwayFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME combined with the full-screen theme removes the dialog's frame.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_railway_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires the parent fragment manager to hold a ReaderViewController in
        // R.id.reader_fragment_layout; otherwise the cast fails or the field is null.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // The cast requires reader_railway_layout to have a RailwayView as its root.
        railwayView = (RailwayView) view;
        railwayView.setRailwayViewCallback(railwayViewCallback);
        fillViewAdaptersFromModel();
    }

    private void fillViewAdaptersFromModel() {
        final RailwayViewAdapter railwayViewAdapter = new RailwayViewAdapter();
        // The slider value is 0-based. It is rounded and 1 is added, so a value of 4.6 is labelled
        // page 6.
        railwayViewAdapter.labelFormatter = sliderValue -> getString(R.string.page_number, Math.round(sliderValue) + 1);
        railwayViewAdapter.coverFilePath = readerDataHolder.getThumbnailPathAtIndex(0);
        railwayViewAdapter.isSliderInverted = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT;
        // splitPDF is true in single-page landscape mode or when the activity is locked to
        // portrait. In that case every thumbnail is centred.
        final boolean splitPDF = readerDataHolder.getLandscapeMode() == LandscapeMode.SINGLE_PAGE_ONLY ||
                ((ReaderActivity) requireActivity()).getReaderOrientation() == ReaderOrientation.PORTRAIT_ONLY;

        for (int i = 0; i < readerDataHolder.getDocumentPagesCount(); i++) {
            final RailwayItemViewAdapter railwayItemViewAdapter = new RailwayItemViewAdapter();
            // Right-to-left reading reverses the order. With 10 pages, i = 0 shows model index 9,
            // so the rail runs from the last page to the first.
            final int modelPositionIndex = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT
                    ? readerDataHolder.getDocumentPagesCount() - 1 - i : i;
            // Marks every page in the current page list as selected, so both pages of a displayed
            // spread are highlighted.
            railwayItemViewAdapter.isSelected = readerViewController.getCurrentPageIndexList().contains(modelPositionIndex);
            railwayItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(modelPositionIndex);
            railwayItemViewAdapter.pageNumber = modelPositionIndex + 1;
            railwayItemViewAdapter.thumbnailAlignment = getThumbnailAlignment(modelPositionIndex, splitPDF);
            railwayViewAdapter.railwayItemViewAdapterList.add(railwayItemViewAdapter);
        }

        railwayView.fillViewWithData(railwayViewAdapter);
    }

    /**
     * Receives the model page index from the loop above. The cover (index 0) is centred, and so is
     * the last page when the page count is even. For left-to-right reading, index 1 (page 2) leans
     * right and index 2 (page 3) leans left, so the two halves of a spread face each other.
     * Right-to-left reading mirrors this.
     */
    private ThumbnailAlignment getThumbnailAlignment(int viewPosition, boolean splitPDF) {
        final boolean isLastThumb = viewPosition == readerDataHolder.getDocumentPagesCount() - 1
                && readerDataHolder.getDocumentPagesCount() % 2 == 0;
        if (splitPDF || viewPosition == 0 || isLastThumb)
            return ThumbnailAlignment.CENTER;

        if (viewPosition % 2 == 1) //even page number
            return readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT ? ThumbnailAlignment.TO_LEFT : ThumbnailAlignment.TO_RIGHT;

        return readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT ? ThumbnailAlignment.TO_RIGHT : ThumbnailAlignment.TO_LEFT;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        // Centres the rail on the current page once the dialog is shown, when the view already
        // exists. The rail is inverted only for right-to-left reading in landscape.
        dialog.setOnShowListener(dialogInterface -> {
            final boolean isInverted = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT &&
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            railwayView.centerRailwayAtPosition(readerViewController.getCurrentPageIndex(), isInverted);
        });
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replaces the slide animation while the dialog is paused. onResume restores the slide
        // animation.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If there is no view, nothing is restored. The delayed action also checks that the dialog
        // still exists before restoring the slide animation.
        if (getView() == null)
            return;

        getView().postDelayed(() -> {
            if (getDialog() != null)
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
        }, 500);
    }
}
