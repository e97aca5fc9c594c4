/*
 * Sends an image chosen in a dialog as a room message, turning any given bitmap into JPEG bytes
 * for the message. An existing path is sent at once. A local file or a content URI is first copied
 * to a temporary file while a progress dialog is shown, and the copy callback sends the message
 * from there.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;

import app.friend.invite.dialog.FileDataManager;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

import java.io.ByteArrayOutputStream;

public class ImageSaveClickListener implements DialogInterface.OnClickListener {
    public final RoomActivity activity;
    public final Bitmap bitmap;
    public final String message;
    public final String path;
    public final String sourcePath;
    public final Uri sourceUri;
    public final String title;

    public ImageSaveClickListener(RoomActivity activity, Bitmap bitmap, String path, String title, String message, String sourcePath, Uri sourceUri) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.path = path;
        this.title = title;
        this.message = message;
        this.sourcePath = sourcePath;
        this.sourceUri = sourceUri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        byte[] image;
        if (this.bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 85; with no bitmap the message is sent without these bytes.
            this.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            image = stream.toByteArray();
        } else {
            image = null;
        }
        // Closed before any send or copy starts.
        this.activity.dismissCurrentDialog();
        if (this.path != null) {
            RoomActivity.sendRoomMessage(this.activity, this.title, this.message, this.path, image);
            return;
        }
        String tempFilePath = this.activity.createTempFilePath();
        CommonVariable.getInstance().showProgressDialog(this.activity);
        // A null sourcePath means the image comes only from sourceUri, which is copied by URI;
        // otherwise the local file is copied.
        if (this.sourcePath == null) {
            new FileDataManager.CopyUriTask(new RemoteFileCopyCallback(this, tempFilePath, image)).execute(new Object[]{this.activity, this.sourceUri, tempFilePath});
            return;
        }
        LocalFileCopyCallback localVar = new LocalFileCopyCallback(this, tempFilePath, image);
        new FileDataManager.CopyFileTask(localVar).execute(new String[]{this.sourcePath, tempFilePath});
    }
}
