package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.TriangleView;

/**
 * The "à la une" module: its title, the large cover of one issue (with its layer and triangle) and
 * the name. A tap anywhere calls back.
 */
public class ALaUneView extends LinearLayout {

    public interface ALaUneViewCallback {
        void onALaUneViewClicked();
    }

    public static class ALaUneViewAdapter {
        public String rubricName;
        public String coverUrl;
        public String placeHolderUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public String color;
        public String coverName;
        public String accessibilityDescription;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;
    }

    private final TextView titleTextView;
    private final View coverContainer;
    private final ImageView coverImageView;
    private final CoverLayerView coverLayerView;
    private final TriangleView triangleView;
    private final TextView coverNameTextView;
    private ALaUneViewCallback aLaUneViewCallback;

    public ALaUneView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.overview_a_la_une_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        coverContainer = findViewById(R.id.cover_container);
        coverImageView = findViewById(R.id.cover_image_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        triangleView = findViewById(R.id.triangle_view);
        coverNameTextView = findViewById(R.id.cover_name_text_view);
        setOnClickListener(view -> {
            if (aLaUneViewCallback != null) {
                aLaUneViewCallback.onALaUneViewClicked();
            }
        });
    }

    public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback) {
        this.aLaUneViewCallback = aLaUneViewCallback;
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public void bindAdapterToView(ALaUneViewAdapter adapter) {
        titleTextView.setText(adapter.rubricName);
        titleTextView.setVisibility(Utils.isEmptyString(adapter.rubricName) ? GONE : VISIBLE);
        if (!Utils.isEmptyString(adapter.color)) {
            titleTextView.setTextColor(Color.parseColor(adapter.color));
        }
        coverNameTextView.setText(adapter.coverName);
        setContentDescription(adapter.accessibilityDescription);
        if (adapter.coverLayerViewAdapter != null) {
            coverLayerView.fillViewWithData(adapter.coverLayerViewAdapter);
        }
        triangleView.fillViewWithData(adapter.triangleViewAdapter);
        if (Utils.isEmptyString(adapter.coverUrl)) {
            coverImageView.setImageResource(R.drawable.cover_placeholder);
            return;
        }
        // The normal cover shows while the HD one loads; the spare URL replaces a failed HD load.
        Glide.with(getContext().getApplicationContext())
                .load(adapter.coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(adapter.coverSpareUrl)
                        .withImageTimestamp(adapter.coverTimestamp))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .signature(new TimestampGlideSignature(adapter.coverTimestamp)))
                .thumbnail(Glide.with(getContext().getApplicationContext())
                        .load(adapter.placeHolderUrl)
                        .apply(new RequestOptions().signature(new TimestampGlideSignature(adapter.coverTimestamp))))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cover takes half the width on a phone, a third on a tablet, with the covers' ratio.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int coverWidth = getResources().getBoolean(R.bool.deviceIsATablet) ? width / 3 : width / 2;
        ViewGroup.LayoutParams layoutParams = coverContainer.getLayoutParams();
        layoutParams.width = coverWidth;
        layoutParams.height = (int) (coverWidth * 1.294117647);
        triangleView.getLayoutParams().width = coverWidth / 6;
        triangleView.getLayoutParams().height = coverWidth / 6;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
