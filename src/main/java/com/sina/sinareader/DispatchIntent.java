/*
 * Activity with no layout that reads query parameters from an incoming URI, starts either an
 * article page or the main screen, and then finishes itself. It handles both the launching intent
 * and later intents delivered through onNewIntent.
 */
package com.sina.sinareader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

public class DispatchIntent extends BaseActivity
{
    protected int getLayoutId()
    {
        return 0;
    }
    
    protected void findViewById()
    {
    }
    
    protected void initTitle(TitleBarLayout titleBar)
    {
    }
    
    protected boolean registerReceiver()
    {
        return false;
    }
    
    protected void initDate(Bundle b)
    {
    }
    
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        Intent i = getIntent();
        handleIntent(i);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
        
    }
    
    private void handleIntent(Intent intent)
    {
        Uri data;
        // A null intent just closes the activity without starting anything.
        if (null == intent)
        {
            finish();
        }
        else if ((null == (data = intent.getData()))
                && (null == (data = Uri.parse(getIntent().toURI()))))
        {
            finish();
        }
        else
        {
            Logger.debug("DispatchIntent", "getData uri == " + data);
            String src = data.getQueryParameter("from");
            String ver = data.getQueryParameter("ver");
            String jumptype = data.getQueryParameter("jumptype");
            String article_id = data.getQueryParameter("article_id");
            String uid = data.getQueryParameter("blog_uid");
            
            Intent it = new Intent();
            // article_id and blog_uid must both be non-empty to open the article; if either is
            // missing, the user lands on the main screen instead.
            if (!TextUtils.isEmpty(article_id) && !TextUtils.isEmpty(uid))
            {// 跳入文章页面
                it = IntentFactory.articleDetailIntent(this, uid, article_id, "", null, null, "", "Web");
            }
            else
            { // 跳入主页
                it = IntentFactory.mainIntent(this);
            }
            if (!TextUtils.isEmpty(src))
            {
                // An absent or empty "from" adds no log_mode extra. way3_1 through way3_5 pass
                // through unchanged, and any other value, for example way3_9, is recorded as
                // way3_0.
                if (!src.equals("way3_1") && !src.equals("way3_2") && !src.equals("way3_3")
                        && !src.equals("way3_4") && !src.equals("way3_5"))
                {
                    src = "way3_0";
                }
                it.putExtra("log_mode", src);
            }
            
            startActivity(it);
            finish();
        }
    }
    
}
