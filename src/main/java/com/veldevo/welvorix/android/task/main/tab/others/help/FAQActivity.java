/*
 * Runs the help screens: a question list fetched from the server, a how-to page with two inline
 * links, and a jump to an external contact page. onCreate draws the list layout, attaches this
 * activity as the FAQLogic listener and posts the FAQ request through a FaqCallback that wraps the
 * logic. The logic drives the screen through showFAQItems, showFAQScreen, onFAQBack and
 * onFAQClose. showFAQScreen swaps the whole content view on the UI thread by the SCREEN ordinal,
 * and the back key and home button both go to logic.notifyFinish().
 */
package com.veldevo.welvorix.android.task.main.tab.others.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;

import app.chat.model.ConnectionInfo;
import app.base.AppBaseActivity;
import app.help.faq.ContactNavListener;
import app.help.faq.FaqAdapter;
import app.help.faq.FaqListNavListener;
import app.help.faq.FaqToggleListener;
import app.ui.common.LinkTouchMethod;
import app.welvorix.data.QuizItem;
import app.callback.FAQListener;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.welvorix.callback.FaqCallback;
import app.model.VersionCheckListenerManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.FAQLogic;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends AppBaseActivity implements FAQListener {

    public final FAQLogic logic = new FAQLogic();
    /**
     * Records the screen last shown; onFAQBack reads it to choose between returning to the list
     * and finishing.
     */
    public FAQLogic.SCREEN screen = FAQLogic.SCREEN.FAQ_LIST;
    /**
     * Cleared when the items arrive from the server.
     */
    public boolean listLoading = false;
    public LinearLayout mainLayout;
    public FaqAdapter faqAdapter;
    public ListView faqList;
    public int selectedIndex = 0;
    public HashMap<Integer, Integer> positionMap = new HashMap<>();
    public AlertDialog connectionErrorDialog = null;

    @Override
    public void showFAQScreen(final FAQLogic.SCREEN screen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FAQActivity.this.screen = screen;
                // Cases follow the enum's declaration order: ordinal 0 builds the list layout,
                // ordinal 1 builds the how-to layout, and ordinal 2 opens the contact page.
                switch (screen.ordinal()) {
                    case 0:
                        setContentView(R.layout.activity_faq);
                        setupToolbarWithNavigation(getString(R.string.faq_title));
                        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
                        faqList = (ListView)findViewById(R.id.faqList);
                        // The items can arrive before or after this layout exists, so the adapter
                        // is attached both here and in showFAQItems, whichever runs second.
                        if (faqAdapter != null) {
                            faqList.setAdapter(faqAdapter);
                        }
                        faqList.setOnItemClickListener(new FaqToggleListener(FAQActivity.this));
                        break;
                    case 1:
                        setContentView(R.layout.activity_faq_how_to);
                        setupToolbarWithNavigation(getString(R.string.faq_how_to_title));

                        int[] attributes = new int[]{
                                R.attr.colorPrimary,
                                R.attr.colorAccent
                        };
                        // The returned colours follow the attribute order, so index 0 is the
                        // primary colour and index 1 is the accent colour.
                        int[] values = AppUtils.resolveThemeColors(getTheme(), attributes);
                        int primary_color = values[0];
                        int accent_color = values[1];
                        int link_color = ContextCompat.getColor(FAQActivity.this, R.color.white);
                        int pressed_color = ContextCompat.getColor(FAQActivity.this, R.color.normal_bg);

                        SparseArray<String> span_to_help_text = new SparseArray<>();
                        // Each link text takes a single entry at key 0, paired with the listener
                        // that handles the tap on it.
                        span_to_help_text.append(0, getString(R.string.faq_how_to_help));
                        FaqListNavListener faq_list_listener = new FaqListNavListener(FAQActivity.this);
                        TextView faq_to_help = (TextView)findViewById(R.id.faqToHelp);
                        String faq_to_help_str = faq_to_help.getText().toString();
                        faq_to_help.setText(AppUtils.createLinkText(faq_to_help_str, span_to_help_text, faq_list_listener, primary_color, link_color, pressed_color, primary_color));
                        faq_to_help.setMovementMethod(new LinkTouchMethod());

                        SparseArray<String> span_to_contact_text = new SparseArray<>();
                        span_to_contact_text.append(0, getString(R.string.faq_how_to_contact_here));
                        ContactNavListener contact_listener = new ContactNavListener(FAQActivity.this);
                        TextView faq_to_contact = (TextView)findViewById(R.id.faqToContact);
                        String faq_to_contact_str = faq_to_contact.getText().toString();
                        // The help link uses the primary colour and the contact link uses the
                        // accent colour, while both share the white link colour and the normal_bg
                        // pressed colour.
                        faq_to_contact.setText(AppUtils.createLinkText(faq_to_contact_str, span_to_contact_text, contact_listener, accent_color, link_color, pressed_color, accent_color));
                        faq_to_contact.setMovementMethod(new LinkTouchMethod());
                        break;
                    case 2:
                        // The current layout stays as it is, and the screen is recorded as HOW_TO
                        // so that back from here returns to the list as it would from the how-to
                        // page.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiEndpoints.CONTACT_PAGE.url));
                        startActivity(intent);
                        FAQActivity.this.screen = FAQLogic.SCREEN.HOW_TO;
                        break;
                }
            }
        });
    }

    @Override
    public void onFAQBack() {
        // From ordinal 1 the list layout is rebuilt; any other screen closes the activity.
        if (screen.ordinal() == 1) {
            showFAQScreen(FAQLogic.SCREEN.FAQ_LIST);
        }else {
            finish();
        }
    }

    @Override
    public void showFAQItems(final QuizItem[] items) {
        // Cleared on the calling thread before the list rows are built on the UI thread.
        listLoading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ConnectionInfo> values = new ArrayList<>();
                String category = "";
                // Each time the category changes, a header row is inserted ahead of that
                // category's items. For categories A, A, B the rows are header A (type 0), item,
                // item, header B (type 1), item, then a trailing row of type 2. A category that
                // reappears after another gets a second header. An empty array yields only the
                // trailing row.
                for (QuizItem item : items) {
                    if (!category.equals(item.category)) {
                        int row_type = !category.isEmpty() ? 1 : 0;
                        category = item.category;
                        values.add(new ConnectionInfo(category, row_type));
                    }
                    values.add(new ConnectionInfo(item));
                }
                values.add(new ConnectionInfo("", 2));
                // A new adapter replaces any earlier one; if the list view does not exist yet,
                // showFAQScreen attaches the adapter when it builds the list.
                faqAdapter = new FaqAdapter(FAQActivity.this, 0, values, logic);
                if (faqList != null) {
                    faqList.setAdapter(faqAdapter);
                }
            }
        });
    }

    @Override
    public void onFAQClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows at most one connection error dialog; its button clears the field, then
                // asks the logic to finish.
                if (isFinishing() || connectionErrorDialog != null) {
                    return;
                }
                connectionErrorDialog = CommonVariable.getInstance()
                        .showConfirmDialog(FAQActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorDialog = null;
                                logic.notifyFinish();
                            }
                        });
                connectionErrorDialog.show();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            logic.notifyFinish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the UI thread, so runOnUiThread executes this immediately and the
        // layout exists before the request is sent.
        showFAQScreen(FAQLogic.SCREEN.FAQ_LIST);
        logic.setListener(this);
        PostRequest request = RequestFactory.createPostRequest(new FaqCallback(logic));
        JSONObject params = new JSONObject();
        try {
            params.put("locale", MainUserData.getInstance().locale.getIndex());
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest)request).execute(ApiEndpoints.FAQ_LIST, params.toString());
    }

    @Override
    public void onDestroy() {
        // Detaching the listener keeps a late FAQ response from rebuilding views in a destroyed
        // activity.
        logic.setListener(null);
        if (faqAdapter != null) {
            faqAdapter.clear();
            faqAdapter = null;
        }
        positionMap.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            logic.notifyFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed and cleared on pause, so onFAQClose can show a new dialog later.
        if (connectionErrorDialog != null) {
            connectionErrorDialog.dismiss();
            connectionErrorDialog = null;
        }
    }

    // Measures the layout at the given exact width and returns its resulting height.
    public static int measureLayoutHeight(FAQActivity activity, LinearLayout layout, int width) {
        // The height spec is UNSPECIFIED, so the measured height is the full height the content
        // needs at that width, with no upper limit.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return layout.getMeasuredHeight();
    }
}
