/*
 * Drives SettingActivity and FeedBackActivity under Robolectric against the shared StubServer. It
 * checks four things: toggles persist into a freshly built screen, clearing the cache empties
 * ArticleStorage's body and image folders, a night mode setting recolours labels, and feedback
 * text reaches the server's recorded state. Each test builds its own activity, and st is captured
 * once for the class.
 */
package com.sina.sinareader.setting;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleStorage;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Toggle ids in a fixed order; index i of the set array below always refers to TOGGLES[i], and
     * the assertion message reports that index.
     */
    private static final int[] TOGGLES = { R.id.setting_auto_download_subscribe_article_check,
            R.id.setting_auto_download_favorit_check, R.id.setting_picture_load_only_wifi_check,
            R.id.setting_app_push_check };
    private static State st;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
    }

    @Test
    public void eachToggleIsReadBackWhenTheScreenReopens() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        boolean[] set = new boolean[TOGGLES.length];
        for (int i = 0; i < TOGGLES.length; i++) {
            ToggleButton toggle = (ToggleButton) first.get().findViewById(TOGGLES[i]);
            // A click flips whatever state was loaded, so the test assumes no defaults; the state
            // after the click is recorded rather than predicted.
            toggle.performClick();
            set[i] = toggle.isChecked();
        }
        // Taking the first screen through pause, stop and destroy runs any saving done on those
        // callbacks before the second instance reads the settings back.
        first.pause().stop().destroy();

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 0; i < TOGGLES.length; i++) {
            assertEquals("toggle " + i, set[i], ((ToggleButton) again.findViewById(TOGGLES[i])).isChecked());
        }
    }

    @Test
    public void clearCacheEmptiesTheArticleAndImageFolders() throws Exception {
        ArticleStorage storage = SinaReaderApp.getInstance().articleManager;
        storage.saveBody("a1", "<p>body</p>");
        // Seeds one body file and one empty image file so both folders start non-empty; without
        // them the zero-length assertions below would pass without proving anything.
        new FileOutputStream(new File(storage.articleImgDir, "img1")).close();
        final SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();

        screen.findViewById(R.id.setting_clear_cache_clicklayout).performClick();
        final TextView size = (TextView) screen.findViewById(R.id.setting_cache_size_tv);
        // The size label reaching its zero text is the signal that clearing finished, so the
        // folder listings are checked only after this wait.
        waitFor(() -> "0.0B".equals(size.getText().toString()));
        assertEquals(0, storage.articleBodyDir.listFiles().length);
        assertEquals(0, storage.articleImgDir.listFiles().length);
    }

    @Test
    public void nightModeRecoloursTheLabels() {
        // Set before the activity is built, so the night colours are applied while the screen is
        // set up rather than by a later change.
        SinaReaderApp.getInstance().setNightMode(2);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int night = screen.getResources().getColor(R.color.night_setting_item_text_color);
        for (int id : new int[] { R.id.tv_auto_download_favourite, R.id.setting_share_config_tips }) {
            assertEquals(night, ((TextView) screen.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        final FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edittext_feedback)).setText("夜间模式太暗");
        screen.findViewById(R.id.btn_feedback_send).performClick();
        // The screen finishing is taken as the sign that sending completed; the text is then
        // looked for in the server's recorded feedbacks.
        waitFor(() -> screen.isFinishing());
        assertTrue(st.feedbacks().toString().contains("夜间模式太暗"));
    }
}
