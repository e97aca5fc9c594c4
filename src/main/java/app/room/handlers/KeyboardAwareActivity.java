package app.room.handlers;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.base.AppBaseActivity;
import app.storage.Log;

/**
 * キーボード表示/非表示の検知を担う基底クラス。
 */
public class KeyboardAwareActivity extends AppBaseActivity {

    public ViewGroup contentView;
    public boolean listening = false;
    // 画面密度（onCreateで取得した値に置き換わる）
    public float density = 2;

    /**
     * キーボード表示エリアかのチェック
     *
     * activityのcontentViewのrootView高さ(画面全体の高さ)を
     * contentViewの高さと比較し
     * 差分が100dp以下ならキーボード非表示状態にする
     */
    public ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int height = contentView.getRootView().getHeight();
            int height2 = contentView.getHeight();
            int hitRatio = height - height2;

            if (hitRatio <= (100 * density)) {
                onKeyboardHidden();
            } else {
                onKeyboardShown(hitRatio - (int)(100 * density));
            }
        }
    };

    /**
     * キーボード非表示時のコールバック。
     * サブクラスで上書きする。
     */
    public void onKeyboardHidden() {
        if (Log.isEnabled()) {
            Log.log("RoomBaseActivity", "onHideKeyboard");
        }
    }

    /**
     * キーボード表示時のコールバック。
     * サブクラスで上書きする。
     *
     * @param hitRatio 高さの差分から100dpを引いた値（px）
     */
    public void onKeyboardShown(int hitRatio) {
        if (Log.isEnabled()) {
            Log.log("RoomBaseActivity", "onShowKeyboard");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.density = this.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listening) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardLayoutListener);
            listening = false;
        }
    }
}
