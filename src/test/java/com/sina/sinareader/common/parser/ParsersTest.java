/*
 * Feeds literal JSON replies to the app's parsers and checks the models they return. A reply with
 * code "0" maps its data straight into the model. Any other code throws a ParseException carrying
 * the server's msg. A plain Application keeps the app's start-up out.
 */
package com.sina.sinareader.common.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sina.sinareader.common.model.Favourite;
import com.sina.sinareader.common.model.json.DataArticleIsCollect;
import com.sina.sinareader.common.model.json.DataFavourite;
import com.sina.sinareader.common.model.json.DataInitApp;
import com.sina.sinareader.common.model.json.DataSubscribeCategory;
import com.sina.sinavideo.core.exception.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reply rules the jobs rest on, through the app's own parsers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParsersTest {

    @Test
    public void plainCodeZeroReplyIsMappedWithoutResultWrapper() throws Exception {
        // data sits directly under the top-level object with no result wrapper, and the model
        // still keeps the reply's code.
        Object model = new InitAppParser().parseJson("{\"code\":\"0\",\"msg\":\"ok\",\"data\":{\"time_stamp\":1}}");
        assertTrue(model instanceof DataInitApp);
        assertEquals("0", ((DataInitApp) model).code);
    }

    @Test
    public void plainCodeZeroCategoryReplyGivesTheCategories() throws Exception {
        // Here data is a JSON array, and its first element becomes the first category.
        Object model = new SubscribeCategoryParser().parseJson("{\"code\":\"0\",\"msg\":\"ok\",\"data\":[{\"category_id\":\"1\",\"category_name\":\"c\"}]}");
        assertEquals("1", ((DataSubscribeCategory) model).getData().get(0).category_id);
    }

    @Test
    public void nonZeroCodeGivesParseExceptionWithServerMessage() throws Exception {
        try {
            // The error reply has no data field at all; the parser must throw on the code alone.
            new FavouriteListParser().parseJson("{\"code\":\"10002\",\"msg\":\"not signed in\"}");
            // Reached only if no exception was thrown, which makes the test fail.
            fail();
        } catch (ParseException e) {
            assertEquals("not signed in", e.getMessage());
        }
    }

    @Test
    public void favouriteListPageIsParsed() throws Exception {
        DataFavourite page = (DataFavourite) new FavouriteListParser().parseJson("{\"code\":\"0\",\"msg\":\"\",\"data\":{\"list\":["
                + "{\"article_id\":\"a1\",\"article_title\":\"T\",\"blog_uid\":\"u1\",\"time\":1700000000000,\"from\":\"web\"}]}}");
        Favourite favourite = page.data.list.get(0);
        assertEquals("a1", favourite.getArticle_id());
        assertEquals("u1", favourite.blog_uid);
        // The time value is beyond int range, so the field must hold a long for this to match.
        assertEquals(1700000000000L, favourite.time);
    }

    @Test
    public void favouriteCheckReplyGivesIsCollect() throws Exception {
        Object model = new ArticleIsCollectParser().parseJson("{\"code\":\"0\",\"msg\":\"\",\"data\":{\"is_collect\":1}}");
        // is_collect comes through as the integer 1, the value that checkFavourite reports after
        // an add in BlogApiTest.
        assertEquals(1, ((DataArticleIsCollect) model).getData().is_collect);
    }
}
