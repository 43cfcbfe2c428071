package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part, for the launcher and the tests: the server stand-in on a free loopback port, the app's
 * services bound as Android would bind them, the main looper run against real time, the windows' texts.
 */
public final class AppHost {

    public static StubServer server;

    /** Starts the server stand-in once and points the app's fixed web-service base at it. */
    public static StubServer startServer() {
        if (server == null) server = StubServer.start(0);
        System.setProperty(GenericMagDataHolder.SERVER_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /** Makes bindService reach each service of the manifest through its own onBind. */
    public static void bindServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo serviceInfo : services == null ? new ServiceInfo[0] : services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(serviceInfo.name);
            Intent intent = new Intent(application, serviceClass);
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application, serviceClass), service.onBind(intent));
        }
    }

    /** Starts the server stand-in, then MainActivity with the launcher's intent, carrying the deep link if any. */
    public static ActivityController<MainActivity> launch(String action) throws Exception {
        startServer();
        return start(action);
    }

    private static ActivityController<MainActivity> started;

    /**
     * Starts MainActivity as the launcher would, against the server the app is pointed at ({base} in the action).
     * The app of an earlier start is closed first: left running, it would take this one's events.
     */
    public static ActivityController<MainActivity> start(String action) throws Exception {
        if (started != null) started.close();
        String base = System.getProperty(GenericMagDataHolder.SERVER_URL_PROPERTY, "");
        // The host's media framework reads the server's mp3s; Robolectric's player learns their length here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = ReflectionHelpers.getField(source, "dataSource");
            return url.startsWith(base) && url.endsWith(".mp3") ? new ShadowMediaPlayer.MediaInfo(3000, 100) : null;
        });
        bindServices();
        // A device has an id; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (action != null) intent.putExtra("action", action.replace("{base}", base));
        started = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return started;
    }

    /**
     * Runs the main looper for this long, its clock following real time (delayed posts come due), letting worker
     * threads and the server answer meanwhile.
     */
    public static void run(long millis) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + millis;
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
        } while (last < end);
    }

    /** Waits for the activity to start the given screen and gives its intent, as Android would start it. */
    public static Intent started(android.app.Activity activity, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) return intent;
            }
            run(10);
        }
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    /** The root views of every window shown: the activity's, then dialogs'. */
    public static List<View> windows() {
        return new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
    }

    /** The texts of the visible text views of every window, in order. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) collectTexts(window, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the given activity's window into a PNG. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View main = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        main.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
