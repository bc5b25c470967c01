/*
 * Covers the two ways into the app from outside: a view intent with a sinareader URI handled by
 * DispatchIntent, and a push intent handled by JumpIntentActivity. Each test builds the entry
 * activity and reads the intents the app starts from Robolectric's queue of started activities,
 * following a push through MainActivity to the article screen.
 */
package com.sina.sinareader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.sina.sinareader.article.ArticleDetailActivity;
import com.sina.sinareader.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ways in from outside: a deep link (DispatchIntent) and a push jump (JumpIntentActivity) open the
 * screen they name.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    static {
        // The stub server is started when the class loads, so it is up before any test builds an
        // activity.
        StubServer.startShared();
    }

    @Test
    public void deepLinkWithArticleOpensTheArticle() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("sinareader://open?article_id=310101&blog_uid=1700000001&from=way3_2"));
        // DispatchIntent turns the URI's query into extras: article_id and blog_uid pass through,
        // the URI's from value arrives as log_mode, and the from extra becomes "Web".
        Robolectric.buildActivity(DispatchIntent.class, link).setup();
        Intent article = StartRun.nextStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("310101", article.getStringExtra("article_id"));
        assertEquals("1700000001", article.getStringExtra("blog_uid"));
        assertEquals("Web", article.getStringExtra("from"));
        assertEquals("way3_2", article.getStringExtra("log_mode"));
    }

    @Test
    public void pushJumpOpensTheMainScreenThenTheArticle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, JumpIntentActivity.class);
        push.putExtra("push", true);
        push.putExtra("jump", "Article_Content");
        push.putExtra("article_id", "310101");
        // JumpIntentActivity starts MainActivity rather than the article; the push extras travel
        // on with that intent.
        Robolectric.buildActivity(JumpIntentActivity.class, push).setup();
        Intent main = StartRun.nextStartedActivity(app);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The article is started only once MainActivity has been set up from the forwarded intent,
        // which is why main is opened before the next intent is read.
        StartRun.open(main);
        Intent article = StartRun.nextStartedActivity(app);
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("310101", article.getStringExtra("article_id"));
    }
}
