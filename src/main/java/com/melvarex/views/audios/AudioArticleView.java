/*
 * Draws one row of an audio list: an index number on the left, a duration on the right, a title
 * filling the gap between them and a thin translucent separator along the bottom. The children
 * come from inflated XML and are bound in onFinishInflate, setArticleData fills them, and
 * setSelected keeps a flag that drives the row background. onMeasure and onLayout share fixed 30
 * px gutters, so the title width computed in one must match the gap left in the other.
 */
package com.melvarex.views.audios;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

public class AudioArticleView extends LinearLayout {

    /**
     * Selection state reported by setSelected and isSelected, kept apart from View's own selected
     * state.
     */
    private boolean isSelected;

    /**
     * Receives the list position of a clicked row.
     */
    public interface AudioArticleViewCallback {
        void onAudioArticleClicked(int position);
    }

    private TextView articleIndex;
    private TextView articleTitle;
    private TextView articleDuration;
    private View articleSeparator;

    public AudioArticleView(Context context) {
        super(context);
    }

    public AudioArticleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioArticleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        articleIndex = findViewById(R.id.articleIndex);
        articleTitle = findViewById(R.id.articleTitle);
        articleDuration = findViewById(R.id.articleDuration);

        articleSeparator = findViewById(R.id.articleSeparator);
        // Alpha 40 of 255 gives a faint black line over whatever background the row has.
        articleSeparator.setBackgroundColor(Color.argb(40,0,0,0));

    }

    public void setArticleData( int number, String text, String duration) {
        articleIndex.setText(String.valueOf(number));
        articleTitle.setText(text);
        articleDuration.setText(duration);

    }

    /**
     * super.setSelected is not called, so only this flag and the background change and the
     * drawable state of the row and its children stays as it was. A selected row gets the primary
     * colour passed through Utils.adjustAlpha with 0.2f, an unselected one a transparent
     * background.
     */
    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;

        if(isSelected) {
            setBackgroundColor(Utils.adjustAlpha(ContextCompat.getColor(getContext(), R.color.colorPrimary),0.2f));
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Index and duration get their natural width, the title the space onLayout leaves it
        // between them (four 30 px gutters), and each the full row height, so its own gravity
        // decides the vertical placement of the text.
        articleIndex.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        articleDuration.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Example: width 1080, index 40 wide and duration 100 wide leave 1080 - 120 - 40 - 100 =
        // 820 for the title; Math.max keeps the size at 0 rather than negative in a too narrow
        // row.
        articleTitle.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - 120 - articleIndex.getMeasuredWidth() - articleDuration.getMeasuredWidth()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));


        // 1 dp converted to pixels and truncated, so at density 2.75 the separator is 2 px tall.
        int separatorHeight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1 , getResources().getDisplayMetrics());
        articleSeparator.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(separatorHeight, MeasureSpec.EXACTLY));


        this.setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        var height = bottom - top;

        // Each text child spans from the top to its measured height, which is the row height
        // because onMeasure asked for it EXACTLY. With the example above the index sits at 30 to
        // 70, the duration at 950 to 1050 and the title at 100 to 920.
        int articleIndexLeft = 30;
        int articleIndexRight = articleIndexLeft + articleIndex.getMeasuredWidth();
        int articleIndexBottom = articleIndex.getMeasuredHeight();
        articleIndex.layout(articleIndexLeft, 0, articleIndexRight, articleIndexBottom);

        int articleDurationRight =  right - left  - 30;
        int articleDurationLeft = articleDurationRight - articleDuration.getMeasuredWidth();
        int articleDurationBottom = articleDuration.getMeasuredHeight();
        articleDuration.layout(articleDurationLeft, 0, articleDurationRight, articleDurationBottom);

        int articleTitleLeft = articleIndexRight + 30;
        int articleTitleRight = articleDurationLeft - 30;
        int articleTitleBottom = articleTitle.getMeasuredHeight();
        articleTitle.layout(articleTitleLeft, 0, articleTitleRight, articleTitleBottom);

        // The separator runs from the left gutter to the duration's right edge, on the bottom
        // pixels of the row.
        int articleSeparatorLeft = 30;
        int articleSeparatorRight = articleDurationRight;
        int articleSeparatorBottom = height;
        int articleSeparatorTop = height - articleSeparator.getMeasuredHeight();
        articleSeparator.layout(articleSeparatorLeft, articleSeparatorTop,articleSeparatorRight, articleSeparatorBottom);
    }

}
