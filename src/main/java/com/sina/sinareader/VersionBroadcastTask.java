/*
 * When run by AppVersionCallback's delayed post, sends app_new_version_action with code 1 on the
 * app event bus and logs it.
 */
package com.sina.sinareader;

import com.sina.sinareader.common.util.Logger;

final class VersionBroadcastTask implements Runnable {

    final AppVersionCallback callback;

    @Override
    public void run() {
        Logger.debug(AppStartupLoader.logTag, "broadcast new app version");
        SinaReaderApp.getInstance().getEventBus().send("app_new_version_action",
                1);
    }

    VersionBroadcastTask(AppVersionCallback callback) {
        this.callback = callback;
    }
}
