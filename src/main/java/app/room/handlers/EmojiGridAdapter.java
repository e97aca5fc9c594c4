/*
 * Fills grid cells with emoji strings. It inflates room_emoji_gridview when no view is recycled
 * and writes the item into the cell's emojiView text.
 */
package app.room.handlers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veldevo.welvorix.android.R;

import java.util.List;

public class EmojiGridAdapter extends ArrayAdapter<String> {
	
	public LayoutInflater inflater;
	
	public EmojiGridAdapter(final Fragment fragment, final int viewResource, final List<String> list) {
		super(fragment.getContext(), viewResource, list);
		// The inflater comes from the fragment's context, so the fragment must be attached when
		// the adapter is built.
		inflater = (LayoutInflater) fragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
    	String item = getItem(position);
        // A recycled view is reused as it is, and only its text is overwritten below.
        if (view == null) view = inflater.inflate(R.layout.room_emoji_gridview, null);
		// A null item leaves a recycled cell showing its previous text.
		if (item != null) {
			TextView emojiView = view.findViewById(R.id.emojiView);
            Bundle args = new Bundle();
            args.putSerializable("item", item);
            emojiView.setText(item);
        }
        // Cells are set as non-clickable, so the view does not claim clicks itself.
        view.setClickable(false);
        return view;
    }
}
