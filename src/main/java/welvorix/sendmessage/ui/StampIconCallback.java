/*
 * Receives stamp icon bytes, stores them under the stamp's id, reloads them as a scaled bitmap and
 * sets it as the background of the tab view's icon. The view is then applied to the tab on the UI
 * thread. A null buffer or a failed reload leaves the tab unchanged.
 */
package welvorix.sendmessage.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import app.model.BinaryListener;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.StampData;
import com.google.android.material.tabs.TabLayout;
import com.veldevo.welvorix.android.R;

/**
 * スタンプアイコンの読み込み・表示更新処理を担うコールバック.
 */
public class StampIconCallback implements BinaryListener {
    public final SendMessageActivity activity;
    public final StampData stampData;
    public final View iconView;
    public final TabLayout.Tab tab;

    public StampIconCallback(final SendMessageActivity activity,
                             final StampData stampData,
                             final View iconView,
                             final TabLayout.Tab tab) {
        this.activity = activity;
        this.stampData = stampData;
        this.iconView = iconView;
        this.tab = tab;
    }

    @Override
    public void onBytes(final byte[] buffer) {
        if (buffer != null) {
            final CommonVariable instance = CommonVariable.getInstance();

            // ストレージに保存
            instance.saveSystemData(activity, stampData.getId(), 0, buffer);

            // Reads back what was just saved instead of decoding the buffer directly, so the shown
            // icon comes through the same scaled loader; 48f and 36f are passed through as given.
            final Bitmap icon = CommonVariable.getInstance().loadScaledSystemBitmap(activity, stampData.getId(), 0, 48f, 36f);
            if (icon == null) {
                return;
            }
            // The drawable is built on the calling thread; only the view changes are moved to the
            // UI thread, where Android requires view updates.
            final BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), icon);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iconView.findViewById(R.id.icon).setBackground(drawable);
                    // setCustomView runs after the background is set, so the tab takes the already
                    // updated icon view.
                    tab.setCustomView(iconView);
                }
            });
        }
    }
}
