package app.ui.recycler.touch;

import androidx.recyclerview.widget.RecyclerView;

import b.i.m.u;

/**
 * Callbacks fired when a row's touch state starts and ends; each event has a plain form and a form
 * that also carries extra info.
 */
public interface ItemTouchStateListener {
	void onItemSelected( RecyclerView.a0 viewHolder);
	void onItemCleared( RecyclerView.a0 viewHolder);
	void onItemSelected( RecyclerView.a0 viewHolder, u info);
	void onItemCleared( RecyclerView.a0 viewHolder, u info);
}
