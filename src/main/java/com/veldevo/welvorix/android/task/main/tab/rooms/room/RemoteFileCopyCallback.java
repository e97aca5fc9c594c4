/*
 * Receives the result of copying an image from a content URI to its temporary path. onShow logs
 * success and sends the room message from the copy, and onHide dismisses the progress dialog and
 * logs the failure.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import app.util.AppUtils;
import app.storage.Log;
import app.friend.invite.dialog.TutorialVisibilityListener;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class RemoteFileCopyCallback implements TutorialVisibilityListener {
    public final byte[] bytes;
    public final ImageSaveClickListener task;
    public final String tempPath;

    public RemoteFileCopyCallback(ImageSaveClickListener imageSaveClickListener, String tempPath, byte[] bytes) {
        this.task = imageSaveClickListener;
        this.tempPath = tempPath;
        this.bytes = bytes;
    }

    @Override
    public void onShow() {
        if (Log.isEnabled()) {
            // Logs the URI's path as the source, since this branch is taken only when sourcePath
            // is null.
            Log.log("RoomActivity", AppUtils.newBuilderWith("copyRemoteFile success: from:").append(this.task.sourceUri.getPath()).append(" to:").append(this.tempPath).toString());
        }
        RoomActivity.sendRoomMessage(this.task.activity, this.task.title, this.task.message, this.tempPath, this.bytes);
    }

    @Override
    public void onHide() {
        // Only the failure path dismisses the progress dialog here.
        CommonVariable.getInstance().dismissProgressDialog(this.task.activity);
        if (Log.isEnabled()) {
            Log.log("RoomActivity", AppUtils.newBuilderWith("copyRemoteFile failure: from:").append(this.task.sourceUri.getPath()).append(" to:").append(this.tempPath).toString());
        }
    }
}
