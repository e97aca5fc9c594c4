/*
 * Applies one screen change for InformationActivity on the UI thread, posted through
 * runOnUiThread. It first records the requested screen on the activity and then acts by ordinal.
 * Depending on the ordinal it inflates the menu list, inflates the legal-text layout and starts
 * the fetch, or opens a locale-dependent help or license page in an external viewer and sets the
 * recorded screen back to MAIN. Ordinals with no case only update the recorded screen.
 */
package com.veldevo.welvorix.android.task.main.tab.others.information;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import app.help.info.InfoAdapter;
import app.help.info.InfoItemClickListener;
import app.net.ApiEndpoints;
import app.net.ImageRequest;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.InformationLogic;

public class ScreenUpdater implements Runnable {
    public final InformationActivity activity;
    public final InformationLogic.SCREEN screen;

    public ScreenUpdater(InformationActivity activity, InformationLogic.SCREEN screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void run() {
        // Set before the switch, so the field changes even for ordinals that have no case.
        activity.screen = screen;
        // Cases are ordinals of InformationLogic.SCREEN
        switch (screen.ordinal()) {
            case 0:
                activity.setContentView(R.layout.activity_information);
                activity.setupToolbarWithNavigation(activity.getString(R.string.information_title));
                ListView listView = activity.findViewById(R.id.informationList);
                // Each run builds a new adapter over the shared static menuItems list.
                InfoAdapter infoAdapter = new InfoAdapter(activity, 0, InformationActivity.menuItems);
                listView.setAdapter(infoAdapter);
                listView.setOnItemClickListener(new InfoItemClickListener(activity, infoAdapter));
                return;
            case 1:
                activity.setContentView(R.layout.activity_login_terms_of_use_and_privacy_policy);
                activity.setupToolbarWithNavigation(activity.getString(R.string.information_terms_of_use));
                // The fetch starts only after the layout is set, because setPrivacyPolicy and
                // setTermsOfUse return early while their views are absent.
                activity.logic.fetchInformation();
                return;
            case 3:
            {
                ImageRequest imageRequest;
                // Japanese locale gets its own license page, and every other locale uses the
                // default URL.
                if (MainUserData.getInstance().locale == MainUserData.Locale.ja_JP)
                    imageRequest = ApiEndpoints.LICENSE_PAGE_JA;
                else
                    imageRequest = ApiEndpoints.LICENSE_PAGE_DEFAULT;
                Intent openSourceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageRequest.url));
                activity.startActivity(openSourceIntent);
                // The activity's own layout did not change, so the recorded screen goes back to
                // MAIN.
                activity.screen = InformationLogic.SCREEN.MAIN;
                return;
            }
            case 2:
            {
                ImageRequest imageRequest;
                // Same locale choice as the license case, applied to the help page.
                if (MainUserData.getInstance().locale == MainUserData.Locale.ja_JP)
                    imageRequest = ApiEndpoints.HELP_PAGE_JA;
                else
                    imageRequest = ApiEndpoints.HELP_PAGE_DEFAULT;
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageRequest.url));
                activity.startActivity(helpIntent);
                activity.screen = InformationLogic.SCREEN.MAIN;
                return;
            }
        }
    }
}
