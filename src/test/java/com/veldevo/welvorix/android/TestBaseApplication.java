package com.veldevo.welvorix.android;

import app.net.TestServer;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * The app as the tests run it (robolectric.properties names it): the server replacement is up
 * before BaseApplication starts and ApiEndpoints reads app.server.url, whatever test class runs
 * first in the shared sandbox. As the host does, the content providers the manifest declares are
 * created before the application's onCreate, and a progress dialog an earlier test's screen left
 * open (its window gone with that test's looper) is not held over into this one, as a new process
 * holds none.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        try {
            TestServer.get();
            AppLauncher.createProviders(this);
            CommonVariable.getInstance().progressDialog = null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
