/*
 * Pins PrefManager's static helpers. isImage and isVideo go by the name's final, lower-case
 * suffix. getDurationString turns milliseconds into mm:ss, adds an hours field only from one hour
 * up, and puts a minus sign in front when its second argument is true.
 */
package wbon.live.instant.saver.controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the History tab and the player card rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrefManagerRulesTest {

    @Test
    public void imagesAndVideosGoByTheirLowerCaseSuffix() {
        for (String image : new String[]{"a.png", "a.jpg", "a.jpeg", "a.gif"}) {
            assertTrue(image, PrefManager.isImage(image));
            assertFalse(image, PrefManager.isVideo(image));
        }
        for (String video : new String[]{"a.mp4", "a.avi", "a.mkv"}) {
            assertTrue(video, PrefManager.isVideo(video));
            assertFalse(video, PrefManager.isImage(video));
        }
        // Upper-case suffixes are not recognised: "a.JPG" is neither an image nor a video.
        assertFalse(PrefManager.isImage("a.JPG"));
        assertFalse(PrefManager.isVideo("a.MP4"));
        // The suffix must end the name, so "a.jpg.txt" is not an image.
        assertFalse(PrefManager.isImage("a.jpg.txt"));
    }

    @Test
    public void durationsShowHoursOnlyWhenThereAreAndRemainingTimeHasAMinus() {
        assertEquals("00:00", PrefManager.getDurationString(0, false));
        assertEquals("02:05", PrefManager.getDurationString(125000, false));
        assertEquals("-02:05", PrefManager.getDurationString(125000, true));
        // 3599999 ms is 59 min 59.999 s. It shows as 59:59, so fractions are dropped, not rounded,
        // and the hours field stays absent below 3600000.
        assertEquals("59:59", PrefManager.getDurationString(3599999, false));
        // 3725000 ms is 1 h 2 min 5 s.
        assertEquals("01:02:05", PrefManager.getDurationString(3725000, false));
        // 93600000 ms is 26 h; hours do not wrap at 24.
        assertEquals("-26:00:00", PrefManager.getDurationString(93600000, true));
    }
}
