/*
 * Checks the launch paths: with storage granted, MainActivity opens with its Download and History
 * tabs in that order; with only read granted, the app still asks and then opens MainActivity; on
 * refusal, the splash finishes and MainActivity never starts.
 */
package wbon.live.instant.saver;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wbon.live.instant.saver.libraries.ActivitySplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void grantedStorageOpensMainActivityWithItsTabs() throws Exception {
        MainActivity main = AppRun.start();
        assertEquals(2, main.tabLayout.getTabCount());
        assertEquals("Download", main.tabLayout.getTabAt(0).getText());
        assertEquals("History", main.tabLayout.getTabAt(1).getText());
    }

    @Test
    public void readAlreadyGrantedWithoutWriteStillAsksAndThenOpensMainActivity() throws Exception {
        // Only READ is granted, so WRITE must still be requested before MainActivity can follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final ActivitySplash splash = AppRun.splash(true);
        AppRun.await(() -> AppRun.startedActivity(splash, MainActivity.class));
    }

    @Test
    public void refusedStorageClosesTheSplash() throws Exception {
        final ActivitySplash splash = AppRun.splash(false);
        assertTrue(splash.isFinishing());
        // The wait gives any delayed start time to happen before the test asserts that none did.
        Thread.sleep(1200);
        assertNull(AppRun.startedActivity(splash, MainActivity.class));
    }
}
