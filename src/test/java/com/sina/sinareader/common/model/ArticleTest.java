/*
 * Fills an Article, including a nested ArticleBody list and an ArticleReadsInfo list, and puts it
 * in a Bundle. The Bundle is written to a Parcel, the parcel is rewound and the Bundle is read
 * back. Every field set before must then be read back unchanged.
 */
package com.sina.sinareader.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleTest {

    /** An Article put in a Bundle (as the screens pass it) comes back with every field written. */
    @Test
    public void articleSurvivesBundleParcelRoundTrip() {
        Article article = new Article();
        article.code = "0";
        article.title = "Title";
        article.article_id = "a1";
        article.be_subscribed_num = 42;
        article.formatBody = "<p>x</p>";
        article.isCollect = true;
        ArticleBody part = new ArticleBody();
        part.type = "text";
        part.data = new ArticleBody.Data();
        part.data.content = "hello";
        ArrayList<ArticleBody> body = new ArrayList<ArticleBody>();
        body.add(part);
        // Set through setBody and read through getBody, so the check covers the accessor pair as
        // well as the parcel.
        article.setBody(body);
        Article.ArticleReadsInfo read = new Article.ArticleReadsInfo();
        read.article_id = "a2";
        ArrayList<Article.ArticleReadsInfo> reads = new ArrayList<Article.ArticleReadsInfo>();
        reads.add(read);
        article.reads_info = reads;

        Bundle bundle = new Bundle();
        bundle.putParcelable("article", article);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds to 0; without this, reading would start at the end of the written data.
        parcel.setDataPosition(0);
        // Article's class loader is needed to recreate the Article from the Bundle.
        Bundle copy = parcel.readBundle(Article.class.getClassLoader());
        parcel.recycle();
        Article back = copy.getParcelable("article");

        assertEquals("0", back.code);
        assertEquals("Title", back.title);
        assertEquals("a1", back.article_id);
        assertEquals(42, back.be_subscribed_num);
        assertEquals("<p>x</p>", back.formatBody);
        assertTrue(back.isCollect);
        assertEquals("hello", back.getBody().get(0).data.content);
        assertEquals("a2", back.reads_info.get(0).article_id);
    }
}
