/*
 * Checks that the library lists the issues found on the device. It starts with no issue folder and
 * expects the empty text. It then writes one issue folder holding its encrypted JSON and a PDF and
 * posts a DataLoadedEvent. After that it expects one list row and the empty text gone.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHost;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.GenericFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    @Test
    public void listsTheIssuesOnTheDeviceOrSaysThereAreNone() throws Exception {
        AppHost.bindServices();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LibraryFragment libraryFragment = new LibraryFragment();
        // The DownloadManager goes in under the download_fragment tag in the same commit, ahead of
        // the library fragment.
        activity.getSupportFragmentManager().beginTransaction().add(new DownloadManager(), "download_fragment").add(android.R.id.content, libraryFragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View view = libraryFragment.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.library_empty_text_view).getVisibility());

        // An issue on the device: its folder holds its JSON and its PDF.
        File folder = new File(AppParameters.ISSUE_FILES_PATH, "1001");
        folder.mkdirs();
        GenericFileUtils.saveEncryptedDataInExternalStorage(folder.getPath(), "1001.json", "{\"contentId\":\"1001\",\"name\":\"Le sommeil\",\"pdfFileSize\":1}");
        new File(folder, "1001.pdf").createNewFile();
        // The event makes the fragment look again, and idling the main looper lets its handler and
        // any posted work run before the checks.
        EventBus.getDefault().post(new DataLoadedEvent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, view.findViewById(R.id.library_empty_text_view).getVisibility());
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.library_recycler_view)).getAdapter().getItemCount());
    }
}
