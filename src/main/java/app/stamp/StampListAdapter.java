/*
 * Lays out three kinds of row from one list of AndroidStampData, chosen by each item's section
 * type: 1 is the campaign banner, 2 a text header, anything else a stamp with image, name, author
 * and price. The section type doubles as the view type, so recycled views come from rows of the
 * same kind, and only type 0 rows respond to list clicks. A banner tap posts a stamp request whose
 * reply goes to a CampaignStampCallback built from campaignInfo, which must be set before taps do
 * anything.
 */
package app.stamp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.welvorix.callback.CampaignInfo;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.CampaignStampCallback;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the stamp shop and the taste search: the campaign banner (section type 1), a title row
 * (section type 2) and one row per stamp. Only stamp rows take list clicks; the banner opens the
 * campaign stamp itself, through campaignInfo.
 */
public class StampListAdapter extends ArrayAdapter<AndroidStampData> {

    public CampaignInfo campaignInfo = null;
    public final LayoutInflater inflater;

    public StampListAdapter(Context context, int textViewResourceId, List<AndroidStampData> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each of section types 0, 1 and 2; getItemViewType returns the section
        // type unchanged, so it must stay within 0 to 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getSectionType();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).getSectionType() == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AndroidStampData data = getItem(position);
        View view = convertView;
        switch (data.getSectionType()) {
            case 1: {
                if (view == null) {
                    view = inflater.inflate(R.layout.stamp_shop_campaign, null);
                }
                ImageView banner = (ImageView) view.findViewById(R.id.campaignImage);
                final long campaignId = data.getCampaignId();
                // -1 is the placeholder until the campaign reply arrives: no banner yet.
                if (campaignId < 0) {
                    // Cancelling the pending load keeps an image requested for an earlier campaign
                    // out of this recycled banner, and GONE hides the empty row.
                    Picasso.get().cancelRequest(banner);
                    banner.setImageDrawable(null);
                    banner.setOnClickListener(null);
                    view.setVisibility(View.GONE);
                } else {
                    // Made visible again, since a recycled banner may have been hidden.
                    view.setVisibility(View.VISIBLE);
                    Picasso.get().load(ImageManager.getInstance().getStampPath(campaignId)).fit().into(banner);
                    // The listener captures this row's campaignId, so each bind replaces the one
                    // left from the row shown before.
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestCampaignStamp(campaignId);
                        }
                    });
                }
                return view;
            }
            case 2: {
                if (view == null) {
                    view = inflater.inflate(R.layout.stamp_shop_header, null);
                }
                ((TextView) view.findViewById(R.id.headerText)).setText(data.getStrHeader());
                return view;
            }
            // Every section type other than 1 and 2, the clickable type 0 included, is drawn as a
            // stamp row.
            default: {
                if (view == null) {
                    view = inflater.inflate(R.layout.stamp_shop_listview, null);
                }
                StampData stamp = data.getStampData();
                ImageView image = (ImageView) view.findViewById(R.id.stampImage);
                Picasso.get().load(ImageManager.getInstance().getStampPath(stamp.getId())).fit().into(image);
                ((TextView) view.findViewById(R.id.stampName)).setText(stamp.getName());
                ((TextView) view.findViewById(R.id.stampAuthor)).setText(stamp.getAuthor());
                TextView price = (TextView) view.findViewById(R.id.stampPrice);
                // A price of 0 shows the free text; any other price becomes the coin string's
                // format argument, so 120 is shown through that string as 120.
                if (stamp.getPriceJa() == 0) {
                    price.setText(R.string.stamp_price_free);
                } else {
                    price.setText(getContext().getString(R.string.stamp_price_coin, stamp.getPriceJa()));
                }
                return view;
            }
        }
    }

    /**
     * Loads the campaign stamp from the server; CampaignStampCallback puts it into the shop's detail
     * logic and opens the detail.
     */
    public void requestCampaignStamp(long stampId) {
        // Without campaignInfo or its detailLogic the tap does nothing and no request is sent.
        if (campaignInfo == null || campaignInfo.detailLogic == null) {
            return;
        }
        PostRequest request = RequestFactory.createPostRequest(new CampaignStampCallback(campaignInfo));
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", MainUserData.getInstance().userId);
            json.put("stamp_id", stampId);
            json.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (JSONException e) {
            // A JSONException is turned into an unchecked exception, so the click fails instead of
            // sending a partial request.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.STAMP_LIST, json.toString());
    }
}
