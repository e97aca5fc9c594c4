/*
 * Click handler for the confirmation dialog shown after a successful link. It clears the
 * activity's dialog reference and returns the registration token to the calling app as a RESULT_OK
 * result under the extra welvorix_coop_token. It then finishes the activity.
 */
package com.veldevo.welvorix.android.task.coop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 完了ボタンのハンドラ
 */
public class CompleteClickListener implements View.OnClickListener {
    //************************************************************************************
    // フィールド
    //************************************************************************************
    /**
     * タスク
     */
    public final RegistCompleteTask registTask;

    //************************************************************************************
    // メソッド
    //************************************************************************************

    /**
     * コンストラクタ
     */
    public CompleteClickListener(final RegistCompleteTask registTask) {
        this.registTask = registTask;
    }

    /**
     * Clearing dialog2 first matters because both dialog-showing runnables return early while it
     * is set.
     */
    @Override
    public void onClick(View v) {
        // ダイアログ解除
        registTask.coopActivity.dialog2 = null;

        // ユーザーのアクティビティにパッケージ登録完了通知を行う
        final String token = registTask.token;
        final Intent intent = new Intent();
        final Bundle extras = new Bundle();
        extras.putString("welvorix_coop_token", token);
        intent.putExtras(extras);
        // setResult comes before finish so the result is delivered to the app that started this
        // activity for a result.
        registTask.coopActivity.setResult(Activity.RESULT_OK, intent);

        registTask.coopActivity.finish();
    }
}
