/*
 * Holds the billing listener and its registration count, the loaded GpMaster list and a busy flag,
 * and reads the product ID map through the listener's charge info.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.BillingDelegate;
import app.welvorix.callback.CoinChargeHandler;
import app.welvorix.callback.RefCountedHolder;
import app.billing2.BillingManager;

import com.veldevo.welvorix.core.GpMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingLogic implements RefCountedHolder {
    public enum ERROR_TYPE {
        FAILED, ALREADY_OWNED, NEED_RESTORE;
    }

    public BillingDelegate listener = null;
    public byte listenerCount = 0;

    public List<GpMaster> gpMasters = new ArrayList<>();
    public boolean busy = false;

    /**
     * プロダクト・マップス
     */
    public Map<Integer, String> getProductMap() {
        Map<Integer, String> result = null;
        // Returns null when no listener is set or it has no charge info. Otherwise the listener
        // must be a CoinChargeHandler whose charge info is a BillingManager, or the casts throw
        // ClassCastException.
        if (listener == null || ((CoinChargeHandler) listener).getChargeInfo() == null) {
            return result;
        }
        result = ((BillingManager) ((CoinChargeHandler) listener).getChargeInfo()).productIdMap;
        return result;
    }
}
