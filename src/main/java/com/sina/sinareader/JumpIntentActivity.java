/*
 * Routing activity with no layout for push taps. When the push extra is true, it forwards either
 * to the main screen, carrying the jump payload and all original extras, or to the route from
 * jumpRouteIntent, depending on syncEnabled. It finishes in every case, so a launch without the
 * push flag just closes.
 */
package com.sina.sinareader;

import android.content.Intent;
import android.os.Bundle;

import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

public class JumpIntentActivity extends BaseActivity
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
        // On the push path this is non-null, because a true push extra means the intent carries
        // extras.
        Bundle bundle = i.getExtras();
        boolean isfromPush = i.getBooleanExtra("push", false);
        if (isfromPush)
        {
            if (SinaReaderApp.getInstance().syncEnabled)
            {
                // 跳转主页并传参
                String jumpJson = i.getStringExtra("jump");
                Intent it = IntentFactory.mainIntent(this);
                it.putExtra("jump", jumpJson);
                it.putExtras(bundle);
                startActivity(it);
                
            }
            else
            {
                Intent in = IntentFactory.jumpRouteIntent(this, getIntent());
                // jumpRouteIntent may return null; then nothing is started and the activity only
                // closes.
                if (in != null)
                {
                    startActivity(in);
                }
            }
        }
        finish();
    }
    
}
