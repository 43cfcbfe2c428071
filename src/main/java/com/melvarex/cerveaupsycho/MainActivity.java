/*
 * Hosts the app's bottom-navigation shell and routes work to helpers. onCreate registers for
 * EventBus events, requests the notification permission, loads preference flags, binds a service
 * that reacts to task removal, and finds or adds three headless fragments (download, worker,
 * podcast) by tag. Each tab handler swaps the content fragment and advances the interstitial
 * counter kept by SASInterstitialHelper, which is saved across recreation. A push action in the
 * launch intent runs at once if startup has completed, otherwise when OverviewLoadedEvent arrives;
 * later intents are routed by their category extra.
 */
package com.melvarex.cerveaupsycho;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;
import com.melvarex.controllers.AudioPlayerViewController;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.LandingScreenFragment;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.PushActionDelegate;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.events.AppDataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LandingScreenHelper;
import com.melvarex.helpers.PersistentDialog;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements DialogFragmentDelegate {

    private static final String TAG = "MainActivity";
    /**
     * Bundle key under which the interstitial counter survives activity recreation.
     */
    private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";
    /**
     * Set to the newest instance in onCreate; displayNetworkErrorDialog shows its dialog through
     * this field rather than through this.
     */
    private static MainActivity activity;

    private DownloadManager downloadManager;
    private WorkerFragment workerFragment;
    private PodcastManager podcastManager;
    private BottomNavigationView bottomNavigationView;
    /**
     * True only when bindService succeeded, so onDestroy unbinds just a real binding.
     */
    private boolean onClearFromRecentServiceBound;
    private SASInterstitialHelper sasInterstitialHelper;
    private ObservableHandler observableHandler;

    /**
     * Holds null until setBackButtonDelegate is called; the back callback treats a null or cleared
     * referent as having no delegate.
     */
    private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;

    /**
     * Toggled by the DialogFragmentDelegate callbacks onShowDialog and onDismissDialog.
     */
    private boolean isFragmentDialogShown;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Id of the last navigation item handled; every on*Selected handler returns early when the
     * tapped item equals it, so tapping the current tab neither reloads nor counts toward an
     * interstitial.
     */
    private int previousMenuId;
    /**
     * Written by showRssFragmentForName just before selecting the feed tab, read by
     * onActuSelected, then reset to an empty string so a later plain tap passes no title.
     */
    private String selectedRssFeedTitle;
    private PushActionDelegate pushActionDelegate;
    /**
     * Back-press state: true from the first press until the delayed reset runs; a second press
     * while it is true closes the task.
     */
    private boolean isToastShown;
    private Toast toast;
    /**
     * Push action parsed from the launch intent, kept here until app startup has completed.
     */
    private UIAction pendingPushAction;
    private AudioPlayerViewController audioPlayerViewController;
    private ActivityResultLauncher<String> requestPermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        // Registered before any other setup so the subscribers below can receive events; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Activity Result launchers must be registered before the activity is started, hence here
        // in onCreate; the result is only logged.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                Log.d(TAG, "Permission granted");
            } else {
                Log.d(TAG, "Permission denied");
            }
        });

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askNotificationPermission();
        }

        // Must run after genericMagDataHolder is assigned, because it checks isAppStartupCompleted
        // on it.
        handlePushAction();
        parseUserPreferences();
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The shared holder is used as the Context. BIND_AUTO_CREATE creates the service if it is
        // not running; the returned flag records whether binding succeeded.
        Intent clearFromRecentIntent = new Intent(genericMagDataHolder, OnClearFromRecentService.class);
        onClearFromRecentServiceBound = bindService(clearFromRecentIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Created before the saved counter is restored into it below.
        sasInterstitialHelper = new SASInterstitialHelper(this);
        // Each start method first looks up its fragment by tag so the instance FragmentManager
        // restored after recreation is reused instead of being added a second time.
        startDownloadFragment();
        startWorkFragment();
        // Needs the inflated layout for the audio player view, so it runs after setContentView.
        startPodcastFragment();
        // create a WeakReference to avoid memory leaks
        backButtonDelegateWeakReference = new WeakReference<BackButtonDelegate>(null);

        // On a fresh start the home tab is selected. After recreation the fragment state is
        // restored by the framework, and only the interstitial counter is put back.
        if (savedInstanceState == null) {
            showOverview();
        } else {
            // getInt yields 0 when the key is absent.
            sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
        }
        configureNotificationChannel();
        // Main-looper handler used only for the back-press toast reset.
        observableHandler = new ObservableHandler(Looper.getMainLooper());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The delegate gets the first chance; the exit logic runs only when there is no
                // delegate or it returns false.
                if(backButtonDelegateWeakReference.get() == null || !backButtonDelegateWeakReference.get().onBackButtonPressedEventHandled()) {
                    // First press shows the toast and arms isToastShown; a press within the next
                    // 2000 ms finishes the task. Example: presses at 0 s and 1.5 s close the app,
                    // while presses at 0 s and 2.5 s show the toast twice.
                    if (toast == null || !isToastShown) {
                        String onBackButtonToastMessage = getString(R.string.back_toast_message);
                        toast = Toast.makeText(getApplicationContext(), onBackButtonToastMessage, Toast.LENGTH_SHORT);
                        toast.show();
                        isToastShown = true;
                        final long runnableDelay = 2000;
                        // Posts the reset only if the runnable tracked under id 201 is not already
                        // pending, so repeated presses never queue several resets.
                        if (!observableHandler.hasActiveRunnable(201)) {
                            observableHandler.postDelayed(201, runnableDelay, () -> {
                                isToastShown = false;
                                // After clearing the flag, the handler's callbacks are removed so
                                // the next first press can post a new reset.
                                observableHandler.removeCallbacks();
                            });
                        }
                    } else {
                        // Finishes the activity and also removes its task from the recents list.
                        finishAndRemoveTask();
                    }
                }
            }
        });
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds because OnClearFromRecentService returns a LocalBinder from onBind.
            OnClearFromRecentService.LocalBinder localBinder = (OnClearFromRecentService.LocalBinder)iBinder;
            OnClearFromRecentService onClearFromRecentService = localBinder.getService();
            Intent onClearFromRecentServiceIntent = new Intent(genericMagDataHolder, OnClearFromRecentService.class);
            // Starting the service as well as binding keeps it in the started state, so it is
            // running when the task is removed and onTaskRemoved is delivered.
            onClearFromRecentService.startService(onClearFromRecentServiceIntent);
            onClearFromRecentServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays registered until unbindService: Android reconnects it when the
            // service starts again.
        }
    };

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request; the rationale branch only adds a log line.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                Log.d(TAG, "Show notification permission rationale");
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void handlePushAction() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The push payload arrives as a string extra named action and is turned into a
            // UIAction by UIActionParser.
            String action = bundle.getString("action");
            if (!Utils.isEmptyString(action)) {
                pendingPushAction = UIActionParser.parseUIAction(action);
            }
        }

        // The delegate is created even with no pending action, because later events and intents
        // use it.
        pushActionDelegate = new PushActionDelegate(this);
        //if data already loaded, directly handle the action
        if (pendingPushAction != null && genericMagDataHolder.isAppStartupCompleted()) {
            pushActionDelegate.handleAction(pendingPushAction);
            pendingPushAction = null;
        }
        // if not pendingPushAction will be handled onOverviewLoaded
    }


    private void parseUserPreferences() {
        SharedPreferences settingsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored switch means push is active, so the flag is its negation: PUSH_DISABLED is
        // true only when the switch was saved as false, and defaults to false.
        AppParameters.PUSH_DISABLED = !settingsSharedPreferences.getBoolean(getString(R.string.activate_push_key_name), true);
        AnalyticsManager.getAnalyticsManagerInstance().
                setUserProperty("\u00e9tat_activation_push", AppParameters.PUSH_DISABLED ? "desactiv\u00e9" : "activ\u00e9");
        // Defaults when nothing is stored: Wi-Fi-only download off; tracking, analytics and error
        // reporting on.
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = settingsSharedPreferences.getBoolean(getString(R.string.wifi_only_key_name), false);
        AppParameters.DATA_TRACKING_ACTIVATED = settingsSharedPreferences.getBoolean(getString(R.string.authorise_tracking_key_name), true);
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = settingsSharedPreferences.getBoolean(getString(R.string.authorise_analytics_key_name), true);
        AppParameters.ERROR_REPORTING_ACTIVATED = settingsSharedPreferences.getBoolean(getString(R.string.authorise_reporting_key_name), true);
    }

    private void configureNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Four channels are built: notification channel at default importance, and download,
            // audio and article audio at low importance. The two audio channels share a name but
            // have different ids.
            List<NotificationChannel> notificationChannelList = new ArrayList<>();

            // for firebase notification
            String name = getString(R.string.firebase_notification_channel_name);
            String id = getString(R.string.firebase_notification_channel_id);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannelList.add(notificationChannel);

            // for download
            name = getString(R.string.download_notification_channel_name);
            id = getString(R.string.download_notification_channel_id);
            importance = NotificationManager.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannelList.add(notificationChannel);

            // for audio
            name = getString(R.string.audio_notification_channel_name);
            id = getString(R.string.audio_notification_channel_id);
            importance = NotificationManager.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannelList.add(notificationChannel);

            // for article audio
            name = getString(R.string.audio_notification_channel_name);
            id = getString(R.string.audio_article_notification_channel_id);
            importance = NotificationManager.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannelList.add(notificationChannel);

            //register all channels at once
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not reset the importance the user
            // has chosen, so this can run on every launch.
            notificationManager.createNotificationChannels(notificationChannelList);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the interstitial counter so onCreate can restore it after recreation.
        outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when {@link AppDataLoadedEvent} is dispatched; shows the landing screen
     * unless it should be skipped.
     *
     * @param appDataLoadedEvent the dispatched event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppDataLoadedEvent(AppDataLoadedEvent appDataLoadedEvent) {
        // Returns without showing anything when LandingScreenHelper says the landing screen should
        // be skipped.
        if (LandingScreenHelper.landingScreenShouldBeSkipped(this)) {
            return;
        }
        LandingScreenFragment landingScreenFragment = new LandingScreenFragment();
        landingScreenFragment.show(getSupportFragmentManager(), "landing_screen_fragment");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent overviewLoadedEvent) {
        //if push occurred onAppStartup, display the pending action
        if (pendingPushAction == null) return;
        // Runs the deferred push action once, then clears it so later OverviewLoadedEvents do
        // nothing.
        pushActionDelegate.handleAction(pendingPushAction);
        pendingPushAction = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        pushActionDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles intents delivered to this running instance. getIntent is not replaced, so
        // handlePushAction still sees only the launch intent.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    private void processIntentAction(Intent intent) {

        // The category extra picks the handler; a missing or unknown category is ignored.
        String intentCategory = intent.getStringExtra(GenericConst.INTENT_CATEGORY);
        if (TextUtils.equals(intentCategory, GenericConst.CATEGORY_DOWNLOAD)) {
            handleDownloadIntent(intent);
        } else if (TextUtils.equals(intentCategory, GenericConst.CATEGORY_PODCAST)) {
            handlePodcastIntent(intent);
        } else if (TextUtils.equals(intentCategory, GenericConst.CATEGORY_ACTION)) {
            handleActionIntent(intent);
        }
    }

    private void handleDownloadIntent(Intent intent) {
        String contentId = intent.getStringExtra("contentId");
        // The issue is looked up from the contentId extra before the action is checked; RESUME
        // ignores it and uses the manager's current issue.
        Issue currentIssue = genericMagDataHolder.getIssueByContentId(contentId);


        // An intent without an action is ignored.
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
            case GenericConst.ACTION_READ:
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(genericMagDataHolder);
                // Reading from a notification clears all of the app's notifications before opening
                // the issue.
                notificationManager.cancelAll();
                ReadIssueAction readIssueAction = new ReadIssueAction(this);
                readIssueAction.execute(currentIssue);
                break;
            case GenericConst.ACTION_CANCEL_DOWNLOAD:
                downloadManager.cancelDownload(currentIssue);
                break;
            case GenericConst.ACTION_STOP_DOWNLOAD:
                downloadManager.stopDownload();
                break;
            case GenericConst.ACTION_RESUME_DOWNLOAD:
                // Resumes whatever issue the download manager reports as currently downloading,
                // not the one named in the intent.
                DownloadIssueAction.execute(getBaseContext(), downloadManager.getCurrentlyDownloadingIssue());
                break;
        }
    }

    /**
     * Handles an intent dealing with a podcast action
     *
     * @param intent received podcast intent
     */
    private void handlePodcastIntent(Intent intent) {
        podcastManager.handlePodcastIntent(intent);
    }

    private void handleActionIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Does nothing without extras; an empty action string is ignored as well.
        if (bundle == null) return;
        String action = bundle.getString("action");
        if (!Utils.isEmptyString(action)) {
            pushActionDelegate.handleAction(UIActionParser.parseUIAction(action));
        }
    }

    private void startDownloadFragment() {
        downloadManager = (DownloadManager) this.getSupportFragmentManager().
                findFragmentByTag("download_fragment");

        if (downloadManager == null) {
            downloadManager = new DownloadManager();
            // commitAllowingStateLoss does not throw when state is already saved, at the price of
            // the add being lost if state is restored later.
            this.getSupportFragmentManager().beginTransaction().add(downloadManager,
                    "download_fragment").commitAllowingStateLoss();
        }
    }

    private void startWorkFragment() {
        workerFragment = (WorkerFragment) this.getSupportFragmentManager().
                findFragmentByTag("work_fragment");
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();
            this.getSupportFragmentManager().beginTransaction().add(
                    workerFragment, "work_fragment").commitAllowingStateLoss();
            // A newly created worker fragment also selects the home tab; when the tab is already
            // home, previousMenuId makes onHomeSelected return early.
            showOverview();
        }
    }


    private void startPodcastFragment() {
        podcastManager = (PodcastManager) this.getSupportFragmentManager().
                findFragmentByTag("podcast_fragment");
        if (podcastManager == null) {
            podcastManager = PodcastManager.getPodcastManager();
            this.getSupportFragmentManager().beginTransaction().add(
                    podcastManager, "podcast_fragment").commitAllowingStateLoss();
        }
        // get a reference to the podcast player
        AudioPlayerView audioPlayerView = findViewById(R.id.audio_player_view);
        // A new controller is built on every onCreate because the player view belongs to the
        // freshly inflated layout.
        audioPlayerViewController = new AudioPlayerViewController(podcastManager, audioPlayerView);
    }

    private boolean isActivityResumed() {
        // True only between onResume and onPause.
        return this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets up the player view each time the activity becomes visible.
        audioPlayerViewController.setUpAudioPlayerView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the stopped state launches the data calls again, with arguments (true,
        // false); the retry dialog uses (false, false).
        workerFragment.launchDataWebServicesCalls(true, false);
    }

    public void displayNetworkErrorDialog() {
        PersistentDialog networkErrorDialog = PersistentDialog.newInstance(
                getString(R.string.app_name), getString(R.string.internet_first_launch), R.string.retry,
                () -> workerFragment.launchDataWebServicesCalls(false, false));
        // Uses the static activity field's FragmentManager, i.e. that of the most recently created
        // instance.
        networkErrorDialog.show(activity.getSupportFragmentManager(), "persistent_dialog_tag");
    }


    public void setBackButtonDelegate(BackButtonDelegate backButtonDelegate) {
        // Replaces the previous reference; passing null clears the delegate.
        this.backButtonDelegateWeakReference = new WeakReference<>(backButtonDelegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPodcastEvent(PodcastEvent event) {
        // MAIN_ORDERED queues the event on the main thread even when it is posted from there, so
        // handling never runs inside the poster's call.
        audioPlayerViewController.handlePodcastEvent(event);
    }

    public boolean isFragmentDialogShown() {
        return isFragmentDialogShown;
    }


    public void showOverview() {
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        previousMenuId = R.id.action_home;
    }

    /**
     * Selects the first menu item titled with the rss_feed or recents string and stores the feed
     * name for onActuSelected. If neither title is present, nothing is selected and the name is
     * not stored.
     */
    public void showRssFragmentForName(String rssFragmentName) {
        Menu menu = bottomNavigationView.getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem menuItem = menu.getItem(i);

            if (!TextUtils.equals(menuItem.getTitle(), getString(R.string.rss_feed)) && !TextUtils.equals(menuItem.getTitle(), getString(R.string.recents))) {
                continue;
            }

            // The name is stored before the selection so that onActuSelected, which the selection
            // may call, can already read it.
            selectedRssFeedTitle = rssFragmentName;
            bottomNavigationView.setSelectedItemId(menuItem.getItemId());
            previousMenuId = menuItem.getItemId();
            break;

        }
    }

    /**
     * Each tab handler marks the item, returns if it is already current, records it, advances the
     * interstitial step and loads the fragment. Example: home, library, library loads the library
     * fragment once, and only the first library tap counts.
     */
    public void onHomeSelected(MenuItem item) {
        item.setChecked(true);
        int selectedItemId = item.getItemId();
        if (selectedItemId == previousMenuId) return;
        previousMenuId = selectedItemId;
        incrementSASInterstitialCount();
        loadFragment(new OverviewFragment());

    }

    public void onActuSelected(MenuItem item) {
        item.setChecked(true);
        int selectedItemId = item.getItemId();
        if (selectedItemId == previousMenuId) return;
        previousMenuId = selectedItemId;
        incrementSASInterstitialCount();
        // Hands the pending feed title to the fragment, then clears it so it applies to one
        // selection only.
        loadFragment(RssFeedParentFragment.newInstance(selectedRssFeedTitle));
        selectedRssFeedTitle = "";
    }

    public void onLibrarySelected(MenuItem item) {
        item.setChecked(true);
        int selectedItemId = item.getItemId();
        if (selectedItemId == previousMenuId) return;
        previousMenuId = selectedItemId;
        incrementSASInterstitialCount();
        loadFragment(new LibraryFragment());

    }

    public void onBookmarksSelected(MenuItem item) {
        item.setChecked(true);
        int selectedItemId = item.getItemId();
        if (selectedItemId == previousMenuId) return;
        previousMenuId = selectedItemId;
        incrementSASInterstitialCount();
        loadFragment(new BookmarksParentFragment());
    }

    public void onMoreSelected(MenuItem item) {
        item.setChecked(true);
        int selectedItemId = item.getItemId();
        if (selectedItemId == previousMenuId) return;
        previousMenuId = selectedItemId;
        incrementSASInterstitialCount();
        loadFragment(new PlusSectionFragment());

    }

    public void onMCItemSelected(MenuItem item) {
        item.setChecked(true);
        int selectedItemId = item.getItemId();
        if (selectedItemId == previousMenuId) return;
        previousMenuId = selectedItemId;
        incrementSASInterstitialCount();
        // The item's title is passed to the search fragment.
        loadFragment(MCSearchParentFragment.newInstance(item.getTitle().toString()));
    }

    private void incrementSASInterstitialCount() {
        // Either shows the interstitial when the helper allows it or increments the count; the
        // count is not incremented on the display path.
        if (sasInterstitialHelper.isInterstitialAllowedToDisplay()) {
            sasInterstitialHelper.displaySASInterstitial(AppParameters.SAS_SITE_ID, AppParameters.SAS_INTERSTITIAL_PAGE_ID,
                    AppParameters.SAS_INTERSTITIAL_FORMAT_ID);
        } else {
            sasInterstitialHelper.incrementCount();
        }
    }

    public void loadFragment(Fragment fragment) {

        // load fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replaces the visible content and adds a back-stack entry for each tab switch.
        transaction.replace(R.id.main_fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent displayInterstitialEvent) {
        // Events while the activity is not resumed, or of any other ad type, are dropped.
        if (isActivityResumed() && displayInterstitialEvent.getFcAdType() == FCAdType.INTERSTITIAL) {
            FCAdManager fcAdManager = FCAdManager.getInstance(this);
            // The selected tag is handed to the ad manager as a runnable, while the displayed tag
            // is sent right after the display request.
            Runnable runnable = () -> sendInterstitialTag(displayInterstitialEvent, "interstitiel_selectionn\u00e9");
            fcAdManager.displayInterstitial(this, runnable);
            sendInterstitialTag(displayInterstitialEvent, "interstitiel_affich\u00e9");
        }
    }

    private void sendInterstitialTag(DisplayInterstitialEvent displayInterstitialEvent, String analyticName) {
        // Each tag carries the ad name under the parameter nom.
        AnalyticTag analyticTag = AnalyticTag.newInstance(analyticName);
        analyticTag.addParameter("nom", displayInterstitialEvent.getAdName());
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    @Override
    public void onShowDialog() {
        isFragmentDialogShown = true;
    }

    @Override
    public void onDismissDialog() {
        isFragmentDialogShown = false;
    }

    @Override
    protected void onDestroy() {
        // Unbinds only after a successful bind and resets the flag so a repeated call does not
        // unbind twice.
        if (onClearFromRecentServiceBound) {
            unbindService(serviceConnection);
            onClearFromRecentServiceBound = false;
        }
        sasInterstitialHelper.destroySASInterstitial();
        // Matches the registration in onCreate; the activity stops receiving events from here on.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
