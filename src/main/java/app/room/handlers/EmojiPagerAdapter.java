/*
 * Supplies one RoomEmojiFragment page for each String[] in emojiData. Each page gets its strings
 * as the "emojiData" argument along with the shared selection listener. The page count follows
 * emojiData, so the list must be filled before the pager asks for pages.
 */
package app.room.handlers;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class EmojiPagerAdapter extends FragmentStatePagerAdapter {

	public EmojiSelectionListener listener = null;

	public ArrayList<String[]> emojiData = new ArrayList<>();

	public EmojiPagerAdapter(final FragmentManager fm, EmojiSelectionListener listener) {
		super(fm);
        this.listener = listener;
	}

	@Override
	public Fragment getItem(final int num) {
		Fragment fragment;
		// A position beyond emojiData gets a bare fragment with no arguments or listener, rather
		// than throwing.
		if (emojiData.size() > num) {
			fragment = new RoomEmojiFragment();
			Bundle args = new Bundle();
			String[] strArray = emojiData.get(num);
			args.putStringArray("emojiData", strArray);
			fragment.setArguments(args);
			((RoomEmojiFragment) fragment).listener = listener;
		} else {
			fragment = new RoomEmojiFragment();
		}
		return fragment;
	}

	@Override
    public int getCount() {
        return emojiData.size();
    }


}
