/*
 * Tests sharing an article to Weibo through SinaWeiboShareActivity, and the WeChat reply screen
 * WXEntryActivity. open builds the share screen from intent extras describing one article and lets
 * the main looper run briefly. submit types the text and clicks the first title-bar action. Posted
 * statuses are read from StubServer's state and compared with a count taken at the start of each
 * test, so earlier posts on the shared server do not matter.
 */
package com.sina.sinareader.share;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sina.sinareader.R;
import com.sina.sinareader.wxapi.WXEntryActivity;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboShareActivityTest {
    private static State st;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
    }

    static SinaWeiboShareActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinaWeiboShareActivity.class);
        intent.putExtra("title", "春天的花");
        intent.putExtra("summary", "院子里的花都开了");
        intent.putExtra("author", "小林");
        intent.putExtra("url", "http://blog.sina.cn/share/article.html?uid=1&article_id=2");
        intent.putExtra("article_id", "2");
        SinaWeiboShareActivity screen = Robolectric.buildActivity(SinaWeiboShareActivity.class, intent).setup().get();
        // Runs main-looper tasks due within the next 20 ms, so work posted during setup has
        // happened before any text is entered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return screen;
    }

    static void submit(SinaWeiboShareActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.edittext_share_weibo)).setText(text);
        ViewGroup actions = (ViewGroup) screen.findViewById(R.id.layout_title_bar_action);
        // The send action is the first child of the title bar's action layout; its visible text
        // item is the view that receives the click.
        actions.getChildAt(0).findViewById(R.id.title_bar_action_visiable_text_item).performClick();
    }

    @Test
    public void textIsPostedToWeiboAndTheScreenCloses() throws Exception {
        // Counting from the current size lets this test run after others have posted to the shared
        // server; the new status is then found at index before.
        final int before = st.postedStatuses().size();
        final SinaWeiboShareActivity screen = open();
        submit(screen, "推荐一篇好文章");
        waitFor(() -> screen.isFinishing());
        assertEquals(before + 1, st.postedStatuses().size());
        String status = st.postedStatuses().get(before).toString();
        // The status must hold both the typed text and the author extra passed by open.
        assertTrue(status, status.contains("推荐一篇好文章") && status.contains("小林"));
    }

    @Test
    public void emptyOrTooLongTextIsNotPosted() throws Exception {
        final int before = st.postedStatuses().size();
        final SinaWeiboShareActivity screen = open();
        // Only spaces: the screen must treat this as empty and show the hint toast instead of
        // posting.
        submit(screen, "   ");
        final String hint = screen.getString(R.string.weibo_share_hint);
        waitFor(() -> ShadowToast.showedToast(hint));

        StringBuilder longText = new StringBuilder();
        // Builds 150 characters, which this test expects the screen to reject with its too-long
        // toast.
        for (int i = 0; i < 150; i++) {
            longText.append('长');
        }
        submit(screen, longText.toString());
        final String tooLong = screen.getString(R.string.weibosdk_toast_share_text_too_long);
        waitFor(() -> ShadowToast.showedToast(tooLong));
        // Neither attempt reached the server, and the screen stays open for another try.
        assertEquals(before, st.postedStatuses().size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void weChatsAnswerIsShownAndItsScreenCloses() throws Exception {
        // Each pair is an error code sent in the WeChat response extra and the string resource
        // whose toast the entry screen must show for it.
        int[][] answers = { { 0, R.string.share_weixin_errcode_success }, { -2, R.string.share_weixin_errcode_cancel },
                { -4, R.string.share_weixin_errcode_deny } };
        for (int[] answer : answers) {
            Intent fromWeChat = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                    .putExtra("_wxapi_baseresp_errcode", answer[0]);
            // Only create is run, so the toast and the finish are expected during creation itself.
            final WXEntryActivity screen = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).create().get();
            final String text = screen.getString(answer[1]);
            // Compares against the latest toast rather than any shown toast, so an earlier loop
            // pass's message cannot satisfy this one.
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(screen.isFinishing());
        }
    }
}
