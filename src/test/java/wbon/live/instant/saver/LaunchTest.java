package wbon.live.instant.saver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wbon.live.instant.saver.libraries.ActivitySplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    public void refusedStorageClosesTheSplash() throws Exception {
        final ActivitySplash splash = AppRun.splash(false);
        assertTrue(splash.isFinishing());
        Thread.sleep(1200);
        assertNull(AppRun.startedActivity(splash, MainActivity.class));
    }
}
