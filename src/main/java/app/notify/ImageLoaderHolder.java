/*
 * Holds one shared Otto Bus in a static field, built with ThreadEnforcer.ANY so register and post
 * do not check the calling thread; handlers run on whichever thread posts.
 */
package app.notify;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. The FCM service posts call notices and GCMPacketData from its own
 * thread, so the bus accepts posts from any thread; subscribers move to the UI thread themselves.
 */
public class ImageLoaderHolder {

    public static final Bus loader = new Bus(ThreadEnforcer.ANY);
}
