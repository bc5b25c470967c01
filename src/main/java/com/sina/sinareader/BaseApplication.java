/*
 * Abstract application base that installs the crash handler as the process starts and holds a
 * static AppListener slot whose interface declares no methods.
 */
package com.sina.sinareader;

import android.app.Application;

import app.crash.CrashHandler;

public abstract class BaseApplication extends Application
{
    private static AppListener listener;
    public static interface AppListener{
    }
    
    @Override
    
    public void onCreate()
    {
        super.onCreate();
        CrashHandler.getInstance().init(this);
    }
    
    // The listener declares no callbacks, so nothing is invoked here.
    public static void notifyListener(){
        if(listener!=null){
            AppListener appListener = listener;
        }
    }
}
