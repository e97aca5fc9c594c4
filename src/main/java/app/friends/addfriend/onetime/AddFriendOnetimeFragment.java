/*
 * Shows the user's own one-time ID and its remaining validity, both read from static fields of
 * AddFriendActivity, and lets the user search for someone else's one-time ID. The AddFriendLogic
 * that handles the search reply is passed through LogicManager. onCreate looks it up by the
 * integer id in the arguments bundle and unregisters it, and onDestroy registers it again and
 * writes the new id back. That pair carries the logic across fragment recreation. Submitting the
 * search view posts the upper-cased query asynchronously, and an AddFriendHandler wrapping the
 * logic receives the response.
 */
package app.friends.addfriend.onetime;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import app.model.VersionCheckListenerManager;
import app.welvorix.callback.AddFriendHandler;
import app.welvorix.callback.LogicManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.ui.common.CodePointLengthFilter;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.AddFriendActivity;
import com.veldevo.welvorix.core.logic.AddFriendLogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「一時ID」の追加フラグメントクラス
 */
public class AddFriendOnetimeFragment extends Fragment {

    /**
     * Set in onCreate from getContext(); null until then.
     */
    public Context context = null;

    /** コンテキストビュー群*/
    public TextView oneTimeIdText = null;
    public TextView limitTimeText = null;

    /** 追加リクエスト等を実行するロジック */
    public AddFriendLogic addFriendLogic = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // セーブされたインスタンスからIDを取得し、
            // そのIDからメンバ変数のロジックを入手
            int addFriendLogicId = arguments.getInt("add_friend_logic", -1);
            // A missing key yields -1. The registration is dropped right after the lookup, and
            // onDestroy registers the logic again under a fresh id.
            this.addFriendLogic = (AddFriendLogic) LogicManager.instance.getLogic(addFriendLogicId);

            // ロジック管理から登録を解除
            LogicManager.instance.unregisterLogic(addFriendLogicId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // add_friend_onetime_fragment.xml を元にViewを作成
        View view = inflater.inflate(R.layout.add_friend_onetime_fragment, container, false);

        // 余白をタップしたらソフトキーボードを閉じる
        LinearLayout mainLayout = view.findViewById(R.id.mainLayout);
        mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeKeyboard();
            }
        });

        // IDは AddFriendActivity で取得済み
        this.oneTimeIdText = (TextView) view.findViewById(R.id.oneTimeIDText);
        // A null or empty ID leaves the layout's own text in place.
        if (AddFriendActivity.oneTimeId != null && AddFriendActivity.oneTimeId.isEmpty() == false){
            this.oneTimeIdText.setText(AddFriendActivity.oneTimeId);
        }

        // 残り時間の表示
        this.limitTimeText = (TextView) view.findViewById(R.id.oneTimeLimitTimeText);

        {
            // The difference is in milliseconds and is truncated to whole seconds. For example, a
            // 125000 ms gap gives 125, shown as 2 minutes and 5 seconds. A gap of -999 ms also
            // truncates to 0, so it still shows as 0 minutes 0 seconds.
            long rest_time = (AddFriendActivity.expirationTime - AddFriendActivity.currentTime) / 1000L;
            // If there is no expiration (value 0 or less) or the time has already passed, the text
            // stays unset.
            if ( AddFriendActivity.expirationTime > 0 && rest_time >= 0 ){
                this.limitTimeText.setText(getString(R.string.onetime_fragment_onetime_limit_time, rest_time/60L, rest_time%60L));
            }
        }

        // 検索ボタン
        AppUtils.setupSearchView((SearchView) view.findViewById(R.id.oneTimeSearch), R.color.text_black, true, queryTextListener, inputFilters);

        return view;
    }
    @Override
    public void onDestroy() {
        // このフラグメント（Activity）が隠れる前に、必要な情報を退避する

        // 退避先
        Bundle arguments = getArguments();
        if (arguments != null) {
            // ロジックを Bundle に退避。 ID を取得
            arguments.putInt("add_friend_logic", LogicManager.instance.registerLogic(this.addFriendLogic));
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references so the fragment does not hold destroyed views while it
        // outlives them.
        this.oneTimeIdText = null;
        this.limitTimeText = null;
    }


    /**
     *  ソフトキーボードを閉じる
     */
    private void closeKeyboard(){

        try
        {
            Activity activity = getActivity();
            // The focused view supplies the window token. Without focus there is nothing to hide.
            if (activity != null && activity.getCurrentFocus() != null) {

                // 入力欄非表示
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                            activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }
        }
        catch (Exception ex)
        {
            // Failures are only logged, and the tap is otherwise ignored.
            ex.printStackTrace();
        }

    }

    /** ソフトウェアキーボードの決定ボタンを押したか否かを検知するリスナ */
    public SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {

            // 何もしない
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // ID検索処理
            {
                // The input filter accepts both cases, so the query is upper-cased here and the
                // request always sends upper case.
                query = query.toUpperCase();

                // 文字列をPOST
                PostRequest request = RequestFactory.createPostRequest(new AddFriendHandler(addFriendLogic));
                {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("onetime_id", query);
                        // The request sends these fixed values together with the query on every
                        // search.
                        data.put("type", 0);
                        data.put("res_code", 1);

                        // 共通パラメータを付与
                        VersionCheckListenerManager.addCommonParams(data);

                    } catch (JSONException e) {
                        // JSONException is rethrown unchecked, so a failure here ends the submit
                        // without sending the request.
                        throw new RuntimeException(e);
                    }
                    ((AsyncPostRequest) request).execute(ApiEndpoints.ONETIME_ID_SEARCH, data.toString());
                }

            }

            // Returning false leaves SearchView's default submit handling in effect.
            return false;
        }
    };

    /** 検索欄の入力フィルタ */
    public InputFilter[] inputFilters = {
            (new CodePointLengthFilter(4)),
            (new InputFilter() {
                // This filter runs after the four-code-point length limit. It checks the whole
                // inserted text, not just the start..end slice. For example, pasting "abc" is
                // kept, while pasting "ab1" is dropped entirely.
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    
                    // 半角英字のみ
                	if ( source.toString().matches("^[A-Za-z]+$") ){
                		return source;
                	}
                	
                    // Deletions arrive as an empty source, which fails the match and returns "",
                    // so they still go through.
                    return "";
                }
            })
    };

}
