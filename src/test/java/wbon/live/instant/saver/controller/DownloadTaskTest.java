/*
 * Runs DownloadTask on post URLs and checks two outputs: the Handler messages, one Bundle per
 * saved file, and the rows of the "post" table. download() starts the task, waits for at least the
 * expected number of messages, then waits a little more so that extra messages would also show,
 * and returns the sorted media types. posts() reads the table back, so each test can match what
 * was saved against what was recorded.
 */
package wbon.live.instant.saver.controller;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wbon.live.instant.saver.AppRun;
import wbon.live.instant.saver.DownloadTabTest;
import wbon.live.instant.saver.modal.DataInstaModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DownloadTask's branches, against the stand-in's post pages. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final String POSTS = "https://www.instagram.com/p/";
    private final List<Bundle> saved = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each message's data is one saved file, with its path under media_path and its type under
     * media_type.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            saved.add(msg.getData());
        }
    };

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** The media types of the saved files, sorted: 0 image, 1 video. */
    private List<Integer> download(String url, int files) throws Exception {
        new DownloadTask(RuntimeEnvironment.getApplication(), url, handler, "Image").execute();
        // Waiting for at least the expected count, then sleeping and awaiting again, lets a
        // surplus message arrive, so a list longer than `files` makes the assertion fail.
        AppRun.await(() -> saved.size() >= files);
        Thread.sleep(300);
        AppRun.await(() -> true);
        List<Integer> types = new ArrayList<>();
        for (Bundle file : saved) {
            // Every reported file must exist on disk and be non-empty.
            assertTrue(new File(file.getString("media_path")).length() > 0);
            types.add(file.getInt("media_type"));
        }
        // Sorting makes the result independent of the order the items finish in; a sidecar of one
        // image and one video gives [0, 1].
        Collections.sort(types);
        return types;
    }

    /** The rows of the "post" table: is_video and thumbnail of each. */
    private static List<String> posts() {
        // ORDER BY is_video puts "false" rows before "true" ones. Both columns are read as
        // strings, so an empty thumbnail gives "false ".
        Cursor c = new DataInstaModel(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT is_video, thumbnail FROM post ORDER BY is_video", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void aSingleImagePostSavesItsImage() throws Exception {
        assertEquals(Collections.singletonList(0), download(POSTS + "StandInImage/?__a=1", 1));
        // A single image post stores an empty thumbnail.
        assertEquals(Collections.singletonList("false "), posts());
    }

    @Test
    public void aSingleVideoPostSavesItsVideo() throws Exception {
        assertEquals(Collections.singletonList(1), download(POSTS + "StandInVideo/?__a=1", 1));
        // A single video post stores its own video URL, under /media/StandInVideo/1.mp4, as the
        // thumbnail.
        assertEquals(Collections.singletonList("true " + POSTS.replace("/p/", "/media/") + "StandInVideo/1.mp4"),
                posts());
    }

    @Test
    public void aSidecarSavesEachOfItsItems() throws Exception {
        assertEquals(java.util.Arrays.asList(0, 1), download(POSTS + "StandInSidecar/?__a=1", 2));
        // Sidecar items and related media store the word "multiple" as their thumbnail.
        assertEquals(java.util.Arrays.asList("false multiple", "true multiple"), posts());
    }

    @Test
    public void relatedMediaAreSavedInsteadOfThePost() throws Exception {
        String media = POSTS.replace("/p/", "/media/");
        // The post is an image, but its related-media edge holds one video. The expected result,
        // one video and a single "true multiple" row, shows that the related item is saved and the
        // post's own image is not.
        final String json = "{\"graphql\":{\"shortcode_media\":{\"display_url\":\"" + media + "StandInImage/1.jpg\","
                + "\"is_video\":false,\"owner\":{\"username\":\"u\",\"full_name\":\"U\",\"profile_pic_url\":\"p\"},"
                + "\"edge_media_to_caption\":{\"edges\":[]},"
                + "\"edge_web_media_to_related_media\":{\"edges\":[{\"node\":{\"display_url\":\"" + media
                + "StandInVideo/1.mp4\",\"is_video\":true,\"video_url\":\"" + media + "StandInVideo/1.mp4\"}}]}}}}";
        // Port 0 takes any free loopback port, and every path answers the same JSON, so no media
        // folder is needed for this page.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        page.start();
        try {
            String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/p/Related/?__a=1";
            assertEquals(Collections.singletonList(1), download(url, 1));
            assertEquals(Collections.singletonList("true multiple"), posts());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            page.stop(0);
        }
    }

    @Test
    public void anImageThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        // A plain file is created where the saved-media folder would go, so writing the image
        // there fails.
        File folder = DownloadTabTest.saved();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        new DownloadTask(RuntimeEnvironment.getApplication(), POSTS + "StandInImage/?__a=1", handler, "Image").execute();
        // The post row is written even though the file can't be, so the test waits for the row,
        // then gives any message a second to arrive, and expects none.
        AppRun.await(() -> !posts().isEmpty());
        Thread.sleep(1000);
        AppRun.await(() -> true);
        assertEquals(0, saved.size());
    }
}
