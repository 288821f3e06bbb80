package wbon.live.instant.saver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;
import wbon.live.instant.saver.libraries.ActivitySplash;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in a run of the app: the stand-in servers, a device id, the system's
 * permission dialog answered as the user answers it, the activity that the splash starts brought
 * up, and the main looper run while the app waits.
 */
public final class AppRun {
    private static StandInServer server;

    private AppRun() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(Paths.get("stubs/server/posts"));
            server.start();
        }
        return server;
    }

    /** The manifest's launcher activity, with the storage permission dialog answered where it asks. */
    public static ActivitySplash splash(boolean grant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivitySplash splash = (ActivitySplash) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request == null) {
            return splash;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return splash;
    }

    /** The app from its launcher to MainActivity, as a user who grants storage access sees it. */
    public static MainActivity start() throws Exception {
        return start("robolectric-device");
    }

    public static MainActivity start(String deviceId) throws Exception {
        server();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        final ActivitySplash splash = splash(true);
        Intent next = await(new Callable<Intent>() {
            @Override
            public Intent call() {
                return startedActivity(splash, MainActivity.class);
            }
        });
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The next intent that the activity started for the given class, or null. */
    public static Intent startedActivity(Activity activity, Class<?> started) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The drawable resource that an image view shows. */
    public static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Half a second of frames drawn, as the screen does, for what moves while it is drawn. */
    public static void frames(Activity activity) {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(new Canvas());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("the app did not get there in 15 s");
        return null;
    }
}
