/*
 * Keeps the rows of a checkable, searchable room list and refreshes them when a new room list
 * arrives. setChatList locks on the shared rooms list, replaces its contents and caches each
 * opponent's name from the database. It skips the adapter refresh when nothing visible seems to
 * have changed. onCreateView builds the adapter over that same rooms list, so new data shows after
 * notifyDataSetChanged. Tapping a row flips its entry in the adapter's checkedStates array, and
 * search text goes to the adapter's filter. Until onCreateView runs the adapter is null, so
 * setChatList then updates only the data.
 */
package app.share.listeners;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import app.db.SqliteWrapper;
import app.storage.Log;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import welvorix.sendmessage.ui.RoomListAdapter;

public class ChatRoomListFragment extends Fragment {

    /**
     * The adapter shows this list and both setChatList and onCreateView lock on it, so it must
     * stay the same object.
     */
    public final ArrayList<RoomData> rooms = new ArrayList<>();
    /**
     * Last name read for each opponent user ID; entries are added or replaced but never removed
     * here.
     */
    public final HashMap<Long, String> opponentNames = new HashMap<>();

    public ListView roomListView = null;
    public RoomListAdapter adapter;

    /**
     * Static, so every instance shares it: the value read for the last list that was actually
     * refreshed, compared on the next call to decide whether to skip.
     */
    public static long lastRoomListHash;

    /**
     * ルームリストデータを更新する
     *
     * @param roomList ルームリストデータ
     * @param context  コンテキスト (ユーザー名とルームリストのハッシュ値の取得で使用)
     */
    public void setChatList(final ArrayList<RoomData> roomList, final Context context) {
        if (Log.isEnabled()) {
            Log.warn("MainTabChatFragment", AppUtils.newBuilderWith("setChatList:").append(roomList.size()).toString());
        }

        synchronized (rooms) {
            final int previousRoomCount = rooms.size();
            final int newRoomCount = roomList.size();
            // The old count and first room are captured before rooms is cleared, because the skip
            // check compares them with the new list.
            final RoomData previousFirstRoom = previousRoomCount > 0 ? rooms.get(0) : null;
            final RoomData newFirstRoom = newRoomCount > 0 ? roomList.get(0) : null;
            boolean updateUserNameFlag = false;

            SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
            final HashSet<Long> roomIds = new HashSet<>();
            // The data is replaced even when the refresh is later skipped; only the adapter
            // notification is skipped.
            rooms.clear();

            for (int i = 0; i < roomList.size(); i++) {
                RoomData room = roomList.get(i);
                final long opponentUserId = room.getOpponentUserId();
                final String opponentName = sqliteWrapper.getFriendName(context, opponentUserId, false);
                final String previousOpponentName = opponentNames.get(opponentUserId);
                // ユーザー名が前回取得時からかわっていないか確認する
                if (opponentName != null) {
                    if (previousOpponentName == null || !opponentName.equals(previousOpponentName)) {
                        // 変わっている場合は変化フラグをtrueに設定
                        updateUserNameFlag = true;
                    }
                    opponentNames.put(opponentUserId, opponentName);
                }
                rooms.add(room);
                roomIds.add(room.getId());
            }

            // Duplicate room IDs collapse in the set, and the value returned for this set is what
            // gets compared with lastRoomListHash.
            final long roomListHash = sqliteWrapper.countUnreadChatLogs(context, roomIds);

            // Skips only when no name changed, the value and room count match, and both lists have
            // a first room with the same ID and postAt; an empty old or new list never skips.
            // Example: 5 rooms before and after, same top room and time, same value, so it returns
            // here.
            if (!updateUserNameFlag
                    && lastRoomListHash == roomListHash
                    && previousRoomCount == newRoomCount
                    && previousFirstRoom != null
                    && newFirstRoom != null
                    && previousFirstRoom.getId() == newFirstRoom.getId()
                    && previousFirstRoom.getPostAt() == newFirstRoom.getPostAt()) {
                if (Log.isEnabled()) {
                    Log.warn("MainTabChatFragment", "setChatList: skip");
                }
                return;
            }

            // Updated only on a real refresh, so a skipped call never moves the stored value.
            lastRoomListHash = roomListHash;

            if (adapter != null) {
                // copyOf resizes the check array to the new count: kept indices keep their state,
                // added ones are false and extra ones are dropped. Checks follow positions, not
                // rooms, so after a reorder a check stays on its old index.
                adapter.checkedStates = Arrays.copyOf(adapter.checkedStates, rooms.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.main_tab_chat_fragment, container, false);

        if (Log.isEnabled()) {
            Log.warn("MainTabChatFragment", "onCreateView");
        }

        // ListViewの読み込み
        synchronized (rooms) {
            roomListView = view.findViewById(R.id.castListView);
            // The adapter wraps rooms itself, so later changes to rooms reach it without a new
            // adapter.
            adapter = new RoomListAdapter(getActivity(), 0, rooms);
            roomListView.setAdapter(adapter);

            roomListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override

                public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                    // 項目タップ時にチェック状態を反転する
                    final boolean checked = !adapter.isChecked(position);
                    // The state is stored only for a position inside checkedStates, but the row's
                    // checkbox below is set in either case.
                    if (position >= 0) {
                        boolean[] checkedStates = adapter.checkedStates;
                        if (position < checkedStates.length) {
                            checkedStates[position] = checked;
                        }
                    }
                    // The row's own checkbox is set directly so the change shows without
                    // refreshing the whole list.
                    View checkBox = view.findViewById(R.id.checkBox);
                    ((CheckBox) checkBox).setChecked(checked);
                }
            });
        }

        SearchView roomSearchView = view.findViewById(R.id.roomSearchView);
        AppUtils.setupSearchView(roomSearchView, R.color.text_black, false, queryListener, null);

        return view;
    }

    /**
     * onQueryTextChange uses adapter, which exists only after onCreateView; the listener is
     * attached there after the adapter is built.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            adapter.getFilter().filter(newText);
            return true;
        }
    };
}
