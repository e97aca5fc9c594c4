package com.veldevo.welvorix.android;

import app.net.TestServer;

/**
 * The app as the tests run it (robolectric.properties names it): the server replacement is up
 * before BaseApplication starts and ApiEndpoints reads app.server.url, whatever test class runs
 * first in the shared sandbox.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        try {
            TestServer.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
