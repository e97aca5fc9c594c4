/*
 * Runnable posted to the UI thread when registration succeeds. It closes any progress dialog, then
 * builds the completion confirmation dialog, stores it in the activity's dialog2 and shows it.
 * This is skipped if the activity is finishing or already shows a dialog. CompleteClickListener
 * handles the dialog's button using the token kept here.
 */
package com.veldevo.welvorix.android.task.coop;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * パッケージ連携完了タスク
 */
public class RegistCompleteTask implements Runnable {
    //************************************************************************************
    // フィールド
    //************************************************************************************
    /**
     * コープアクティビティ
     */
    public final CoopActivity coopActivity;
    /**
     * トークン
     */
    public final String token;

    //************************************************************************************
    // メソッド
    //************************************************************************************

    /**
     * コンストラクタ
     */
    public RegistCompleteTask(CoopActivity coopActivity, String token) {
        this.coopActivity = coopActivity;
        this.token = token;
    }

    @Override
    public void run() {
        CoopActivity.attachActivity(coopActivity);
        if(coopActivity.isFinishing())
            return;

        // Both guards match those in showCoopRegistResult, so only one dialog is open at a time
        // and the completion dialog is skipped while another is showing.
        if(coopActivity.dialog2 != null)
            return;

        coopActivity.dialog2 = CommonVariable.getInstance().showConfirmDialog(coopActivity, R.string.coop_regist_complete_regist_title,
                R.string.coop_regist_complete_regist_message, new CompleteClickListener(this));
        coopActivity.dialog2.show();
    }
}
