/*
 * Full-screen viewer for an image posted in a room, with an option to save it to the device
 * gallery. It gets a RoomLogic by LogicManager handle, moves the posted image bytes from it into
 * imageHolder, and routes the buttons, the back key and saving through imageHolder.current.
 * Missing bytes bring up an error dialog that closes the screen. Otherwise the bytes are decoded
 * into a zoomable view, where a tap hides or shows the toolbar and the bottom bar. The save button
 * asks for confirmation, then writes the bytes to the gallery, and dialog25 keeps these dialogs
 * from stacking.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.callback.IconListener;
import app.welvorix.callback.BufferHolder;
import app.welvorix.callback.LogicManager;
import app.base.AppBaseActivity;
import chat.dialog.SaveCompletedDialogTask;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.ZoomImageView;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBar;

public class ShowPostedImageActivity extends AppBaseActivity implements IconListener {

    /**
     * Holds the image bytes and the listener that actions are sent to; current is set in onCreate
     * and cleared in onDestroy.
     */
    public final BufferHolder imageHolder = new BufferHolder();

    public RoomLogic roomLogic = null;

    /**
     * Holds the dialog opened by onIconChanged or onIconClose, or null; neither method opens
     * another while it is set, and the button handlers reset it.
     */
    public AlertDialog dialog25 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_posted_image);

        Intent intent = getIntent();
        int roomLogicNum = intent.getIntExtra("room_logic", -1);
        if (roomLogicNum != -1) {
            roomLogic = (RoomLogic) LogicManager.instance.getLogic(roomLogicNum);
            LogicManager.instance.unregisterLogic(roomLogicNum);
        }

        // Without the logic there is no image to show, so the app is reset and setup stops.
        if (roomLogic == null) {
            resetApplication();
            return;
        }

        // The bytes move to this screen, and the logic no longer carries them after this point.
        imageHolder.buffer = roomLogic.postedImageData;
        roomLogic.postedImageData = null;

        setupToolbarWithNavigation(getString(R.string.show_posted_image_title));

        Button decisionButton = (Button)findViewById(R.id.decisionButton);
        decisionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the save flow: onIconChanged opens a confirmation prompt before anything
                // is written.
                if (imageHolder.current != null) {
                    imageHolder.current.onIconChanged();
                }
            }
        });

        imageHolder.setCurrent(this);

        // Once setCurrent(this) has run, missing bytes go to onIconClose's error dialog and
        // present bytes go to showIcon.
        if (imageHolder.current != null) {
            if (imageHolder.buffer == null) {
                imageHolder.current.onIconClose();
            }
            else {
                imageHolder.current.showIcon(imageHolder.buffer);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown, so a late callback through the holder finds no current
        // listener.
        imageHolder.setCurrent(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // dialogが出ていたら消す
        super.onPause();
        // Dismissed on pause so no dialog stays open over a hidden activity; because the field is
        // reset, a later action can open a new dialog.
        if (dialog25 != null) {
            dialog25.dismiss();
            dialog25 = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Home is handled like back: onIconCleared first restores hidden bars and finishes
                // only when they are already showing.
                if (imageHolder.current != null) {
                    imageHolder.current.onIconCleared();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();
        // Back is consumed and gets the same two-step handling as the home button.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (imageHolder.current != null) {
                imageHolder.current.onIconCleared();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onIconChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no dialog, and an open dialog blocks a second one, so
                // repeated presses of the save button open only one prompt.
                if (isFinishing()) {
                    return;
                }

                if (dialog25 != null) {
                    return;
                }

                dialog25 = CommonVariable.getInstance().showTwoButtonDialog(
                        ShowPostedImageActivity.this,
                        R.string.show_posted_image_check_save_title,
                        R.string.show_posted_image_check_save_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reset before saving so a new prompt can be opened later; the
                                // bytes saved are the ones taken from the logic in onCreate.
                                dialog25 = null;

                                if (imageHolder.current != null) {
                                    imageHolder.current.saveIcon(imageHolder.buffer);
                                }
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog25 = null;
                            }
                        }
                );
                dialog25.show();
            }//--- run()
        });
    }

    @Override
    public void saveIcon(byte[] jpgArray) {
        // The gallery write starts here, and the completion notice is then posted to the UI
        // thread.
        CommonVariable.getInstance().saveImageToGallery(getApplicationContext(), jpgArray);
        runOnUiThread(new SaveCompletedDialogTask(this));
    }

    @Override
    public void onIconClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (dialog25 != null) {
                    return;
                }

                dialog25 = CommonVariable.getInstance().showConfirmDialog(
                        ShowPostedImageActivity.this,
                        R.string.show_posted_image_error_no_data_title,
                        R.string.show_posted_image_error_no_data_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming the no-data message clears the field and closes the
                                // screen, since there is nothing to view.
                                dialog25 = null;
                                finish();
                            }
                        }
                );
                dialog25.show();
            }//--- run()
        });
    }

    @Override
    public void onIconCleared() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                // Example: after a tap hides the bars, the first back shows the toolbar and bottom
                // layout again, and a second back, with the bars showing, finishes. Without an
                // action bar the screen always closes at once.
                if (actionBar == null || actionBar.isShowing()) {
                    finish();
                    return;
                }

                actionBar.show();

                final RelativeLayout belowLayout = (RelativeLayout)findViewById(R.id.belowLayout);
                if (belowLayout != null) {
                    belowLayout.setVisibility(View.VISIBLE);
                }
            }//--- run()
        });
    }

    @Override
    public void showIcon(final byte[] jpgArray) {

        // Null bytes show nothing; onCreate has already sent that case to onIconClose.
        if (jpgArray == null) {
            return;
        }

        // ここから先は非同期で
        // メインスレッド上で行う動作
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZoomImageView postedImageView = (ZoomImageView)findViewById(R.id.postedImageView);
                // Decoding runs on the UI thread; BitmapFactory returns null for bytes it cannot
                // decode, and then neither the image nor the tap listener is set.
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpgArray, 0, jpgArray.length);

                if (postedImageView != null && bitmap != null) {
                    postedImageView.setImageBitmap(bitmap);
                    // 倍率
                    postedImageView.setMaxScale(100.0f);

                    // ビューのタップリスナ
                    // シングルタップで、疑似消去
                    postedImageView.setOnViewTapListener(new ZoomImageView.OnViewTapListener() {
                        @Override
                        public void onViewTap(View view, float x, float y) {
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar == null) {
                                return;
                            }

                            // A single tap switches between full view, with the toolbar and bottom
                            // layout hidden, and normal view; back undoes the hidden state through
                            // onIconCleared.
                            if (actionBar.isShowing()) {
                                // アクションバーが表示されているとき
                                actionBar.hide();

                                final RelativeLayout belowLayout = (RelativeLayout)findViewById(R.id.belowLayout);
                                if (belowLayout != null) {
                                    belowLayout.setVisibility(View.GONE);
                                }
                            }
                            else {
                                // アクションバーが非表示のとき
                                actionBar.show();

                                final RelativeLayout belowLayout = (RelativeLayout)findViewById(R.id.belowLayout);
                                if (belowLayout != null) {
                                    belowLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }//--- onViewTap()
                    });
                }
            }
        });
    }

}// class ShowPostedImageActivity
