/*
 * Narrows the room list adapter's grouped rooms to those matching a search string, then hands the
 * result back to the adapter. performFiltering lowercases the query and matches private rooms by
 * the opponent's friend name and other rooms by name or gist, falling back to a chat-log search.
 * It regroups the hits into invited, favorite and joined lists with matching title ids.
 * publishResults switches the adapter between its full groups and that filtered pair, then
 * notifies the adapter and its listener.
 */
package app.room.list;

import android.widget.Filter;

import app.chat.model.RoomItem;
import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;
import java.util.List;

/**
 * 部屋フィルター
 */
public class RoomFilter extends Filter {

	private final RoomListAdapter adapter;

	public RoomFilter(RoomListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public FilterResults performFiltering(CharSequence constraint) {
		// Lowercased once so every contains check below compares lowercase with lowercase; the
		// chat-log lookup also receives this lowercased text.
		constraint = constraint.toString().toLowerCase();
		FilterResults results = new FilterResults();
		final SqliteWrapper sql = SqliteWrapper.getInstance();
		if (constraint.toString().length() > 0) {
		    final List<RoomItem> invitedRooms = new ArrayList<>();
		    final List<RoomItem> favoriteRooms = new ArrayList<>();
		    final List<RoomItem> joinedRooms = new ArrayList<>();

			// Groups and rooms are walked in order, so matching rooms keep their relative order
			// inside their new section.
			for (List<RoomItem> roomList : adapter.groups) {
			    for (RoomItem roomItem : roomList) {
					RoomData room = roomItem.roomData;
					boolean isFiltered = false;

					// 1対1ならユーザー名を取得して使う
					if (room.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
						long userId = room.getOpponentUserId();
						String userName = sql.getFriendName(adapter.context, userId, true);

						if (!userName.isEmpty() && userName.toLowerCase().contains(constraint)) {
							isFiltered = true;
						}
					} else {
						if (room.getName().toLowerCase().contains(constraint) ||
								(!room.getGist().isEmpty() &&
										room.getGist().toLowerCase().contains(constraint))) {
							isFiltered = true;
						}
					}

					// 検索ワードで検索したらチャットログにその単語が含まれていれば表示
					if (!isFiltered && sql.hasChatLogContaining(adapter.context, room.getId(), constraint.toString())) {
						isFiltered = true;
					}

					if (isFiltered) {
					    // A matching room that is in none of the three sections is dropped.
					    sortIntoSection(roomItem, invitedRooms, favoriteRooms, joinedRooms);
                    }
				}
			}

            final List<List<RoomItem>> groups = new ArrayList<>();
            // The titles are handed to the adapter with the groups in publishResults, on the UI
            // thread that reads them.
			final List<Integer> titleIds = new ArrayList<>();
            // Empty sections are left out while titleIds and groups stay index-aligned; hits only
            // in favorite and joined give two groups titled favorite, then joined.
            if (!invitedRooms.isEmpty()) {
                titleIds.add(R.string.room_fragment_segment_invited);
                groups.add(invitedRooms);
            }
            if (!favoriteRooms.isEmpty()) {
                titleIds.add(R.string.room_fragment_segment_favorite);
                groups.add(favoriteRooms);
            }
            if (!joinedRooms.isEmpty()) {
                titleIds.add(R.string.room_fragment_segment_joined);
                groups.add(joinedRooms);
            }

            // Packed by position, groups at index 0 and titles at 1, as publishResults unpacks
            // them.
            results.values = new Object[] { groups, titleIds };
            results.count = groups.size();
		} else {
			// An empty query returns the adapter's own list, which publishResults recognises by
			// reference.
			results.values = adapter.groups;
			results.count = adapter.groups.size();
		}

		return results;
	}

    public final void sortIntoSection(RoomItem item, List<RoomItem> invited, List<RoomItem> favorite, List<RoomItem> joined) {
        if (item.isSection(RoomData.Section.INVITED)) {
            invited.add(item);
        } else if (item.isSection(RoomData.Section.FAVORITE)) {
            favorite.add(item);
        } else if (item.isSection(RoomData.Section.JOINED)) {
            joined.add(item);
        }
    }

	@Override
	public void publishResults(CharSequence constraint, FilterResults results) {
		// This is a reference comparison, so any other value is cast as the two-element array.
		if (results.values == adapter.groups) {
			adapter.filtering = false;
		} else {
			Object[] values = (Object[]) results.values;
			adapter.filteredGroups = (List<List<RoomItem>>) values[0];
			adapter.filteredGroupTitleIds = (List<Integer>) values[1];
			adapter.filtering = true;
		}
		adapter.notifyDataSetChanged();
		// The listener is told only after the adapter has been notified of the new data.
		adapter.listener.onFilterFinished();
	}
}
