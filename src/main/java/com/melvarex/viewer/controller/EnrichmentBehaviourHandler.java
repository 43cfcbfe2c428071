/*
 * Turns events raised by a page's inline enrichment views into actions: opening full-screen
 * activities, driving other enrichments on the same page, changing page, or opening a browser or
 * mail chooser. Each listener receives only an enrichment id. It resolves that id to its
 * Enrichment model through the page's enrichment list. When an on-page view must be driven, it
 * also resolves the id to the layout child whose tag string equals it. The launch helpers then
 * pack the enrichment's properties into Intent extras, prefixing local resources with the
 * enrichment root directory given at construction.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.YoutubeView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenYoutubeActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class EnrichmentBehaviourHandler extends ContextWrapper {

    /**
     * Inline YouTube and web-media views share one full-screen path: launchFullscreenWebMedia
     * picks the YouTube player or the generic web-media activity from the source text. Both casts
     * assume the enrichment carries WebProperties.
     */
    protected final WebMediaView.OnWebMediaViewEventListener onWebMediaViewEventListener = enrichmentId -> launchFullscreenWebMedia((WebProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties);
    protected final YoutubeView.OnYoutubeViewEventListener onYoutubeViewEventListener = enrichmentId -> launchFullscreenWebMedia((WebProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties);

    /**
     * Buttons act on other enrichments, called slaves here, by id. A click runs every action in
     * the button's list in order, so one press can, for example, activate a slave and then change
     * page.
     */
    protected final ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {
        @Override
        public void onButtonClicked(String enrichmentId) {
            ButtonProperties properties = (ButtonProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
            for (ButtonProperties.ButtonAction action : properties.buttonActionsList) {
                switch (action.buttonAction) {
                    case ACTIVATION:
                        // An action whose slave id matches no enrichment on this page is skipped;
                        // the continue moves on to the next action of the for loop, not just out
                        // of the switch.
                        Enrichment enrichment = getEnrichmentPropertiesFromId(action.slaveId);
                        if (enrichment == null) continue;
                        // Full-screen-only slaves have no on-page view to activate, so an activity
                        // is launched by property type. Slideshows open at slide 1 and videos at
                        // playback position 0. Web content opens as embedded media when its source
                        // type is EMBED, otherwise as an HTML page.
                        if (enrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                            if (enrichment.specificProperties instanceof SlideshowProperties)
                                launchFullscreenSlideshow(1, enrichment);
                            if (enrichment.specificProperties instanceof VideoProperties)
                                launchFullscreenVideoFile(0, (VideoProperties) enrichment.specificProperties);
                            else if (enrichment.specificProperties instanceof WebProperties) {
                                WebProperties p = (WebProperties) enrichment.specificProperties;
                                if (p.sourceType == WebProperties.SourceType.EMBED)
                                    launchFullscreenWebMedia(p);
                                else launchFullscreenHTML(p);
                            }
                        } else {
                            // Precondition: a slave that is not full-screen-only has a child view
                            // in the layout tagged with its id. Slave buttons are driven through
                            // activateAsSlave rather than activate.
                            if (enrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON)
                                ((ButtonView) getBaseEnrichmentViewById(action.slaveId)).activateAsSlave();
                            else
                                getBaseEnrichmentViewById(action.slaveId).activate();
                        }
                        break;
                    case GO_TO_PAGE:
                        // Page navigation goes through the shared reader controller instance, not
                        // through this page's layout.
                        ReaderViewController.getReaderViewControllerInstance().goToPage(action.destinationPageNumber);
                        break;
                    case OPEN_URL:
                        ReaderUtils.openWebPageInBrowser(getBaseContext(), action.destinationURL);
                        break;
                    case OPEN_EMAIL:
                        // ACTION_SEND with the recipient from destinationURL in EXTRA_EMAIL,
                        // wrapped in a chooser titled from resources, lets the user pick a mail
                        // client.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{action.destinationURL});
                        startActivity(Intent.createChooser(i, getString(R.string.choose_email_client)));
                        break;
                }
            }
        }

        // A toggled button ignores each action's type and treats every action as a link to its
        // slave; full-screen-only slaves are launched as on click, whatever the new state.
        @Override
        public void onButtonChecked(String enrichmentId, boolean isChecked) {
            ButtonProperties properties = (ButtonProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
            for (ButtonProperties.ButtonAction action : properties.buttonActionsList) {
                Enrichment enrichment = getEnrichmentPropertiesFromId(action.slaveId);
                if (enrichment == null) continue;
                if (enrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                    if (enrichment.specificProperties instanceof SlideshowProperties)
                        launchFullscreenSlideshow(1, enrichment);
                    if (enrichment.specificProperties instanceof VideoProperties)
                        launchFullscreenVideoFile(0, (VideoProperties) enrichment.specificProperties);
                    else if (enrichment.specificProperties instanceof WebProperties) {
                        WebProperties p = (WebProperties) enrichment.specificProperties;
                        if (p.sourceType == WebProperties.SourceType.EMBED)
                            launchFullscreenWebMedia(p);
                        else launchFullscreenHTML(p);
                    }
                } else {
                    // Inline slaves follow the new state. Push-button slaves are activated and
                    // switch slaves take the same checked value. Other views are activated when
                    // checked or deactivated when unchecked, but only if their current state
                    // differs, so repeated events do not restart them.
                    BaseEnrichmentView baseEnrichmentViewById = getBaseEnrichmentViewById(action.slaveId);
                    if (enrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
                        ButtonProperties slaveProperties = (ButtonProperties) enrichment.specificProperties;
                        if (slaveProperties.buttonType == ButtonProperties.ButtonType.PUSH)
                            ((ButtonView) baseEnrichmentViewById).activateAsSlave();
                        else if (slaveProperties.buttonType == ButtonProperties.ButtonType.SWITCH) {
                            ((ButtonView) Objects.requireNonNull(baseEnrichmentViewById)).setChecked(isChecked);
                        }
                    } else if (Objects.requireNonNull(baseEnrichmentViewById).isViewActivated() && !isChecked)
                        baseEnrichmentViewById.deactivate();
                    else if (!baseEnrichmentViewById.isViewActivated() && isChecked) {
                        baseEnrichmentViewById.activate();
                    }
                }
            }
        }
    };

    /**
     * HTML, slideshow and video views pass their current slide or playback position with the
     * event, so the full-screen activity can start where the inline view was.
     */
    protected final HTMLView.OnHTMLViewEventListener onHTMLViewEventListener = enrichmentId -> launchFullscreenHTML((WebProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties);
    protected final SlideshowView.OnSlideshowViewEventListener onSlideshowViewEventListener = (enrichmentId, slidePosition) -> launchFullscreenSlideshow(slidePosition, getEnrichmentPropertiesFromId(enrichmentId));
    protected final FileVideoView.OnFileVideoViewEventListener onFileVideoViewEventListener = (enrichmentId, playbackPosition) -> launchFullscreenVideoFile(playbackPosition, (VideoProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties);

    /**
     * Set once by the constructor: the page searched by id, the layout whose children are the
     * inline views, and the directory prefixed to local resource paths.
     */
    private final DocumentPage documentPage;
    private final EnrichmentLayout enrichmentLayout;
    private final String enrichmentPath;

    public EnrichmentBehaviourHandler(DocumentPage page, EnrichmentLayout enrichmentLayout, String enrichmentRootDir) {
        // The wrapper adopts the layout's context, so startActivity, getString and getBaseContext
        // below all refer to it.
        super(enrichmentLayout.getContext());
        this.documentPage = page;
        this.enrichmentLayout = enrichmentLayout;
        this.enrichmentPath = enrichmentRootDir;
    }

    /**
     * Linear scan of the page's enrichments; TextUtils.equals accepts null ids, and the first
     * match wins if ids repeat. Returns null when no enrichment has the id.
     */
    private Enrichment getEnrichmentPropertiesFromId(String enrichmentId) {
        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            if (TextUtils.equals(enrichment.id, enrichmentId))
                return enrichment;
        }
        return null;
    }

    /**
     * Compares each child's tag, as a string, with the id, so every child of the layout must carry
     * a tag. Returns null when none matches.
     */
    private BaseEnrichmentView getBaseEnrichmentViewById(String enrichmentId) {
        for (int i = 0, childCount = enrichmentLayout.getChildCount(); i < childCount; i++) {
            if (TextUtils.equals(enrichmentLayout.getChildAt(i).getTag().toString(), enrichmentId))
                return (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
        }
        return null;
    }

    private void launchFullscreenSlideshow(int slidePosition, Enrichment diapoEnrichment) {
        SlideshowProperties properties = (SlideshowProperties) diapoEnrichment.specificProperties;
        ArrayList<String> resourceFormattedList = new ArrayList<>();
        // Each slide is flattened to one string path#scaleType#legend because the extra carries a
        // string list. For example, resource img1.jpg under root /doc/enrichment/ with no legend
        // becomes /doc/enrichment/img1.jpg#, then the scale type and a trailing #. The root is
        // concatenated directly, so it must end with a separator.
        for (SlideshowProperties.SlideshowChild child : properties.slideshowChildrenList) {
            String path = enrichmentPath + child.resource;
            String childInfos = String.format(Locale.getDefault(), "%s#%s#%s", path, child.scaleType, ReaderUtils.isEmptyString(child.legend) ? "" : child.legend);
            resourceFormattedList.add(childInfos);
        }
        // Besides the slides, the activity gets the loop flag, the starting slide, whether slide
        // marks show, the auto-advance delay and the placement zone's colour as background.
        Intent i = new Intent(getBaseContext(), FullScreenDiapoActivity.class);
        i.putStringArrayListExtra("diapo_slide_list_key", resourceFormattedList);
        i.putExtra("diapo_is_repeated_key", properties.loop);
        i.putExtra("diapo_position_key", slidePosition);
        i.putExtra("diapo_show_marks_key", properties.slideMarksShown);
        i.putExtra("diapo_auto_slide_key", properties.durationBeforeAutomaticSlide);
        i.putExtra("background_color_key", diapoEnrichment.placementZone.color);
        startActivity(i);
    }

    private void launchFullscreenWebMedia(WebProperties weblinkEnrichment) {
        // Any source containing the text youtube is treated as a YouTube link whose last path
        // segment is the video id. A path /embed/abc123 splits into an empty string, embed and
        // abc123, giving abc123. The query string is not part of getPath, so it never reaches the
        // id.
        if (weblinkEnrichment.source.contains("youtube")) {
            try {
                URI uri = new URI(weblinkEnrichment.source);
                String path = uri.getPath();
                String[] parts = path.split("/");
                String videoID = parts[parts.length - 1]; // Last part of path is our Youtube ID
                Intent i = new Intent(getBaseContext(), FullScreenYoutubeActivity.class);
                i.putExtra("youtube_key", videoID);
                startActivity(i);
            } catch (URISyntaxException e) {
                Log.e("YOUTUBE", e.getLocalizedMessage());
            }
        } else {
            Intent i = new Intent(getBaseContext(), FullScreenWebMediaActivity.class);
            i.putExtra("web_media_link_key", weblinkEnrichment.source);
            startActivity(i);
        }
    }

    private void launchFullscreenHTML(WebProperties htmlEnrichment) {
        Intent i = new Intent(getBaseContext(), FullScreenHTMLActivity.class);
        if (htmlEnrichment.sourceType == WebProperties.SourceType.WEB)
            i.putExtra("url_link_key", htmlEnrichment.source);
        else
            i.putExtra("url_link_key", "file:///" + enrichmentPath + htmlEnrichment.source);
        startActivity(i);
    }

    private void launchFullscreenVideoFile(int playbackPosition, VideoProperties fileVideoEnrichment) {
        Intent i = new Intent(getBaseContext(), FullScreenFileVideoActivity.class);
        // A source that parses as a URL is streamed; anything else is a file path relative to the
        // enrichment directory. Only one of the two path extras is set, while the position and
        // loop flag are always added.
        if (URLUtil.isValidUrl(fileVideoEnrichment.source))
            i.putExtra("video_url_path_key", fileVideoEnrichment.source);
        else {
            i.putExtra("file_video_path_key", enrichmentPath + fileVideoEnrichment.source);
        }
        i.putExtra("playback_position_key", playbackPosition);
        i.putExtra("video_is_repeated_key", fileVideoEnrichment.loop);
        startActivity(i);
    }

}
