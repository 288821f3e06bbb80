/*
 * Tests the History tab, which lists the files in the save folder as a two-column grid, newest
 * first, and what opening an item does: images open in a preview card, videos in a player card
 * with play and stop buttons, a seek bar, time counters and a controller that hides itself. save
 * puts files in the folder before AppRun starts the app, setting their times so the order is
 * known. Other tests check the drawer button and menu, and the order in which back closes panels,
 * the web view's history, the drawer and the cards before the activity finishes.
 */
package wbon.live.instant.saver;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The History tab, its preview cards and video player card, the drawer and the back button. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Saved files, oldest first: "jpg" or "mp4" each, a second apart. */
    static void save(String... kinds) throws Exception {
        // Files are written into the same folder the app saves to, so the grid lists them as saved
        // media.
        File folder = DownloadTabTest.saved();
        folder.mkdirs();
        long time = System.currentTimeMillis() - 1000000;
        // Starting the index at the current count keeps names unique across calls and makes each
        // call's files newer than earlier ones.
        int first = folder.list().length;
        for (int i = first; i < first + kinds.length; i++) {
            String kind = kinds[i - first];
            String name = (kind.equals("jpg") ? "IMG_" : "VID_") + i + "." + kind;
            File file = new File(folder, name);
            Files.copy(Paths.get(kind.equals("jpg") ? "stubs/server/posts/StandInImage/1.jpg"
                    : "stubs/server/posts/StandInVideo/1.mp4"), file.toPath());
            // File i is dated base plus i seconds, with the base about 1000 s in the past; for
            // example, save("jpg", "mp4") on an empty folder gives IMG_0.jpg at base and VID_1.mp4
            // a second later.
            file.setLastModified(time + i * 1000L);
        }
    }

    static RecyclerView grid(MainActivity main) {
        return main.instaFragHistory.getView().findViewById(R.id.rViewInsta);
    }

    static String badge(RecyclerView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.imageVideo)).getText().toString();
    }

    /** Draws frames, which give the view its size that Glide waits for, until the view holds a picture. */
    static void showsPicture(MainActivity main, ImageView view) throws Exception {
        // Glide loads only once the view has a size, so frames are drawn on every try.
        AppRun.await(() -> {
            AppRun.frames(main);
            return view.getDrawable() instanceof GlideBitmapDrawable;
        });
    }

    @Test
    public void theGridShowsTheSavedFilesNewestFirstWithTheirBadgesAndARefreshAddsNoneTwice() throws Exception {
        // This gives IMG_0, IMG_1 and VID_2, so newest first puts the video at 0 and IMG_1 at 1.
        save("jpg", "jpg", "mp4");
        MainActivity main = AppRun.start();
        RecyclerView grid = grid(main);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Video", badge(grid, 0));
        assertEquals("Image", badge(grid, 1));
        // The play icon shows only on video cells.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iViewVoPC).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.iViewVoPC).getVisibility());
        // Cells are 180 dp tall, checked in pixels to within one.
        assertEquals(180 * main.getResources().getDisplayMetrics().density, grid.getChildAt(1).getHeight(), 1);
        showsPicture(main, grid.getChildAt(1).findViewById(R.id.IHA_imageView));

        save("jpg");
        SwipeRefreshLayout pull = main.instaFragHistory.getView().findViewById(R.id.swipeRlHy);
        // The refresh listener is read by reflection so the refresh runs without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Awaiting true idles the main looper once, so the work the refresh posted runs.
        AppRun.await(() -> true);
        // Four, not seven: the refresh adds only the new IMG_3, which is newest and so comes
        // first.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("Image", badge(grid, 0));
        assertFalse(pull.isRefreshing());
    }

    /** A saved image and video, newest first in the grid: the video, then the image. */
    static MainActivity openBoth() throws Exception {
        save("jpg", "mp4");
        MainActivity main = AppRun.start();
        // The image cell at 1 is tapped before the video cell at 0, leaving both cards open.
        grid(main).getChildAt(1).performClick();
        grid(main).getChildAt(0).performClick();
        return main;
    }

    @Test
    public void anImageOpensInThePreviewCardAndAVideoPlaysInThePlayerCard() throws Exception {
        MainActivity main = openBoth();
        assertEquals(View.VISIBLE, main.prvwImageCv.getVisibility());
        showsPicture(main, main.findViewById(R.id.CvImageView));
        assertEquals(View.VISIBLE, main.prvwVoCv.getVisibility());
        VideoView video = main.findViewById(R.id.videoViewSrvc);
        // VID_1 is the name save gave the video.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("VID_1.mp4"));
        assertTrue(video.isPlaying());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void thePlayerCardsControlsCountersSeekBarAndController() throws Exception {
        MainActivity main = openBoth();
        AppRun.start();
        VideoView video = main.findViewById(R.id.videoViewSrvc);
        ImageView play = main.findViewById(R.id.control_vp_play);
        SeekBar bar = main.findViewById(R.id.mediaSeekBar);
        View controller = main.findViewById(R.id.vo_controller);
        // A 70 s duration and the prepared callback set the bar's max to 70000 ms and the counters
        // to 00:00 and -01:10.
        shadowOf(video).setDuration(70000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        AppRun.await(() -> bar.getMax() == 70000);
        assertEquals("00:00", text(main, R.id.durationPlaying));
        assertEquals("-01:10", text(main, R.id.durationLeft));
        assertEquals(R.drawable.icon_vp_pause, AppRun.icon(play));

        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.icon_vp_play, AppRun.icon(play));
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.icon_vp_pause, AppRun.icon(play));

        // The middle of the bar's track inside its padding, so a tap there seeks to half of 70000,
        // about 35000 ms, within one second.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, middle, 5, 0));
        assertEquals(35000, video.getCurrentPosition(), 1000);
        AppRun.await(() -> text(main, R.id.durationPlaying).startsWith("00:3"));
        assertTrue(text(main, R.id.durationLeft).startsWith("-00:3"));
        assertEquals(35000, bar.getProgress(), 1000);

        // Stop pauses, goes back to the start and shows the play icon.
        main.findViewById(R.id.control_vp_stop).performClick();
        assertFalse(video.isPlaying());
        assertEquals(0, video.getCurrentPosition());
        assertEquals(R.drawable.icon_vp_play, AppRun.icon(play));

        assertEquals(View.VISIBLE, controller.getVisibility());
        // The controller hides itself after a delay that 8.8 s of idling passes; a tap on the card
        // shows it again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(8800));
        assertEquals(View.GONE, controller.getVisibility());
        main.findViewById(R.id.cViewVoSrvc).performClick();
        assertEquals(View.VISIBLE, controller.getVisibility());
    }

    @Test
    public void theDrawerButtonStandsOutFromTheBarAndOpensTheDrawerWithItsThreeItems() throws Exception {
        MainActivity main = AppRun.start();
        Bitmap logo = ((RoundedDrawable) main.btnDrawer.getDrawable()).getSourceBitmap();
        int bar = ((ColorDrawable) ((View) main.btnDrawer.getParent()).getBackground()).getColor();
        // The logo's centre pixel must differ from the bar's colour for the button to stand out.
        assertNotEquals(bar, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
        main.btnDrawer.performClick();
        AppRun.frames(main);
        assertTrue(main.drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(3, main.navigationView.getMenu().size());
        assertEquals("Feedback", main.navigationView.getMenu().getItem(0).getTitle());
        assertEquals("Report a bug", main.navigationView.getMenu().getItem(1).getTitle());
        assertEquals("About app", main.navigationView.getMenu().getItem(2).getTitle());
    }

    @Test
    public void backClosesPanelsCardsAndDrawerInOrderThenLeaves() throws Exception {
        MainActivity main = openBoth();
        main.btnDrawer.performClick();
        AppRun.frames(main);
        // Opens About, then the bug report, then feedback; back then closes them newest first, as
        // the closing array lists them.
        for (int item : new int[]{R.id.nav_about_app, R.id.nav_report_bug, R.id.nav_feedback}) {
            main.navigationView.getMenu().performIdentifierAction(item, 0);
        }
        // The web engine's history: the page that About loaded, then a link followed from it.
        shadowOf(main.mWebView).pushEntryToHistory(shadowOf(main.mWebView).getLastLoadedUrl());
        shadowOf(main.mWebView).pushEntryToHistory("http://admin.appserver.example/linked.html");
        View[] closing = {main.repoFBackLayout, main.repoBugIssueLayout, main.prvwCvWA};
        for (View view : closing) {
            assertEquals(View.VISIBLE, view.getVisibility());
            main.onBackPressed();
            assertEquals(View.GONE, view.getVisibility());
        }
        // After the panels close, the web view has gone back once in its history and the drawer is
        // still open.
        main.onBackPressed();
        assertEquals(1, shadowOf(main.mWebView).getGoBackInvocations());
        assertTrue(main.drawer.isDrawerOpen(GravityCompat.END));
        // The next back closes the drawer.
        main.onBackPressed();
        AppRun.frames(main);
        assertFalse(main.drawer.isDrawerVisible(GravityCompat.END));
        // Then the image card closes while the video keeps playing, and the next back closes the
        // video card and stops it.
        main.onBackPressed();
        assertEquals(View.GONE, main.prvwImageCv.getVisibility());
        VideoView video = main.findViewById(R.id.videoViewSrvc);
        assertTrue(video.isPlaying());
        main.onBackPressed();
        assertEquals(View.GONE, main.prvwVoCv.getVisibility());
        assertFalse(video.isPlaying());
        assertFalse(main.isFinishing());
        // Back finishes the activity only when nothing is left open.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theGridHoldsTheNewest101Files() throws Exception {
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < 105; i++) {
            // Indexes 0 to 3 and 104 are videos; the grid keeps the newest 101, index 104 down to
            // 4, so the one video comes first and the four oldest are left out.
            kinds.add(i < 4 || i == 104 ? "mp4" : "jpg");
        }
        save(kinds.toArray(new String[0]));
        RecyclerView grid = grid(AppRun.start());
        assertEquals(101, grid.getAdapter().getItemCount());
        assertEquals("Video", badge(grid, 0));
        // Only cells laid out as children are checked, and each must be an image.
        for (int i = 1; i < grid.getChildCount(); i++) {
            assertEquals("Image", badge(grid, i));
        }
    }
}
