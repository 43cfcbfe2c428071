/*
 * Lays out a full-screen splash made of three image children that must come from the inflated XML:
 * a background stretched over the whole view, a logo sized from the screen and the drawable's
 * aspect ratio, and a smaller signature logo near the bottom. onFinishInflate binds the children
 * and the three setters decode image files into them. onMeasure must size the logo before the
 * signature, because the signature's width is derived from the logo's measured width. onLayout
 * then centres both logos horizontally using those measured sizes.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.io.File;

public class SplashScreenView extends ViewGroup {

    private ImageView splashBackgroundImageView;

    private ImageView logoImageView;

    private ImageView signatureLogoImageView;

    public SplashScreenView(Context context) {
        super(context);
    }

    public SplashScreenView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashScreenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * The setters and the measure pass dereference these fields, so this must have run first;
     * onFinishInflate calls it once the XML children exist.
     */
    public void initView() {
        splashBackgroundImageView = findViewById(R.id.splash_background_image_view);
        logoImageView = findViewById(R.id.logo_image_view);
        signatureLogoImageView = findViewById(R.id.signature_logo_image_view);
    }

    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded, and
     * setImageBitmap(null) then leaves the background empty.
     */
    public void setBackgroundBitmapFromFile(File backgroundBitmapFile) {
        Bitmap backgroundBitmap = BitmapFactory.decodeFile(backgroundBitmapFile.getAbsolutePath());
        splashBackgroundImageView.setImageBitmap(backgroundBitmap);
    }

    public void setLogoBitmapFromFile(File logoBitmapFile) {
        Bitmap logoBitmap = BitmapFactory.decodeFile(logoBitmapFile.getAbsolutePath());
        logoImageView.setImageBitmap(logoBitmap);
    }

    /**
     * GONE only stops drawing; onMeasure and onLayout still measure and place the signature on
     * every pass.
     */
    public void hideSignatureLogo() {
        signatureLogoImageView.setVisibility(View.GONE);
    }

    public void setSignatureLogoBitmapFromFile(File logoBitmapFile) {
        Bitmap signatureBitmap = BitmapFactory.decodeFile(logoBitmapFile.getAbsolutePath());
        signatureLogoImageView.setImageBitmap(signatureBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        splashBackgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Both stay 0 if the orientation is neither portrait nor landscape, so the logo is then
        // measured at zero size.
        var logoImageViewWidth = 0;
        var logoImageViewHeight = 0;
        // Width over height of the logo drawable, so a logo must already be set when measuring; a
        // 500 by 250 drawable gives 2.0.
        var logoImageRatio = (float) logoImageView.getDrawable().getIntrinsicWidth() / (float) logoImageView.getDrawable().getIntrinsicHeight();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!getResources().getBoolean(R.bool.deviceIsATablet)) {
                // Phones take 75% of the width: with width 1000 and ratio 2.0 the logo is 750 wide
                // and 375 high.
                logoImageViewWidth = (int) ((7.5 * width) / 10);
            } else {
                logoImageViewWidth = (int) (width / GenericConst.GOLDEN_RATIO);
            }

            logoImageViewHeight = (int) (logoImageViewWidth / logoImageRatio);

        }
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //landscape
            logoImageViewWidth = (int) (height / GenericConst.GOLDEN_RATIO);
            logoImageViewHeight = (int) (logoImageViewWidth / logoImageRatio);

        }

        logoImageView.measure(View.MeasureSpec.makeMeasureSpec(logoImageViewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(logoImageViewHeight, View.MeasureSpec.EXACTLY));

        // Tablets replace the width with 0.381966011231047 times the logo's measured width, so a
        // 750 px logo gives a 286 px signature.
        int signatureLogoImageViewWidth = (int) (logoImageView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            signatureLogoImageViewWidth = (int) (logoImageView.getMeasuredWidth() * 0.381966011231047);
        }
        // Only the width is fixed; the UNSPECIFIED height lets the ImageView choose its own, which
        // onLayout reads back.
        signatureLogoImageView.measure(View.MeasureSpec.makeMeasureSpec(signatureLogoImageViewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        var width = right - left;
        var height = bottom - top;

        splashBackgroundImageView.layout(0, 0, width, height);

        var logoImageViewLeft = (width - logoImageView.getMeasuredWidth()) / 2;
        // The logo is centred on a line at 0.381966011231047 of the height: with height 2000 and
        // logo height 375 the centre is 763.9, and since 375 / 2 is integer division (187) the top
        // becomes (int) 576.9 = 576.
        var logoImageViewCenterY = height * 0.381966011231047;
        var logoImageViewTop = (int) (logoImageViewCenterY - (logoImageView.getMeasuredHeight() / 2));
        var logoImageViewRight = logoImageViewLeft + logoImageView.getMeasuredWidth();
        var logoImageViewBottom =  logoImageViewTop + logoImageView.getMeasuredHeight();

        logoImageView.layout( logoImageViewLeft, logoImageViewTop, logoImageViewRight, logoImageViewBottom);

        var signatureLogoImageViewLeft = (width - signatureLogoImageView.getMeasuredWidth()) / 2;
        var signatureLogoImageViewRight = signatureLogoImageViewLeft + signatureLogoImageView.getMeasuredWidth();
        // The signature's bottom edge sits the amount Utils.convertDpToPx returns for 30 above the
        // view's bottom, and its top follows from its measured height.
        var signatureLogoImageViewBottom = height - Utils.convertDpToPx( getContext(), 30 );
        var signatureLogoImageViewTop = signatureLogoImageViewBottom  - signatureLogoImageView.getMeasuredHeight();

        signatureLogoImageView.layout( signatureLogoImageViewLeft, signatureLogoImageViewTop, signatureLogoImageViewRight, signatureLogoImageViewBottom);

    }

}
