/*
 * Plays the welcome tutorial one scene at a time. A tap fades the page out and asks TutorialLogic
 * for the next scene. When the fade-out ends, the page either shows that scene's title and message
 * and fades back in, or, at END, hands control to WelcomeToLoginRunnable on the UI thread. The
 * animating flag blocks taps from the tap itself until the fade-in ends, where
 * AnimationResetListener clears it. A LoginLogic passed by index in "login_logic" is taken out of
 * LogicManager and unregistered there.
 */
package com.veldevo.welvorix.android.task.splash;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.welvorix.callback.LogicManager;
import app.splash.startup.WelcomeToLoginRunnable;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.TutorialLogic;
import com.veldevo.welvorix.core.logic.TutorialLogic.SCENE_TYPE;
import com.veldevo.welvorix.core.logic.TutorialLogic.TUTORIAL_SCENE;

public class WelcomeActivity extends AllBaseActivity {

    /**
     * currentScene is set in onCreate and advanced once per accepted tap.
     */
    public TutorialLogic tutorialLogic = new TutorialLogic();
    /**
     * Stays null when no "login_logic" index is given.
     */
    public LoginLogic loginLogic = null;

    public TextView titleView;
    public TextView messageView;

    public LinearLayout baseView;
    /**
     * Stays true from an accepted tap, or from onCreate, until the next fade-in ends. While it is
     * true, taps are ignored.
     */
    public boolean animating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int loginLogicIndex = getIntent().getIntExtra("login_logic", -1);
        if (loginLogicIndex != -1) {
            // The logic is fetched and then unregistered, so the index is used only once and this
            // field keeps the only reference taken here.
            loginLogic = (LoginLogic) LogicManager.instance.getLogic(loginLogicIndex);
            LogicManager.instance.unregisterLogic(loginLogicIndex);
        }

        setContentView(R.layout.activity_welcome_tutorial);

        baseView = (LinearLayout) findViewById(R.id.tutorialBaseView);
        titleView = (TextView) findViewById(R.id.tutorialTitle);
        messageView = (TextView) findViewById(R.id.tutorialMessage);
        baseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animating) {
                    return;
                }
                // The flag is set before advanceScene, so a quick second tap cannot skip a scene.
                animating = true;

                //現在の画面から次の画面を取得
                TUTORIAL_SCENE sc = tutorialLogic.advanceScene();

                //画面切り替えアニメーション
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(300);
                // fillAfter keeps the view transparent until the fade-in starts, so the old text
                // does not flash back before updateScene runs.
                anim.setFillAfter(true);
                // The listener carries the scene that will be drawn once the fade-out ends.
                anim.setAnimationListener(new SceneChangeListener(sc));

                baseView.startAnimation(anim);
            }
        });

        //最初の画面描画
        animating = true;
        // animating is set first, so taps during the initial fade-in are ignored. The first scene
        // comes from TUTORIAL_SCENE.valueOf.
        tutorialLogic.currentScene = TUTORIAL_SCENE.valueOf(SCENE_TYPE.WELCOME, 1);
        updateScene(tutorialLogic.currentScene);
        fadeInBaseView();
    }

    //チュートリアル終了後の処理をUIスレッドで実行します
    public static void finishTutorial(WelcomeActivity activity) {
        // Posts the hand-off to the UI thread, so this method can be called from any thread.
        activity.runOnUiThread(new WelcomeToLoginRunnable(activity));
    }

    public final void updateScene(TUTORIAL_SCENE scene) {
        //コンテンツ描画
        int titleId = -1;
        // Only WELCOME scenes have text; any other type gets a blank title.
        if (scene.getSceneType() == SCENE_TYPE.WELCOME) {
            //対応するリソースIDを取り出しています
            switch (scene.ordinal()) {
                case 0:
                    titleId = R.string.tutorial_fragment_welcome_welcome_title;
                    break;
                case 1:
                    titleId = R.string.tutorial_fragment_welcome_privacy_title;
                    break;
                case 2:
                    titleId = R.string.tutorial_fragment_welcome_no_cloud_title;
                    break;
                case 3:
                    titleId = R.string.tutorial_fragment_welcome_high_speed_title;
                    break;
                case 4:
                    titleId = R.string.tutorial_fragment_welcome_group_title;
                    break;
                default:
                    titleId = -1;
                    break;
            }
        }
        // -1 acts as the "no resource" marker, and the view is blanked instead of looking up a
        // string.
        if (titleId != -1) {
            titleView.setText(titleId);
        } else {
            titleView.setText("");
        }

        int messageId = -1;
        if (scene.getSceneType() == SCENE_TYPE.WELCOME) {
            //対応するリソースIDを取り出しています
            switch (scene.ordinal()) {
                case 0:
                    messageId = R.string.tutorial_fragment_welcome_welcome_message;
                    break;
                case 1:
                    messageId = R.string.tutorial_fragment_welcome_privacy_message;
                    break;
                case 2:
                    messageId = R.string.tutorial_fragment_welcome_no_cloud_message;
                    break;
                case 3:
                    messageId = R.string.tutorial_fragment_welcome_high_speed_message;
                    break;
                case 4:
                    messageId = R.string.tutorial_fragment_welcome_group_message;
                    break;
                default:
                    messageId = -1;
                    break;
            }
        }
        // Same rule as the title: an unmatched scene shows an empty message.
        if (messageId != -1) {
            messageView.setText(messageId);
        } else {
            messageView.setText("");
        }
    }

    public final void fadeInBaseView() {
        //画面切り替えアニメーション
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setFillAfter(true);
        // When this fade-in ends, animating is cleared and taps are accepted again.
        anim.setAnimationListener(new AnimationResetListener());
        baseView.startAnimation(anim);
    }

    public class SceneChangeListener implements Animation.AnimationListener {

        public final TUTORIAL_SCENE scene;

        public SceneChangeListener(TUTORIAL_SCENE scene) {
            this.scene = scene;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // At END there is no fade-in, so the page stays transparent. animating is cleared here
            // because no fade-in listener will clear it.
            if (scene == TUTORIAL_SCENE.END) {
                finishTutorial(WelcomeActivity.this);
                animating = false;
            } else {
                updateScene(scene);
                fadeInBaseView();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public class AnimationResetListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Fired only by fade-ins, so a tap can start a new change only after the page is fully
            // visible.
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
