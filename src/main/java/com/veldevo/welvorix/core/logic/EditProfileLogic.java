/*
 * Saves an edited profile icon. saveProfile uploads the icon bytes through ImageManager, then
 * posts the returned remote path to the profile update endpoint, with a ProfileUpdateCallback tied
 * to this logic. The EditProfileListener registered by setListener supplies the icon and is told
 * to close or cancel. viewCount tracks its registrations.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.EditProfileListener;
import app.welvorix.callback.ProfileUpdateCallback;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.RefCountedHolder;
import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;

import com.veldevo.welvorix.core.MainUserData;

import crypto.text.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィールの編集
 */
public class EditProfileLogic implements RefCountedHolder {
    public enum NEXT_SCENE {
        MAIN_TAB,
        GALLERY,
        TRIM
    }

    public LoginLogic loginLogic = null;
    public EditProfileListener profileView = null;
    public byte viewCount = 0;

    public boolean mBtnEdit = false;
    /**
     * When false, saveProfile closes the view without uploading anything.
     */
    public boolean pictureChanged = false;

    /**
     * リスナーを登録する
     */
    public void setListener(EditProfileListener listener) {
        // Null decrements viewCount, and the view is cleared only when the count reaches exactly
        // zero; a non-null view replaces the current one.
        if (listener == null) {
            if (--viewCount == 0) {
                this.profileView = null;
            }
        } else {
            viewCount++;
            this.profileView = listener;
        }
    }

    /**
     * 保存する
     */
    public final void saveProfile() {
        // With no view registered, nothing happens, not even a close.
        if (profileView == null) {
            return;
        }
        if (pictureChanged == false) {
            profileView.onProfileClose();
            return;
        }
        byte[] image = profileView.getIcon();
        // A changed picture with no icon bytes is handled like no change: the view closes and
        // nothing is uploaded.
        if (image == null) {
            profileView.onProfileClose();
            return;
        }
        ImageManager.getInstance().uploadUserImage(MainUserData.getInstance().userId, image, new SubmitListener() {
            @Override
            public void onSubmit(String remotePath) {
                // アップロードしたアイコンのパスをサーバーに登録する
                PostRequest request = RequestFactory.createPostRequest(new ProfileUpdateCallback(EditProfileLogic.this));
                JSONObject bodyJs = new JSONObject();
                try {
                    bodyJs.put("user_id", MainUserData.getInstance().userId);
                    bodyJs.put("icon_path", remotePath);
                    bodyJs.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(bodyJs);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // If decodeText returns null, the update request is never sent and the view is
                // told to cancel instead.
                String body = TextUtils2.decodeText(bodyJs.toString());
                if (body == null) {
                    // The view is checked again because it may have been unregistered while the
                    // upload was running.
                    if (profileView != null) {
                        profileView.onProfileCancel();
                    }
                } else {
                    ((AsyncPostRequest) request).execute(ApiEndpoints.UPDATE_PROFILE, body);
                }
            }

            @Override
            public void onCancelled() {
                // A cancelled upload skips the profile update and reports cancel to the view, if
                // one is still registered.
                if (profileView != null) {
                    profileView.onProfileCancel();
                }
            }
        });
    }
}
