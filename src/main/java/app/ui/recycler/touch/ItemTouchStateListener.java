/*
 * Callbacks for a RecyclerView item entering and leaving a touch-selected state, each with a
 * variant that also receives a view property animator.
 */
package app.ui.recycler.touch;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewPropertyAnimatorCompat;

public interface ItemTouchStateListener {
	void onItemSelected( RecyclerView.ViewHolder viewHolder);
	void onItemCleared( RecyclerView.ViewHolder viewHolder);
	void onItemSelected( RecyclerView.ViewHolder viewHolder, ViewPropertyAnimatorCompat info);
	void onItemCleared( RecyclerView.ViewHolder viewHolder, ViewPropertyAnimatorCompat info);
}
