/*
 * The campaign is named by a stamp id. Loading a single stamp reports only that it finished, and
 * failure and cancel carry no data.
 */
package app.callback;

import com.veldevo.welvorix.core.StampData;

import java.util.ArrayList;

/**
 * The stamp shop screen: the stamp list, a stamp's detail and the current campaign.
 */
public interface StampDetailListener {

    void onStampListLoaded(ArrayList<StampData> stamps);

    void onStampLoaded();

    void showCampaign(long stampId);

    void onLoadFailed();

    void onCancel();
}
