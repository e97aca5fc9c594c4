/*
 * Keyword search page of the add-friend pager. It takes the shared AddFriendLogic out of
 * LogicManager when created and registers it again when destroyed. It submits the trimmed keyword
 * to the user search endpoint with an AddFriendSearchHandler, and UpdateResultsRunnable later
 * fills listView with the users found. The logic's loading flag, which the handler also clears,
 * keeps only one search running at a time.
 */
package app.addfriend.search;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import app.callback.AddFriendListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.ui.common.CodePointLengthFilter;
import app.util.AppUtils;
import app.welvorix.callback.AddFriendSearchHandler;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「キーワード」の追加フラグメントクラス: searches users by keyword and lists them; tapping one
 * opens the user dialog through the logic's listener.
 */
public class AddFriendKeywordFragment extends Fragment {

    /**
     * Set in onCreate from getContext(), and null until then.
     */
    public Context context = null;

    /** 検索結果 */
    public ListView listView = null;

    /** 検索を実行するロジック */
    public AddFriendLogic addFriendLogic = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();

        // The logic comes by its LogicManager id, as on the one-time ID page.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no stored id, the default -1 is looked up instead. The id is then unregistered,
            // so the fragment keeps the logic until onDestroy registers it again.
            int addFriendLogicId = arguments.getInt("add_friend_logic", -1);
            this.addFriendLogic = (AddFriendLogic) LogicManager.instance.getLogic(addFriendLogicId);
            LogicManager.instance.unregisterLogic(addFriendLogicId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_friend_keyword_fragment, container, false);

        this.listView = view.findViewById(R.id.keywordResultList);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                UserData user = (UserData) parent.getItemAtPosition(position);
                // targetUser is set before the listener is called, so the listener can read the
                // chosen user from the logic as well as from its argument.
                addFriendLogic.targetUser = user;
                AddFriendListener listener = addFriendLogic.logicListener;
                if (listener != null) {
                    listener.onFriendFavorite(user);
                }
            }
        });

        // Input is limited by a CodePointLengthFilter of 20, and searches go through
        // queryTextListener.
        AppUtils.setupSearchView((SearchView) view.findViewById(R.id.keywordSearch), R.color.text_black, true, queryTextListener,
                new InputFilter[] {new CodePointLengthFilter(20)});
        return view;
    }

    @Override
    public void onDestroy() {
        // The logic is registered again so a recreated fragment finds it under the new id.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // registerLogic returns a new id, which replaces the old one in the same arguments
            // Bundle; this happens before super.onDestroy.
            arguments.putInt("add_friend_logic", LogicManager.instance.registerLogic(this.addFriendLogic));
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a result posted after the view is gone is dropped by
        // UpdateResultsRunnable's null check.
        this.listView = null;
    }

    /** ソフトウェアキーボードの決定ボタンで検索する */
    public SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default handling; a search starts
            // only on submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // One search at a time; AddFriendSearchHandler clears loading on every outcome.
            if (addFriendLogic.loading) {
                // Returning true marks the submit as handled, so a second submit during a running
                // search starts nothing.
                return true;
            }
            addFriendLogic.loading = true;

            PostRequest request = RequestFactory.createPostRequest(new AddFriendSearchHandler(addFriendLogic));
            JSONObject data = new JSONObject();
            try {
                data.put("user_id", MainUserData.getInstance().userId);
                // The keyword is trimmed, so "  abc " is sent as "abc"; res_code and the common
                // params go with every search.
                data.put("keyword", query.trim());
                data.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(data);
            } catch (JSONException e) {
                // A JSON error is rethrown as an unchecked exception rather than being dropped.
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) request).execute(ApiEndpoints.SEARCH_USERS, data.toString());
            // Returning false after the request starts lets the SearchView also run its default
            // submit action.
            return false;
        }
    };
}
