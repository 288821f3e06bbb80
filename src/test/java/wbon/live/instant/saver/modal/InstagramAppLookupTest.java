/*
 * Checks DataInstaModel's app-table lookups through a DataFetchListner. The listener turns each
 * callback into a string: "newest <id>" for a model with no url id, "saved <code>" for one with a
 * url id, and "none" for onEmptyFile. answer() waits for the oldest pending answer and removes it,
 * so answers are checked in the order the lookups ran. save() adds one Image row per code.
 */
package wbon.live.instant.saver.modal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import wbon.live.instant.saver.AppRun;
import wbon.live.instant.saver.controller.DataFetchListner;

import static org.junit.Assert.assertEquals;

/** The InstagramApp lookups that decide whether a post was saved already. */
@RunWith(RobolectricTestRunner.class)
public class InstagramAppLookupTest {
    private DataInstaModel database;
    private final List<String> answers = new ArrayList<>();
    private final DataFetchListner listener = new DataFetchListner() {
        @Override
        public void onDeliverData(InstaModel instaModel) {
            answers.add(instaModel.getUrl_id() == null ? "newest " + instaModel.getId() : "saved " + instaModel.getUrl_id());
        }

        @Override
        public void onEmptyFile() {
            answers.add("none");
        }
    };

    @Before
    public void setUp() {
        database = new DataInstaModel(RuntimeEnvironment.getApplication());
        // The app table is created here, explicitly, on the writable database before any row is
        // added.
        database.createTableInstaApp(database.getWritableDatabase());
    }

    private void save(String code) {
        InstaModel model = new InstaModel();
        model.setUrl_id(code);
        model.setItem_url("https://www.instagram.com/p/" + code + "/?__a=1");
        model.setItem_type("Image");
        database.addDataApp(model);
    }

    private String answer() throws Exception {
        AppRun.await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void anEmptyTableHasNothingSaved() throws Exception {
        // With no rows, the count lookup reports empty.
        database.fetchDataIaAppCt(listener, "CODE");
        assertEquals("none", answer());
    }

    @Test
    public void aSavedCodeMatchesUpToTheNewestRow() throws Exception {
        save("FIRST");
        save("SECOND");
        save("THIRD");
        database.fetchDataIaAppCt(listener, "SECOND");
        // The count lookup answers with the newest row's id, 3 after three saves, whatever code it
        // is given.
        assertEquals("newest 3", answer());
        // fetchDataIaApp, given that id and a code, finds the saved row for the code.
        database.fetchDataIaApp(listener, "3", "SECOND");
        assertEquals("saved SECOND", answer());
        database.fetchDataIaApp(listener, "3", "THIRD");
        assertEquals("saved THIRD", answer());
    }

    @Test
    public void anUnsavedCodeHasNoMatch() throws Exception {
        save("FIRST");
        save("SECOND");
        // A code among none of the rows up to id 2 reports empty.
        database.fetchDataIaApp(listener, "2", "OTHER");
        assertEquals("none", answer());
    }
}
