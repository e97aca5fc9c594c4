/*
 * Shows the no-data error dialog on a StampShopTasteActivity at most once at a time. run does
 * nothing if the activity is finishing or already holds a dialog; otherwise it stores and shows a
 * confirm dialog whose button clears the stored dialog and notifies the activity's taste logic.
 */
package app.stamp.taste;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.taste.StampShopTasteActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * テイストのデータが無い時のエラーダイアログ表示タスク
 */
public class TasteNoDataDialogTask implements Runnable {

	public final StampShopTasteActivity activity;

	public TasteNoDataDialogTask(StampShopTasteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.isFinishing()) {
			return;
		}
		if (this.activity.errorDialog != null) {
			return;
		}

		this.activity.errorDialog = CommonVariable.getInstance().showConfirmDialog(
				this.activity,
				R.string.stamp_taste_no_data_error_title,
				R.string.stamp_taste_no_data_error_message,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the field lets a later run show the dialog again.
						activity.errorDialog = null;
						// 画面を閉じる
						activity.tasteLogic.notifyCallback();
					}
				});
		this.activity.errorDialog.show();
	}
}
