package app.welvorix;

import app.util.AppUtils;

/**
 * Runs a native target query for one user on a worker thread.
 */
public class TargetQueryTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final String textToHash;
    public final long targetUserId;
    public final String opponentPublicKey;

    public TargetQueryTask(
            WelvorixWrapper wrapper,
            String textToHash,
            long targetUserId,
            String opponentPublicKey
    ) {
        this.wrapper = wrapper;
        this.textToHash = textToHash;
        this.targetUserId = targetUserId;
        this.opponentPublicKey = opponentPublicKey;
    }

    @Override
    public void run() {
        // The wrapper id is read when the task runs. Its fourth argument fills the native
        // requestToken parameter.
        AppUtils.welvorixNative.runTargetQueryWelvorix(
                wrapper.welvorixId,
                textToHash,
                targetUserId,
                opponentPublicKey
        );
    }
}
