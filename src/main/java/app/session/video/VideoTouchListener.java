/*
 * Turns touches on the video view into actions on its non-full video windows. A press picks the
 * first window whose circle contains the touch point. A short tap then cycles that window's size
 * and sends its label to the room, a drag moves it within the view, and a long press reports its
 * label and timestamp to the room listener. A touch that hits no window sends vertical moves to
 * the scale callback and calls the ready callback on release. Each event's raw position is kept so
 * that the next move works from the difference.
 */
package app.session.video;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import app.callback.RoomListener;
import app.stream.window.VideoWindowManager;
import app.stream.window.WindowListener;

import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.core.av.video.VideoWindow;
import com.veldevo.welvorix.core.av.video.VideoWindow.VideoSize;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.Map;

/**
 * ビデオタッチのリスナー
 */
public class VideoTouchListener implements OnTouchListener {
    // 前回タッチ時の位置
    public int lastRawX = 0;
    public int lastRawY = 0;

    // タッチ時の位置
    public int downRawX = 0;
    public int downRawY = 0;

    // VIEW
    public final AndroidVpxVideoView videoView;

    // ROOM
    public RoomLogic roomLogic = null;

    // ウィンドウ管理
    public VideoWindowManager windowManager = null;

    // ジェスチャーのハンドラ
    public final GestureDetector gestureDetector;

    // タッチ対象のWINDOW
    public VideoWindow activeWindow = null;

    // リスナ
    public WindowListener uiCallback = null;

    /**
     * コンストラクタ
     */
    public VideoTouchListener(Context context, WindowListener callback,
            AndroidVpxVideoView videoView, RoomLogic roomLogic,
            VideoWindowManager windowManager) {
        this.videoView =  videoView;
        this.roomLogic = roomLogic;
        this.windowManager = windowManager;
        this.uiCallback = callback;
        // The detector receives every event at the end of onTouch. A long press acts only while a
        // window is active, and any exception from the room listener is printed rather than passed
        // on.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent event) {
                    VideoWindow window = activeWindow;
                    if (window != null) {
                        try {
                            RoomListener listener = VideoTouchListener.this.roomLogic.roomListener;
                            if (listener != null) {
                                listener.onStampReceived(window.label, window.timestamp);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        );
    }

    /**
     * タッチイベントのコールバック
     * @param v the view the touch event has been dispatched to.
     * @param event he MotionEvent object containing full information about
     *        the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are screen-based and drive the drag and tap distances; x and y are
        // relative to the view and are used only for the hit test.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            // タッチ開始
            case MotionEvent.ACTION_DOWN: {
                VideoWindow target = null;

                // Windows are checked in the map's iteration order and the first hit wins, so
                // overlapping windows resolve to whichever comes first.
                for (Map.Entry<Long, VideoWindow> entry : windowManager.windows.entrySet()) {
                    VideoWindow window = entry.getValue();

                    // フルウィンドウは除外
                    if (window.size == VideoSize.FULL) {
                        continue;
                    }

                    // 枠計算
                    float dx = x - window.width;
                    float dy = y - window.height;
                    float width = windowManager.width * window.ratio * 0.5f;
                    boolean collision = dx * dx + dy * dy <= width * width;

                    // 当たり判定（円）
                    if (collision) {
                        target = window;
                        break;
                    }
                }

                // A press that hits nothing leaves activeWindow null, so the following moves
                // change the scale and the release calls onReady.
                if (target != null) {
                    // ウィンドウ可視
                    target.visible = true;

                    // ACTIVE設定
                    activeWindow = target;
                    // These raw press coordinates are used on release to tell a tap from a drag.
                    downRawX = rawX;
                    downRawY = rawY;
                }
                break;
            }

            // タッチ解除
            case MotionEvent.ACTION_UP: {
                // ウィンドウ外タッチ
                if (activeWindow == null) {
                    uiCallback.onReady();
                }
                else {
                    // X/Y距離計算
                    float dx = downRawX - rawX;
                    float dy = downRawY - rawY;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);

                    // タッチが蚊ほどしか動いていない
                    if (dist < 10.0f) {
                        // サイズ調整
                        if (activeWindow.size != VideoSize.FULL) {
                            // Sizes cycle SMALL to MEDIUM to LARGE and back to SMALL. The old size
                            // is kept so the animation starts from it.
                            VideoSize prev = activeWindow.size;

                            switch (activeWindow.size) {
                                case SMALL: {
                                    activeWindow.size = VideoSize.MEDIUM;
                                    break;
                                }
                                case MEDIUM: {
                                    activeWindow.size = VideoSize.LARGE;
                                    break;
                                }
                                case LARGE: {
                                    activeWindow.size = VideoSize.SMALL;
                                    break;
                                }
                            }

                            activeWindow.animateTo(prev, activeWindow.size, 200, 0, null, false);
                        }

                        // ラベル設定
                        if ((activeWindow.label != null) && !activeWindow.label.isEmpty()) {
                            // Only a non-empty label is sent to the room.
                            roomLogic.sendMessage(activeWindow.label);
                        }
                    }

                    // ウィンドウ可視
                    activeWindow.visible = false;
                    // Every release over an active window clears it and redraws the view, whether
                    // or not it was a tap.
                    activeWindow = null;

                    videoView.onRefresh();
                }
                break;
            }

            // タッチ移動
            case MotionEvent.ACTION_MOVE: {
                // ウィンドウ未選択時はスケール変更
                if (activeWindow == null) {
                    // With no active window, the vertical change since the previous event goes to
                    // the scale callback. For example, a finger moving from raw y 500 to 480
                    // passes -20.
                    uiCallback.setScale(rawY - lastRawY);
                }
                else {
                    boolean collisionX = false;
                    boolean collisionY = false;

                    // X/Yを複製
                    int windowX = activeWindow.width;
                    int windowY = activeWindow.height;
                    // The candidate centre moves by the raw change since the previous event, not
                    // since the press.
                    windowX = windowX + (rawX - lastRawX);
                    windowY = windowY + (rawY - lastRawY);

                    // 移動後のウィンドウの位置、サイズを取得
                    float ratio = activeWindow.ratio;
                    int width = videoView.getWidth();
                    int height = videoView.getHeight();
                    // Both axes use half the view width times the ratio as the window's half
                    // extent. For example, a view 1000 wide and a ratio of 0.2 give 100, so a
                    // centre x of 950 puts the right edge at 1050, outside the view.
                    int top = (int)(windowY - width * ratio * 0.5f);
                    int bottom = (int)(windowY + width * ratio * 0.5f);
                    int left = (int) (windowX - width * ratio * 0.5f);
                    int right = (int) (windowX + width * ratio * 0.5f);

                    // レイアウト調整（左右）
                    if (left > 0f && right < width) collisionX = true;

                    // レイアウト調整（上下）
                    if (top > 0f && bottom < height) collisionY = true;

                    // 画面内に位置する
                    if (collisionX || collisionY) {
                        activeWindow.width = collisionX ? windowX : activeWindow.width;
                        activeWindow.height = collisionY ? windowY : activeWindow.height;

                        // 表示座標設定
                        windowManager.onWindowCreated(activeWindow);
                        videoView.onRefresh();

                        // 操作時刻を記録
                        if (roomLogic != null) {
                            roomLogic.lastCastStartAt = System.currentTimeMillis();
                        }
                    }
                }
                break;
            }

            // タッチキャンセル
            case MotionEvent.ACTION_CANCEL: {
                // Cancel hides and releases the window without resizing it, sending a label or
                // redrawing the view.
                if (activeWindow != null) {
                    activeWindow.visible = false;
                    activeWindow = null;
                }
                break;
            }
        }

        // TOUCH情報
        lastRawX = rawX;
        lastRawY = rawY;

        // ロングクリック
        gestureDetector.onTouchEvent(event);

        // The event is always consumed, so the listener keeps receiving the rest of the gesture.
        return true;
    }
}
