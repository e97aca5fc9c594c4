/*
 * Prepares shared process state and then hands over to BaseApplication.onCreate. It starts the
 * server replacement, empties FileProvider's static path cache by reflection, creates the
 * manifest's providers, clears a leftover progress dialog and installs a paced microphone source.
 * Every step runs before super.onCreate, so the base start-up finds them in place.
 */
package com.veldevo.welvorix.android;

import androidx.core.content.FileProvider;

import app.net.TestServer;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The app as the tests run it (robolectric.properties names it): the server replacement is up
 * before BaseApplication starts and ApiEndpoints reads app.server.url, whatever test class runs
 * first in the shared sandbox. As the host does, the content providers the manifest declares are
 * created before the application's onCreate, and a progress dialog an earlier test's screen left
 * open (its window gone with that test's looper) is not held over into this one, nor the file
 * provider's folders of an earlier test (each test has its own), as a new process holds none. The
 * device's microphone records in real time.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        try {
            TestServer.get();
            // sCache is a private static field of FileProvider, reachable only by reflection; if
            // the field is missing, getDeclaredField throws and the catch turns that into
            // IllegalStateException.
            Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
            fileProviderRoots.setAccessible(true);
            ((Map<?, ?>) fileProviderRoots.get(null)).clear();
            AppLauncher.createProviders(this);
            CommonVariable.getInstance().progressDialog = null;
        } catch (Exception e) {
            // Any failure in preparation stops the app start, rather than letting tests run
            // against a half-prepared process.
            throw new IllegalStateException(e);
        }
        installMicrophone();
        super.onCreate();
    }

    /**
     * The device's microphone. Robolectric's AudioRecord answers every read at once, so the app's
     * capture loop sent hundreds of audio packets a second; here a read of n samples gives silence
     * once n samples' time has passed, as a recording does (480 samples at 24 kHz: one 20 ms frame).
     */
    static void installMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // due is the time at which the next read may return; it starts at the moment the
            // source is created.
            private long due = System.nanoTime();

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Each read moves due forward by the length of the requested samples: 480 samples
                // at 24000 Hz add 480 * 1000000000 / 24000 = 20000000 ns. Multiplying by the long
                // 1000000000L before dividing keeps the result from truncating.
                due += sizeInShorts * 1000000000L / record.getSampleRate();
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    LockSupport.parkNanos(wait);
                } else {
                    // When the reader is already late, due restarts from now instead of carrying
                    // the lag, so a slow reader is not followed by a run of instant reads.
                    due = System.nanoTime();
                }
                // Always reports the full requested count as read; the array itself is left as it
                // was.
                return sizeInShorts;
            }
        });
    }
}
