/*
 * Collects public-room search criteria in one of two modes and starts the matching search. One
 * mode takes a keyword, three dropdown filters and a nearby checkbox; the other takes a
 * ten-character alphanumeric room ID. The criteria are written onto a SearchPublicRoomLogic, and
 * then SearchPublicRoomActivity opens to show the results. The MainTabLogic arrives through
 * LogicManager as an index in the launch intent, and both logic objects are registered under new
 * indices when the results screen starts. On the first resume of each instance, an explanation
 * dialog may be shown, depending on a stored system setting.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import com.veldevo.welvorix.android.R;
import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;
import app.ui.common.CodePointLengthFilter;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.SearchNearRoomsCallback;
import app.welvorix.callback.SearchRoomsCallback;
import app.model.VersionCheckListenerManager;
import app.room.search.ui.AlphanumericInputFilter;
import app.room.search.ui.CheckBoxToggleListener;
import app.room.search.ui.EditTouchFocusListener;
import app.room.search.ui.KeywordErrorToast;
import app.room.search.ui.KeywordFocusListener;
import app.room.search.ui.P2pCheckClickListener;
import app.room.search.ui.RequestFocusOnTouchListener;
import app.room.search.ui.RoomIdErrorToast;
import app.room.search.ui.RoomIdFocusListener;
import app.room.search.ui.RoomTypeCheckedListener;
import app.room.search.ui.SaveNoticeDialogListener;

import crypto.text.TextUtils2;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRoomActivity extends AppBaseActivity {
    /**
     * Search state for this activity instance. Its fields fill the inputs in onCreate and receive
     * the user's choices on each search action, and the object itself is handed by index to the
     * results screen.
     */
    public final SearchPublicRoomLogic searchLogic = new SearchPublicRoomLogic();
    /**
     * Looked up from LogicManager in onCreate. When the lookup gives null, the form is never built
     * and the application is reset instead.
     */
    public MainTabLogic mainTabLogic = null;
    /**
     * Keeps the built explanation dialog so that onResume does not build a second one.
     */
    public AlertDialog explanationDialog = null;
    /**
     * Chooses which layout the search action reads: true reads keywordSearchLayout, false reads
     * roomIdSearchLayout. This class only reads it; RoomTypeCheckedListener is given the activity.
     */
    public boolean keywordSearchMode = true;
    /**
     * Set at the end of the first onResume check whether or not the dialog appeared, so the check
     * runs at most once per instance.
     */
    public boolean explanationShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_room);
        Intent intent = getIntent();
        // A missing extra yields -1 as the index.
        int logicIndex = intent.getIntExtra("main_tab_logic", -1);
        this.mainTabLogic = (MainTabLogic)LogicManager.instance.getLogic(logicIndex);
        // The slot is released right after lookup, and the activity keeps its own reference. For
        // this reason, the search action registers the object again before starting the results
        // screen.
        LogicManager.instance.unregisterLogic(logicIndex);
        if (this.mainTabLogic == null) {
            this.resetApplication();
        } else {
            String title = this.getString(R.string.cast_search_dialog_title);
            this.setupToolbarWithNavigation(title);

            RadioGroup segmentButton = this.findViewById(R.id.roomSegmentButton);
            segmentButton.setOnCheckedChangeListener(new RoomTypeCheckedListener(this));

            View keywordSearchLayout = this.findViewById(R.id.keywordSearchLayout);
            // One string array backs all three spinners, so they share the same option list and
            // the same position-to-value offset.
            String[] s = this.getResources().getStringArray(R.array.CastSearchItems);
            EditText searchKeyword = keywordSearchLayout.findViewById(R.id.searchKeyword);
            searchKeyword.setText(this.searchLogic.roomIdInput);
            searchKeyword.setOnFocusChangeListener(new KeywordFocusListener(this));
            searchKeyword.setFilters(new InputFilter[]{new CodePointLengthFilter(20)});
            // Spinner positions are offset by one from the filter values (position 0 means -1).
            Spinner permissionSpinner = keywordSearchLayout.findViewById(R.id.permissionSpinner);
            permissionSpinner.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, s));
            permissionSpinner.setSelection(this.searchLogic.filterKind + 1);
            Spinner leaderSpinner = keywordSearchLayout.findViewById(R.id.leaderSpinner);
            leaderSpinner.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, s));
            leaderSpinner.setSelection(this.searchLogic.filterLevel + 1);
            Spinner passwordSpinner = keywordSearchLayout.findViewById(R.id.passwordSpinner);
            passwordSpinner.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, s));
            passwordSpinner.setSelection(this.searchLogic.filterLimit + 1);
            CheckBox p2pCheck = keywordSearchLayout.findViewById(R.id.p2pCheck);
            // The checkbox mirrors searchLogic.searching, which later picks the nearby-room
            // request over the keyword request.
            p2pCheck.setChecked(this.searchLogic.searching);
            keywordSearchLayout.findViewById(R.id.p2pButton).setOnClickListener(new P2pCheckClickListener(this, p2pCheck));
            // A single listener instance is shared by the five label views below.
            RequestFocusOnTouchListener touchFocusListener = new RequestFocusOnTouchListener(this);
            keywordSearchLayout.findViewById(R.id.searchKeywordText).setOnTouchListener(touchFocusListener);
            keywordSearchLayout.findViewById(R.id.permissionText).setOnTouchListener(touchFocusListener);
            keywordSearchLayout.findViewById(R.id.leaderText).setOnTouchListener(touchFocusListener);
            keywordSearchLayout.findViewById(R.id.passwordText).setOnTouchListener(touchFocusListener);
            keywordSearchLayout.findViewById(R.id.p2pText).setOnTouchListener(touchFocusListener);

            View roomIdSearchLayout = this.findViewById(R.id.roomIdSearchLayout);
            EditText searchId = roomIdSearchLayout.findViewById(R.id.searchId);
            searchId.setText(this.searchLogic.roomIdQuery);
            searchId.setOnFocusChangeListener(new RoomIdFocusListener(this));
            // The ID field is capped at 10 and restricted by AlphanumericInputFilter, yet the
            // search action still checks both the length and the characters itself.
            searchId.setFilters(new InputFilter[]{new CodePointLengthFilter(10), new AlphanumericInputFilter(this)});
            EditTouchFocusListener idTouchFocusListener = new EditTouchFocusListener(this);
            roomIdSearchLayout.findViewById(R.id.searchIdText).setOnTouchListener(idTouchFocusListener);
            // Hands the main tab's listState to the search logic as its popupListener before any
            // search can run.
            this.searchLogic.popupListener = this.mainTabLogic.listState;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_room_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_search:
                if (this.keywordSearchMode) {
                    View keywordSearchLayout = this.findViewById(R.id.keywordSearchLayout);
                    EditText searchKeyword = keywordSearchLayout.findViewById(R.id.searchKeyword);
                    Spinner permissionSpinner = keywordSearchLayout.findViewById(R.id.permissionSpinner);
                    Spinner leaderSpinner = keywordSearchLayout.findViewById(R.id.leaderSpinner);
                    Spinner passwordSpinner = keywordSearchLayout.findViewById(R.id.passwordSpinner);
                    CheckBox p2pCheck = keywordSearchLayout.findViewById(R.id.p2pCheck);
                    String roomIdInput = searchKeyword.getText().toString();
                    // Subtracting one undoes the spinner offset. For example, position 0 gives -1
                    // and position 2 gives 1; these values are later sent as denial_guest, hero
                    // and polite.
                    int filterKind = permissionSpinner.getSelectedItemPosition() - 1;
                    int filterLevel = leaderSpinner.getSelectedItemPosition() - 1;
                    int filterLimit = passwordSpinner.getSelectedItemPosition() - 1;
                    boolean searching = p2pCheck.isChecked();
                    // The inputs are stored before validation, so a rejected blank keyword is
                    // still kept on searchLogic.
                    this.searchLogic.roomIdInput = roomIdInput;
                    this.searchLogic.filterKind = filterKind;
                    this.searchLogic.filterLevel = filterLevel;
                    this.searchLogic.filterLimit = filterLimit;
                    this.searchLogic.searching = searching;
                    this.searchLogic.searchDone = false;
                    // Full-width spaces count as blanks.
                    String keyword = roomIdInput.replaceAll("\u3000", " ").trim();
                    // For example, input made only of full-width and ASCII spaces becomes empty
                    // after replace and trim. The error toast is shown, and the results screen is
                    // not opened.
                    if (keyword.isEmpty()) {
                        this.runOnUiThread(new KeywordErrorToast(this));
                        return true;
                    } else {
                        // Only a nearby search keeps WelvorixLogic running; every other search
                        // stops it first.
                        if (!searching) {
                            WelvorixLogic.getInstance().stop();
                        }

                        SearchPublicRoomLogic logic = this.searchLogic;
                        // All four room collections are emptied, roomShow is set to ARRIVE and any
                        // listener is told to close its list before a request is sent, so stale
                        // results are not shown.
                        logic.popularRooms.clear();
                        logic.popularRoomIds.clear();
                        logic.arrivedRooms.clear();
                        logic.arrivedRoomIds.clear();
                        logic.roomShow = SearchPublicRoomLogic.ROOM_SHOW.ARRIVE;
                        if (logic.listener != null) {
                            logic.listener.onRoomListClose();
                        }
                        if (logic.searching) {
                            // The nearby request body holds only the locale code, res_code 1 and
                            // the common parameters; the keyword and the filters are not sent.
                            PostRequest request = RequestFactory.createPostRequest(new SearchNearRoomsCallback(logic));
                            JSONObject object = new JSONObject();
                            try {
                                object.put("locale", MainUserData.getInstance().locale.getCode());
                                object.put("res_code", 1);
                                VersionCheckListenerManager.addCommonParams(object);
                            } catch (JSONException e) {
                                // A JSONException from building the body is rethrown unchecked,
                                // which ends the action with a crash rather than sending a partial
                                // request.
                                throw new RuntimeException(e);
                            }
                            ((AsyncPostRequest) request).execute(ApiEndpoints.SEARCH_NEAR_ROOMS, object.toString());
                        } else {
                            PostRequest request = RequestFactory.createPostRequest(new SearchRoomsCallback(logic));
                            JSONObject object = new JSONObject();
                            try {
                                // The keyword is checked the same way as above but put into the
                                // body exactly as typed, untrimmed and with any full-width spaces
                                // kept.
                                if (!logic.roomIdInput.replaceAll("\u3000", " ").trim().isEmpty()) {
                                    object.put("keyword", logic.roomIdInput);
                                }
                                object.put("denial_guest", logic.filterKind);
                                object.put("hero", logic.filterLevel);
                                object.put("polite", logic.filterLimit);
                                object.put("user_id", MainUserData.getInstance().userId);
                                object.put("res_code", 1);
                                VersionCheckListenerManager.addCommonParams(object);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            // The JSON text goes through TextUtils2.decodeText before sending. A
                            // null result means the listener gets onRoomListBack and no request is
                            // made, but the results screen below still opens.
                            String body = TextUtils2.decodeText(object.toString());
                            if (body == null) {
                                if (logic.listener != null) {
                                    logic.listener.onRoomListBack();
                                }
                            } else {
                                ((AsyncPostRequest) request).execute(ApiEndpoints.SEARCH_ROOMS, body);
                            }
                        }
                    }
                } else {
                    // ID mode reads only the searchId field; the keyword-layout inputs and filters
                    // play no part.
                    EditText searchId = this.findViewById(R.id.roomIdSearchLayout).findViewById(R.id.searchId);
                    String roomIdQuery = searchId.getText().toString();
                    this.searchLogic.roomIdQuery = roomIdQuery;
                    this.searchLogic.searchDone = false;
                    boolean roomId = false;
                    // Both a length of exactly 10 and the anchored pattern must pass. For example,
                    // "abc123XYZ0" passes, "abc-123456" fails on the hyphen, and a 9-character ID
                    // never reaches the pattern.
                    if (roomIdQuery.length() == 10) {
                        roomId = Pattern.compile("^[0-9a-zA-Z]*$").matcher(this.searchLogic.roomIdQuery).find();
                    }

                    if (!roomId) {
                        this.runOnUiThread(new RoomIdErrorToast(this));
                        return true;
                    } else {
                        // Unlike keyword mode, an ID search always stops WelvorixLogic.
                        // searchRoomById is called with a null callback.
                        WelvorixLogic.getInstance().stop();
                        this.searchLogic.searchRoomById((MainTabLogic.SearchCallback)null);
                    }
                }

                // Reached by every path that did not return early with a toast, including the case
                // where the keyword body came back null.
                Intent intent = new Intent(this, SearchPublicRoomActivity.class);
                // Both objects are registered under fresh indices and passed as extras, because
                // onCreate released the earlier slot of the main tab logic.
                int mainTabLogicIndex = LogicManager.instance.registerLogic(this.mainTabLogic);
                intent.putExtra("main_tab_logic", mainTabLogicIndex);
                int searchLogicIndex = LogicManager.instance.registerLogic(this.searchLogic);
                intent.putExtra("search_public_room_logic", searchLogicIndex);
                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.explanationShown) {
            // The dialog is built only if the "SearchPublicRoom" system setting is enabled, no
            // dialog exists yet and the activity is not finishing.
            if (SqliteWrapper.getInstance().isSystemSettingEnabled(this.getApplicationContext(), "SearchPublicRoom") && this.explanationDialog == null && !this.isFinishing()) {
                View noticeView = this.getLayoutInflater().inflate(R.layout.explanation_dialog, null);
                ((TextView)noticeView.findViewById(R.id.explanation)).setText(R.string.public_room_search_abstract_message);
                CheckBox reshowCheck = noticeView.findViewById(R.id.reshowCheck);
                // The "show again" checkbox starts checked, and tapping reshowButton toggles it
                // through CheckBoxToggleListener. The OK listener receives the same checkbox so it
                // can act on its final state.
                reshowCheck.setChecked(true);
                noticeView.findViewById(R.id.reshowButton).setOnClickListener(new CheckBoxToggleListener(this, reshowCheck));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.public_room_search_abstract_title);
                builder.setView(noticeView);
                builder.setPositiveButton(R.string.decision_ok, new SaveNoticeDialogListener(this, reshowCheck));
                // Because the dialog is not cancelable, back presses and outside taps do not close
                // it; the OK button is the way out.
                builder.setCancelable(false);
                this.explanationDialog = builder.create();
                Window window = this.explanationDialog.getWindow();
                // The window is taken after create() so that the custom enter animation style
                // applies before show().
                window.setWindowAnimations(R.style.AlphaEnterDialog_Animation);
                this.explanationDialog.show();
            }

            // Set even when the setting is disabled, so the setting is read only once per instance
            // rather than on every resume.
            this.explanationShown = true;
        }
    }

    // Used by the listener classes to hide the soft keyboard.
    public static void refreshSearchView(SearchRoomActivity searchRoomActivity) {
        searchRoomActivity.hideKeyboard();
    }

    /**
     * A second static entry point that also only calls hideKeyboard on the given activity.
     */
    public static void refreshSearchState(SearchRoomActivity searchRoomActivity) {
        searchRoomActivity.hideKeyboard();
    }
}
