package app.welvorix;

import app.util.AppUtils;

/**
 * Answers a received query on a worker thread. The listener field is passed as the native cQuery
 * argument.
 */
public class AnswerQueryTask implements Runnable {

    public final WelvorixWrapper wrapper;
    public final long listener;
    public final String signedText;
    public final long requesterUserId;

    public AnswerQueryTask(
            WelvorixWrapper wrapper,
            long listener,
            String signedText,
            long requesterUserId
    ) {
        this.wrapper = wrapper;
        this.listener = listener;
        this.signedText = signedText;
        this.requesterUserId = requesterUserId;
    }

    @Override
    public void run() {
        // The fields map, in order, to welvorix id, query handle, listener id and destination
        // user.
        AppUtils.welvorixNative.runAnswerQueryWelvorix(
                wrapper.welvorixId,
                listener,
                signedText,
                requesterUserId
        );
    }
}
