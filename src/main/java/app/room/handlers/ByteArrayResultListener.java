/*
 * Receives downloaded stamp image bytes and stores them through the shared CommonVariable
 * instance, keyed by the stamp's id and index. A null result is ignored, so nothing is saved when
 * the download fails.
 */
package app.room.handlers;

import app.model.BinaryListener;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class ByteArrayResultListener implements BinaryListener {

    public final StampImageLoader item;

    public ByteArrayResultListener(StampImageLoader item) {
        this.item = item;
    }

    @Override
    public void onBytes(byte[] result) {
        if (result != null) {
            // スタンプ画像データを保存
            CommonVariable.getInstance().saveSystemData(item.context, item.stamp.getId(), item.stamp.getIndex(), result);
        }
    }
}
