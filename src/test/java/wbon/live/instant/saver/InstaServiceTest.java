/*
 * Drives InstaService through one life cycle under Robolectric. The app starts the service, and
 * deliver() hands each queued start intent to a ServiceController, then inflates the foreground
 * notification's content view so the test can click its buttons. Between clicks, post links are
 * copied to the clipboard, and toasts show what the service did with them: saved, already
 * downloaded, or nothing while paused. Closing from the notification must end the foreground
 * state, remove the overlay window and stop the service.
 */
package wbon.live.instant.saver;

import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import wbon.live.instant.saver.controller.PrefManager;
import wbon.live.instant.saver.services.InstaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** InstaService: the clipboard watched from the background, and its notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class InstaServiceTest {
    /**
     * Gives each startCommand a fresh id, counting up from 1. It lives across the deliver calls of
     * one test, since JUnit makes a new instance per test.
     */
    private int startId;

    /** The host's part: the intent that the app or a notification button sent, delivered. */
    private View deliver(ServiceController<InstaService> controller) {
        // getNextStartedService takes the oldest queued start intent, so each call handles exactly
        // one intent sent by the app or by a clicked notification button. The assert fails when a
        // click sent none.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        controller.withIntent(intent).startCommand(0, ++startId);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Inflating the RemoteViews gives real views, so performClick on a button sends that
        // button's intent for the next deliver to pick up. Null means no foreground notification
        // is left, which the close step expects.
        return notification == null ? null : notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * The title tells the service's state, for example "Insta Downloading (Is Paused)" after the
     * pause button.
     */
    private static String title(View notification) {
        return ((TextView) notification.findViewById(R.id.noti_content_title)).getText().toString();
    }

    @Test
    public void theServiceSavesCopiedLinksUntilPausedAndItsButtonsPauseResumeAndStop() throws Exception {
        MainActivity main = AppRun.start();
        // The pref and the overlay permission are set before startMnService runs, so the service
        // starts with both already in place.
        new PrefManager(main).setString("instaSaver", "IsOn");
        ShadowSettings.setCanDrawOverlays(true);
        InstaService.startMnService(main, main);
        // create() runs only onCreate. onStartCommand comes later, through deliver, with the
        // intent that startMnService queued.
        ServiceController<InstaService> controller = Robolectric.buildService(InstaService.class).create();
        View notification = deliver(controller);
        assertEquals("Insta Downloading (Is Running)", title(notification));
        WindowManager windows = (WindowManager) main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // A window holding instaDlSrvcLyot shows that the service's overlay was added to the
        // window manager.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                .anyMatch(window -> window.findViewById(R.id.instaDlSrvcLyot) != null));

        DownloadTabTest.copy(main, "https://www.instagram.com/p/StandInImage/?igshid=svc");
        AppRun.await(() -> ShadowToast.showedToast("Image Saved"));
        AppRun.await(() -> DownloadTabTest.saved().list().length == 1);
        // The same post with another igshid query counts as already downloaded, so the duplicate
        // check goes by the post and not the full link.
        DownloadTabTest.copy(main, "https://www.instagram.com/p/StandInImage/?igshid=svc2");
        AppRun.await(() -> ShadowToast.showedToast("Already Downloaded"));

        notification.findViewById(R.id.noti_begin_or_stop).performClick();
        notification = deliver(controller);
        assertEquals("Insta Downloading (Is Paused)", title(notification));
        // Toasts are cleared so that any toast at all would count. Nothing can be awaited for "no
        // reaction", so the test sleeps and idles the main looper before checking for zero toasts.
        ShadowToast.reset();
        DownloadTabTest.copy(main, "https://www.instagram.com/p/StandInVideo/?igshid=svc");
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        notification.findViewById(R.id.noti_begin_or_stop).performClick();
        notification = deliver(controller);
        assertEquals("Insta Downloading (Is Running)", title(notification));
        // The video copied while paused is saved now, which shows the paused copy was not recorded
        // as saved.
        DownloadTabTest.copy(main, "https://www.instagram.com/p/StandInVideo/?igshid=svc3");
        AppRun.await(() -> ShadowToast.showedToast("Video Saved"));
        ShadowToast.reset();
        // The same post with no query at all is also a duplicate.
        DownloadTabTest.copy(main, "https://www.instagram.com/p/StandInVideo/");
        AppRun.await(() -> ShadowToast.showedToast("Already Downloaded"));
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newRawUri("picture", Uri.parse("content://media/external/images/1")));

        notification.findViewById(R.id.noti_close).performClick();
        assertEquals(null, deliver(controller));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                .noneMatch(window -> window.findViewById(R.id.instaDlSrvcLyot) != null));
        // getNextStoppedService records stopService calls; the close button must have stopped
        // InstaService itself.
        Intent stopped = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(InstaService.class.getName(), stopped.getComponent().getClassName());
    }
}
