/*
 * Prints the started main screen as text instead of asserting on it: the tabs, with the selected
 * one in brackets, the Download tab's save button and service switch labels, and the session
 * token. It first waits until the token pref differs from "Null", so registration has answered
 * before anything is read. Nothing is asserted, so it fails only if a step throws.
 */
package wbon.live.instant.saver;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wbon.live.instant.saver.controller.PrefManager;

/**
 * The app's start under Robolectric, its host here, with the stand-in servers up (see README):
 * the launcher, the storage permission allowed, the main screen, and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppRun.start();
        final PrefManager prefs = new PrefManager(main);
        AppRun.await(() -> !prefs.getString("sessionIdToken").equals("Null"));
        View download = main.instaFragDownload.getView();
        StringBuilder screen = new StringBuilder("\n== " + main.getClass().getSimpleName() + " ==\nTabs:");
        for (int i = 0; i < main.tabLayout.getTabCount(); i++) {
            // For example, with tab 0 selected the line reads "Tabs: [Download] History".
            screen.append(i == main.tabLayout.getSelectedTabPosition() ? " [" : " ")
                    .append(main.tabLayout.getTabAt(i).getText())
                    .append(i == main.tabLayout.getSelectedTabPosition() ? "]" : "");
        }
        screen.append("\nDownload tab: button \"")
                .append(((TextView) download.findViewById(R.id.insta_save)).getText())
                .append("\", clipboard service switch ")
                .append(((TextView) download.findViewById(R.id.swchSrvcIS)).getText())
                .append("\nRegistered with the app's server: session token ")
                .append(prefs.getString("sessionIdToken")).append('\n');
        System.out.println(screen);
    }
}
