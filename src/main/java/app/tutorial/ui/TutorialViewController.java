/*
 * Runs a full-screen tutorial overlay made of a background view, a hole view and a base panel with
 * title, message and icon. The constructor binds these views, tints the icon and hides the
 * overlay; showScene opens it at step 1 of a scene type, fills the text through applyScene and
 * fades it in. Each tap on the background asks TutorialLogic for the next scene, fades the base
 * out while the hole fades in, and SceneAnimationListener then either shows the next scene or, on
 * END, hides the overlay and notifies the SceneListener. The shared animating flag blocks taps
 * while a transition runs and is cleared only when a fade chain finishes.
 */
package app.tutorial.ui;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.ui.view.TutorialHoleView;
import com.veldevo.welvorix.android.ui.view.TutorialView;
import com.veldevo.welvorix.core.logic.TutorialLogic;
import com.veldevo.welvorix.core.logic.TutorialLogic.SCENE_TYPE;
import com.veldevo.welvorix.core.logic.TutorialLogic.TUTORIAL_SCENE;
import app.util.AppUtils;

public class TutorialViewController {
    /**
     * Holds the current scene: showScene sets it and the background tap handler reads and advances
     * it.
     */
    public TutorialLogic logic = new TutorialLogic();
    public FrameLayout container;
    public TutorialView bkg;
    public TutorialHoleView hole;
    public LinearLayout base;

    public TextView title;
    public TextView message;
    public ImageView icon;

    /**
     * Assigned at the end of the constructor and may be null; the END handler checks it before
     * calling.
     */
    public SceneListener listener = null;

    public TutorialViewController(FrameLayout container, Resources.Theme theme, SceneListener listener) {
        this.container = container;

        bkg = container.findViewById(R.id.backgroundView);
        hole = container.findViewById(R.id.backgroundHoleView);
        base = container.findViewById(R.id.tutorialBaseView);

        title = container.findViewById(R.id.tutorialTitle);
        message = container.findViewById(R.id.tutorialMessage);
        icon = container.findViewById(R.id.tutorialIconView);
        icon.setImageResource(R.drawable.tab_invite);
        int primaryColor = AppUtils.resolveThemeColor(theme, R.attr.colorPrimary);
        icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        // Registering a listener makes the container clickable, so taps on the overlay are
        // consumed instead of reaching views behind it.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        bkg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during a running fade are dropped so that advanceScene is not called twice
                // for one transition.
                if (animating) {
                    return;
                }
                animating = true;
                // Captured before advanceScene changes the current scene, so the finish callback
                // reports the type the user was viewing rather than that of the next scene.
                SCENE_TYPE sceneType = logic.currentScene.getSceneType();
                TUTORIAL_SCENE nextScene = logic.advanceScene();
                AlphaAnimation fadeOut = createFadeAnimation(1.0f, 0.0f);
                AlphaAnimation fadeIn = createFadeAnimation(0.0f, 1.0f);
                // Only the hole's fade-in carries the listener, so the follow-up step runs once
                // per tap.
                fadeIn.setAnimationListener(new SceneAnimationListener(sceneType, nextScene));
                base.startAnimation(fadeOut);
                hole.startAnimation(fadeIn);
            }
        });

        // The overlay starts hidden; showScene is what makes it visible.
        icon.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        this.listener = listener;
    }

    /**
     * Set by showScene and the tap handler, and cleared by FadeInListener or by the END branch of
     * SceneAnimationListener.
     */
    public boolean animating = false;
    public void showScene(SCENE_TYPE sceneType) {
        if (container == null) {
            return;
        }

        // A second call while the overlay is showing is ignored, even for a different scene type.
        if (container.getVisibility() == View.VISIBLE) {
            // already showing
            return;
        }

        animating = true;
        // Scenes are looked up by type plus step number, and opening always uses step 1.
        TUTORIAL_SCENE scene = TUTORIAL_SCENE.valueOf(sceneType, 1);
        logic.currentScene = scene;
        this.applyScene(scene);

        // The hole is kept gone during the opening fade; FadeInListener makes it visible when the
        // base fade-in ends.
        hole.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        animateTransition(true);
    }

    /**
     * Sends the scene to both background views, then picks string ids by scene type and scene,
     * with -1 meaning no text. For example, PRIVACY sets the privacy title and message, while any
     * FRIEND-type scene gets the single friend message and an empty title.
     */
    public final void applyScene(TUTORIAL_SCENE scene) {
        bkg.setScene(scene);
        hole.setScene(scene);

        // The icon appears only for the INVITE_FRIEND scene.
        if (scene == TUTORIAL_SCENE.INVITE_FRIEND) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        // Only WELCOME-type scenes have titles; every other scene clears the title.
        int titleStrId = -1;
        if (scene.getSceneType() == SCENE_TYPE.WELCOME) {
            switch (scene) {
                case WELCOME:
                    titleStrId = R.string.tutorial_fragment_welcome_welcome_title;
                    break;
                case PRIVACY:
                    titleStrId = R.string.tutorial_fragment_welcome_privacy_title;
                    break;
                case NO_CLOUD:
                    titleStrId = R.string.tutorial_fragment_welcome_no_cloud_title;
                    break;
                case HIGH_SPEED:
                    titleStrId = R.string.tutorial_fragment_welcome_high_speed_title;
                    break;
                case GROUP:
                    titleStrId = R.string.tutorial_fragment_welcome_group_title;
                    break;
            }
        }

        if (titleStrId != -1) {
            title.setText(titleStrId);
        } else {
            title.setText("");
        }

        int messageStrId = -1;
        switch (scene.getSceneType()) {
            case WELCOME: {
                switch (scene) {
                    case WELCOME:
                        messageStrId = R.string.tutorial_fragment_welcome_welcome_message;
                        break;
                    case PRIVACY:
                        messageStrId = R.string.tutorial_fragment_welcome_privacy_message;
                        break;
                    case NO_CLOUD:
                        messageStrId = R.string.tutorial_fragment_welcome_no_cloud_message;
                        break;
                    case HIGH_SPEED:
                        messageStrId = R.string.tutorial_fragment_welcome_high_speed_message;
                        break;
                    case GROUP:
                        messageStrId = R.string.tutorial_fragment_welcome_group_message;
                        break;
                }
                break;
            }
            // Every scene of FRIEND type shares one message.
            case FRIEND: {
                messageStrId = R.string.tutorial_fragment_friend_message;
                break;
            }
            case GROUP_ROOM:{
                switch (scene) {
                    case GROUP_ROOM: {
                        messageStrId =  R.string.tutorial_fragment_group_room_message;
                        break;
                    }
                    case PUBLIC_ROOM: {
                        messageStrId =  R.string.tutorial_fragment_group_public_message;
                        break;
                    }
                }
                break;
            }
            case INVITE_FRIEND: {
                messageStrId = R.string.tutorial_fragment_invite_friend_message;
                break;
            }
            case ROOM: {
                switch (scene) {
                    case IN_ROOM:
                        messageStrId = R.string.tutorial_fragment_in_room_message;
                        break;
                    case ROOM_VIDEO:
                        messageStrId = R.string.tutorial_fragment_room_video_message;
                        break;
                    case ROOM_BUZZ:
                        messageStrId = R.string.tutorial_fragment_room_buzz_message;
                        break;
                    case ROOM_3D:
                        messageStrId = R.string.tutorial_fragment_room_threed_message;
                        break;
                }
                break;
            }
        }

        // Combinations that match no case above leave -1, and the text is cleared so the previous
        // scene's message does not remain.
        if (messageStrId != -1) {
            message.setText(messageStrId);
        } else {
            message.setText("");
        }
    }

    /**
     * Passing true, as showScene does, also fades the background in, and FadeInListener then
     * reveals the hole. Passing false, after a scene change, only brings the base back while the
     * hole fades out.
     */
    public final void animateTransition(boolean fadeInBkg) {
        AlphaAnimation fadeOut = createFadeAnimation(1.0f, 0.0f);
        AlphaAnimation fadeIn = createFadeAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new FadeInListener(fadeInBkg));
        if (fadeInBkg) {
            bkg.startAnimation(fadeIn);
        }
        base.startAnimation(fadeIn);
        hole.startAnimation(fadeOut);
    }

    /**
     * Each fade takes 300 ms. Fill-after keeps the final alpha, so a faded-out view stays
     * transparent instead of snapping back to opaque.
     */
    public final AlphaAnimation createFadeAnimation(float from, float to) {
        AlphaAnimation alpha = new AlphaAnimation(from, to);
        alpha.setDuration(300);
        alpha.setFillAfter(true);
        return alpha;
    }

    /**
     * Carries the type captured before the advance and the scene that advanceScene returned, and
     * acts on them once the hole has faded in.
     */
    public class SceneAnimationListener implements Animation.AnimationListener {
        public final TUTORIAL_SCENE scene;
        public final SCENE_TYPE sceneType;

        public SceneAnimationListener(SCENE_TYPE sceneType, TUTORIAL_SCENE scene) {
            this.sceneType = sceneType;
            this.scene = scene;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // END is the terminal scene: the overlay hides and the listener is told instead of
            // applying another scene.
            if (scene == TUTORIAL_SCENE.END) {
                container.setVisibility(View.GONE);
                SceneListener listener = TutorialViewController.this.listener;
                if (listener != null) {
                    listener.onSceneFinished(this.sceneType);
                }
                // The END path starts no further fade, so the tap lock has to be released here.
                animating = false;
            } else {
                // The new text is applied while the base is faded out, then faded back in without
                // fading the background again; FadeInListener(false) clears animating.
                applyScene(scene);
                animateTransition(false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
    }

    /**
     * Ends a fade-in chain: after the opening fade it also focuses the background and reveals the
     * hole.
     */
    public class FadeInListener implements Animation.AnimationListener {
        public final boolean fadeInBkg;

        public FadeInListener(boolean fadeInBkg) {
            this.fadeInBkg = fadeInBkg;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (fadeInBkg) {
                // Only after the opening fade, when the hole was set to gone in showScene.
                bkg.requestFocus();
                hole.setVisibility(View.VISIBLE);
            }
            // Releases the lock taken in showScene or in the tap handler.
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
    }
}
