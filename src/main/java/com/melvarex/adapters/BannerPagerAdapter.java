/*
 * Drives an image banner pager whose pages each show a background image and a foreground image and
 * report taps through a shared listener. With two or more images the page count is huge and
 * positions are folded back onto the list by modulo, so swiping runs past the last image back to
 * the first. With one image there is a single page, and with no list there are none. The image and
 * the listener live in fragment fields that both getItem and instantiateItem assign, and each page
 * fills its view on a later main-thread message.
 */
package com.melvarex.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.BannerEntry;
import com.melvarex.views.overview.BannerItemView;

import java.util.List;

public class BannerPagerAdapter extends FragmentStatePagerAdapter {

    private List<BannerEntry.BannerImage> bannerImageList;
    private BannerImageClickListener bannerImageClickListener;

    public BannerPagerAdapter(@NonNull FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        // Two or more images give Integer.MAX_VALUE pages, so swiping forward practically never
        // reaches an end. One image gives 1, and a null or empty list gives 0.
        return bannerImageList != null && bannerImageList.size() > 1 ?
                Integer.MAX_VALUE : bannerImageList == null ? 0 : bannerImageList.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Folds the page position onto the list: with 3 images, position 7 gives index 1. An empty
        // list never reaches here, because getCount is then 0.
        int index = position % bannerImageList.size();
        return BannerImageFragment.newInstance(bannerImageList.get(index), bannerImageClickListener);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A page the pager restored after a recreation was built by its no-argument constructor,
        // so it gets its image and listener here, as a page from getItem does.
        BannerImageFragment bannerImageFragment = (BannerImageFragment) super.instantiateItem(container, position);
        // Uses the same modulo fold as getItem, so a restored page shows the image for its looped
        // position.
        bannerImageFragment.bannerImage = bannerImageList.get(position % bannerImageList.size());
        bannerImageFragment.bannerImageClickListener = bannerImageClickListener;
        return bannerImageFragment;
    }

    /**
     * Stores the reference only; getCount depends on this list, so the pager must be notified
     * after it changes.
     */
    public void setImagesList(List<BannerEntry.BannerImage> imagesList) {
        this.bannerImageList = imagesList;
    }

    public void setBannerImageClickListener(BannerImageClickListener bannerImageClickListener) {
        this.bannerImageClickListener = bannerImageClickListener;
    }

    public static class BannerImageFragment extends Fragment {

        private BannerEntry.BannerImage bannerImage;
        private BannerItemView bannerItemView;
        private BannerImageClickListener bannerImageClickListener;

        /**
         * Fields are set directly instead of through an arguments Bundle, so the image and
         * listener live only in this instance; instantiateItem sets them again on a restored page.
         */
        public static BannerImageFragment newInstance(BannerEntry.BannerImage bannerImage, BannerImageClickListener bannerImageClickListener) {
            BannerImageFragment bannerImageFragment = new BannerImageFragment();
            bannerImageFragment.bannerImage = bannerImage;
            bannerImageFragment.bannerImageClickListener = bannerImageClickListener;
            return bannerImageFragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            bannerItemView = (BannerItemView) inflater.inflate(R.layout.overview_banner_item_layout, container, false);
            return bannerItemView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            // The fields are read when this posted task runs, and the tap lambda reads them again
            // on each tap, so reassignments by instantiateItem are picked up.
            view.post(() -> {
                BannerItemView.BannerItemViewAdapter bannerItemViewAdapter = new BannerItemView.BannerItemViewAdapter();
                bannerItemViewAdapter.backgroundImageUrl = bannerImage.getBackgroundImageUrl();
                bannerItemViewAdapter.foregroundImageUrl = bannerImage.getForegroundImageUrl();

                bannerItemView.fillViewWithData(bannerItemViewAdapter);
                view.setOnClickListener(v -> bannerImageClickListener.onBannerImageClicked(bannerImage));
            });
        }
    }

    /**
     * Callback through which banner pages report the tapped image.
     */
    public interface BannerImageClickListener {
        void onBannerImageClicked(BannerEntry.BannerImage bannerImage);
    }
}
