/*
 * Receives the result of copying a local image file to its temporary path. onShow logs success and
 * sends the room message from the copy with the prepared bytes, and onHide dismisses the progress
 * dialog and logs the failure.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import app.util.AppUtils;
import app.storage.Log;
import app.friend.invite.dialog.TutorialVisibilityListener;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class LocalFileCopyCallback implements TutorialVisibilityListener {
    /**
     * JPEG bytes from the listener's bitmap, or null when it had none.
     */
    public final byte[] bytes;

    public final ImageSaveClickListener task;
    /**
     * Destination of the copy, which becomes the message's file path.
     */
    public final String tempPath;

    public LocalFileCopyCallback(ImageSaveClickListener localRunnable, String tempFilePath, byte[] image) {
        this.task = localRunnable;
        this.tempPath = tempFilePath;
        this.bytes = image;
    }

    @Override
    public void onShow() {
        if (Log.isEnabled()) {
            Log.log("RoomActivity", AppUtils.newBuilderWith("copyFile success: from:").append(this.task.sourcePath).append(" to:").append(this.tempPath).toString());
        }
        RoomActivity.sendRoomMessage(this.task.activity, this.task.title, this.task.message, this.tempPath, this.bytes);
    }

    @Override
    public void onHide() {
        CommonVariable.getInstance().dismissProgressDialog(this.task.activity);
        if (Log.isEnabled()) {
            Log.log("RoomActivity", AppUtils.newBuilderWith("copyFile failure: from:").append(this.task.sourcePath).append(" to:").append(this.tempPath).toString());
        }
    }
}
