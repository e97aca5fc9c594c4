/*
 * Holds the screen that shows a user and forwards scene changes to it. setView counts attaches, so
 * the view stays set until every holder has detached, and goToScene does nothing while no view is
 * attached.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.TransferUserListener;
import app.welvorix.callback.RefCountedHolder;

public class ShowTransferUserLogic implements RefCountedHolder {

    public TransferUserListener view = null;
    public byte viewRefCount = 0;

    // Reference-counted: the view is cleared only when the last holder detaches
    public void setView(TransferUserListener view) {
        if (view == null) {
            viewRefCount--;
            if (viewRefCount == 0) {
                this.view = null;
            }
        } else {
            viewRefCount++;
            this.view = view;
        }
    }

    public void goToScene(NEXT_SCENE nt) {
        if (view != null) {
            view.moveToScene(nt);
        }
    }

    /**
     * Scenes that goToScene hands to the view.
     */
    public enum NEXT_SCENE {
        ROOM,
        PHONE,
        EDIT_PROFILE,
        INVITE_FRIEND,
        REPORT,
        UNBLOCK
    }
}
