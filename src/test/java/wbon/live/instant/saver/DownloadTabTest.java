/*
 * Drives MainActivity's Download tab against the test server. A post link copied to the clipboard
 * is read when the save button is tapped; the post is fetched, saved to the pictures folder, and
 * each saved item adds a page to the tab's ViewPager. Tests cover a repeated save being refused,
 * clipboard content that is not a post link, a post the server cannot serve, the long-press path,
 * playback on a video page, and the switch that starts and stops InstaService with its state kept
 * in PrefManager.
 */
package wbon.live.instant.saver;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.angads25.toggle.LabeledSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import wbon.live.instant.saver.controller.PrefManager;
import wbon.live.instant.saver.fragments.InstaFragDlNw;
import wbon.live.instant.saver.services.InstaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Download tab: saving the post whose link is on the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {

    /**
     * The folder the app saves into; tests count its files to see how many saves were written, and
     * HistoryTest fills it directly.
     */
    public static File saved() {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/InstantSaver/SavePicsVideos");
    }

    static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /**
     * Takes the first InstaFragDlNw the fragment manager lists; get() throws if no page has been
     * added yet.
     */
    static View firstPage(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InstaFragDlNw).findFirst().get().getView();
    }

    @Test
    public void tapSavesTheCopiedPostOnceAndAddsItsPage() throws Exception {
        MainActivity main = AppRun.start();
        View tab = main.instaFragDownload.getView();
        final View button = tab.findViewById(R.id.insta_save);
        final ViewPager pages = tab.findViewById(R.id.viewPagerDl);
        // The query after the post code must not stop the link from being recognized.
        copy(main, "https://www.instagram.com/p/StandInImage/?igshid=abc123");
        button.performClick();
        AppRun.await(() -> ShadowToast.showedToast("Image Saved"));
        // The page count is awaited on its own, since the toast alone does not show that the page
        // was added.
        AppRun.await(() -> pages.getAdapter().getCount() == 1);
        assertEquals("1/1", ((TextView) tab.findViewById(R.id.slideCount)).getText().toString());
        assertEquals(1, saved().list().length);
        View page = firstPage(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.instaImage).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.instaVideo).getVisibility());
        HistoryTest.showsPicture(main, page.findViewById(R.id.IHA_imageView));
        // The button is disabled while a save runs and enabled again when it ends, so the second
        // tap waits for it.
        AppRun.await(button::isEnabled);

        // A second tap on the same link is refused with a toast, adding no page and no file.
        button.performClick();
        AppRun.await(() -> ShadowToast.showedToast("Already Downloaded"));
        AppRun.await(button::isEnabled);
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(1, saved().list().length);
    }

    @Test
    public void whatIsNotAPostLinkIsRefusedAndTheButtonWorksAgain() throws Exception {
        MainActivity main = AppRun.start();
        View tab = main.instaFragDownload.getView();
        View button = tab.findViewById(R.id.insta_save);
        copy(main, "a note, not a link");
        button.performClick();
        // Plain text is refused at once, so the toast is checked without waiting.
        assertEquals(main.getString(R.string.toast_link_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip holding a URI instead of text, and then an empty clipboard, must each leave the
        // button usable.
        clipboard.setPrimaryClip(ClipData.newRawUri("picture", Uri.parse("content://media/external/images/1")));
        button.performClick();
        assertTrue(button.isEnabled());
        clipboard.clearPrimaryClip();
        button.performClick();
        assertTrue(button.isEnabled());
    }

    @Test
    public void aPostThatCannotBeReadShowsTheErrorAndTheButtonWorksAgain() throws Exception {
        MainActivity main = AppRun.start();
        View tab = main.instaFragDownload.getView();
        final View button = tab.findViewById(R.id.insta_save);
        // The server has no post under this code.
        copy(main, "https://www.instagram.com/p/NoSuchPost/?igshid=abc123");
        button.performClick();
        AppRun.await(button::isEnabled);
        // insta_exep is the error view the tab shows when the post cannot be read.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.insta_exep).getVisibility());
        assertEquals(0, ((ViewPager) tab.findViewById(R.id.viewPagerDl)).getAdapter().getCount());
    }

    @Test
    public void longPressSavesWithoutTheLookupAndAVideoPagePlaysAndPausesOnATap() throws Exception {
        MainActivity main = AppRun.start();
        View tab = main.instaFragDownload.getView();
        final View button = tab.findViewById(R.id.insta_save);
        final ViewPager pages = tab.findViewById(R.id.viewPagerDl);
        copy(main, "https://www.instagram.com/p/StandInVideo/?igshid=abc123");
        // A long press saves without the lookup; the same video saved twice this way gives two
        // pages and two files, unlike the refused second tap.
        button.performLongClick();
        AppRun.await(() -> pages.getAdapter().getCount() == 1);
        AppRun.await(button::isEnabled);
        button.performLongClick();
        AppRun.await(() -> pages.getAdapter().getCount() == 2);
        assertTrue(ShadowToast.showedToast("Video Saved"));
        assertEquals("2/2", ((TextView) tab.findViewById(R.id.slideCount)).getText().toString());
        assertEquals(2, saved().list().length);

        View page = firstPage(main);
        VideoView video = page.findViewById(R.id.IHA_videoView);
        ImageView icon = page.findViewById(R.id.iViewVoPC);
        assertEquals(View.VISIBLE, page.findViewById(R.id.instaVideo).getVisibility());
        // The page plays the saved file, so its path ends in the video's extension.
        assertTrue(shadowOf(video).getVideoPath().endsWith(".mp4"));
        // Each tap on the page's card toggles playback and swaps the icon between pause and play.
        page.findViewById(R.id.nwDlCardView).performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.icon_vp_pause, AppRun.icon(icon));
        page.findViewById(R.id.nwDlCardView).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.icon_vp_play, AppRun.icon(icon));
    }

    /**
     * True when the intent targets InstaService and carries the given value in its "action" extra;
     * a null action skips the extra check.
     */
    private static boolean isService(Intent intent, String action) {
        return intent != null && intent.getComponent().getClassName().equals(InstaService.class.getName())
                && (action == null || action.equals(intent.getStringExtra("action")));
    }

    @Test
    public void theSwitchStartsAndStopsTheServiceAndKeepsItsState() throws Exception {
        MainActivity main = AppRun.start();
        LabeledSwitch toggle = main.instaFragDownload.getView().findViewById(R.id.swchSrvcIS);
        toggle.performClick();
        assertEquals("IsOn", new PrefManager(main).getString("instaSaver"));
        assertTrue(isService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), "start"));

        // The running-service list makes the switch see InstaService as running, so the next tap
        // turns it off.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, InstaService.class);
        ShadowActivityManager manager = shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE));
        manager.setServices(java.util.Collections.singletonList(running));
        // Turning off stores "IsOff" and sends InstaService a start intent whose action is "stop".
        toggle.performClick();
        assertEquals("IsOff", new PrefManager(main).getString("instaSaver"));
        assertTrue(isService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), "stop"));

        manager.setServices(java.util.Collections.emptyList());
        // A restart with "IsOff" stored and no service running shows the switch off and stops the
        // service.
        MainActivity again = AppRun.start();
        assertFalse(((LabeledSwitch) again.instaFragDownload.getView().findViewById(R.id.swchSrvcIS)).isOn());
        assertTrue(isService(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService(), null));

        // With "IsOn" stored, a restart shows the switch on and starts the service again.
        new PrefManager(main).setString("instaSaver", "IsOn");
        again = AppRun.start();
        assertTrue(((LabeledSwitch) again.instaFragDownload.getView().findViewById(R.id.swchSrvcIS)).isOn());
        assertTrue(isService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), "start"));
    }
}
