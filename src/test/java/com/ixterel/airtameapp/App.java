package com.ixterel.airtameapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.stubs.ConversionServer;
import com.ixterel.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app from its launcher intent and drives its main looper. */
public final class App {
    /** The folder the build names in EXTERNAL_STORAGE (Constants.STORAGE_DIR). */
    public static final File STORAGE = new File(System.getenv("EXTERNAL_STORAGE"));

    /** The services the host has created, one instance a class, as Android keeps them. */
    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static int startId;
    private static Application application;

    private App() {
    }

    /** Plays the host's part for services: binds IxterelService and runs each started service. */
    public static Service service(String className) throws Exception {
        // Each test gets a new application: the services of the last one are gone with it
        if (RuntimeEnvironment.getApplication() != application) {
            application = RuntimeEnvironment.getApplication();
            SERVICES.clear();
        }
        Service service = SERVICES.get(className);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            SERVICES.put(className, service);
            if (className.equals(IxterelService.class.getName())) {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        new ComponentName(RuntimeEnvironment.getApplication(), IxterelService.class),
                        service.onBind(new Intent(RuntimeEnvironment.getApplication(), IxterelService.class)));
            }
        }
        return service;
    }

    private static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Starts the launcher activity as Android does, then follows each activity it starts. */
    public static ExplorerActivity start() throws Exception {
        return follow(splash(), ExplorerActivity.class);
    }

    /** Starts the launcher activity as Android does. */
    public static Activity splash() throws Exception {
        for (String cloud : new String[] {"dropbox", "box", "onedrive", "drive"}) {
            if (System.getProperty("stub." + cloud + ".dir") == null) {
                System.setProperty("stub." + cloud + ".dir", new File("target/cloud/" + cloud).getAbsolutePath());
            }
        }
        StubServer.start(0);
        if (System.getProperty("conversion.server.url") == null) {
            ConversionServer.start(0);
        }
        // a new process: no receiver of an earlier test's screens hears this run's broadcasts
        Docs.freshBroadcasts();
        service(IxterelService.class.getName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** Waits until the activity starts an activity of the given class, and sets it up. */
    public static <T extends Activity> T follow(final Activity from, Class<T> type) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Runs the main looper, and lets background threads work, until the condition holds (40 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 40000);
    }

    /** Runs the main looper for a while, letting background threads work. */
    public static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Writes a real JPEG of one colour under the storage folder. */
    public static File picture(String relativePath, int color) throws Exception {
        File file = new File(STORAGE, relativePath);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    public static File picture(String relativePath) throws Exception {
        return picture(relativePath, Color.BLUE);
    }

    /** Destroys the services the host created and forgets them, as Android does when the app ends. */
    public static void stopServices() {
        for (Service service : SERVICES.values()) {
            service.onDestroy();
        }
        SERVICES.clear();
    }

    /** Holds the app's background tasks from now on; the returned release runs them, in the order they came. */
    public static Runnable holdTasks() {
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return () -> {
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
            held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        };
    }

    /** As waitFor, with another limit. */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(100);
        }
    }
}
