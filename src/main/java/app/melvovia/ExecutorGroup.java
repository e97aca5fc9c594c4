/*
 * Creates five independent single-thread executors. The first three are also listed in executors
 * for indexed access, while lazyExecutor and extraExecutor are non-final and can be replaced.
 */
package app.melvovia;

import app.welvorix.UdpExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorGroup implements UdpExecutors {
    public final ExecutorService primaryExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService tertiaryExecutor = Executors.newSingleThreadExecutor();
    /**
     * The array order fixes indexes 0, 1 and 2 to primary, secondary and tertiary.
     */
    public final ExecutorService[] executors = {this.primaryExecutor, this.secondaryExecutor, this.tertiaryExecutor};
    public ExecutorService lazyExecutor = Executors.newSingleThreadExecutor();
    public ExecutorService extraExecutor = Executors.newSingleThreadExecutor();
}
