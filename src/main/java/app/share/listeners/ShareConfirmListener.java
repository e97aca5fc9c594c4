/*
 * Dialog button handler that starts sending image bytes to the rooms chosen in the activity's
 * ShareLogic. Through the logic's view it reports a missing image or no chosen room; otherwise it
 * resets the send state and starts sending. If the logic has no view nothing is sent, and in every
 * case the activity's dialog reference is cleared.
 */
package app.share.listeners;

import android.content.DialogInterface;

import app.callback.ShareListener;

import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;
import com.veldevo.welvorix.core.logic.ShareLogic;

public class ShareConfirmListener implements DialogInterface.OnClickListener {

    public final ShareActivity activity;
    public final byte[] imageData;

    public ShareConfirmListener(ShareActivity activity, byte[] imageData) {
        this.activity = activity;
        this.imageData = imageData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final ShareLogic logic = activity.shareLogic;
        final byte[] imageData = this.imageData;

        ShareListener view = logic.view;
        if (view != null) {
            if (imageData == null) {
                view.showShareError(ShareLogic.ERROR_TYPE.NO_IMAGE);
            } else if (logic.targetRooms.isEmpty()) {
                logic.view.showShareError(ShareLogic.ERROR_TYPE.NOT_SELECT_ROOM);
            } else {
                logic.view.onShareStart();
                // Send position and pending chat are reset before sendSharedItemToRoom so sending
                // starts again from the first target room.
                logic.sendPosition = 0;
                logic.pendingChat = null;
                logic.imageData = imageData;
                logic.sendSharedItemToRoom();
            }
        }
        activity.dialog = null;
    }
}
