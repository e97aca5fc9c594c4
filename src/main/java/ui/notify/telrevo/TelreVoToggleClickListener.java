/*
 * Each click flips the held check box between checked and unchecked. An OnCheckedChangeListener
 * set on that box reacts as it would to a tap.
 */
package ui.notify.telrevo;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.TelreVoActivity;

/**
 * 遅延受信画面のクリック時にチェックを反転する
 * リスナー.
 */
public class TelreVoToggleClickListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public TelreVoToggleClickListener(TelreVoActivity activity, CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        checkBox.setChecked(!checkBox.isChecked());
    }
}
