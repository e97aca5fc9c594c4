/*
 * Click handler that switches a section between shown and gone, sets the indicator icon to match,
 * and logs an analytics event on every click, whichever way the section moved.
 */
package app.friend.invite.dialog;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldevo.welvorix.android.analytics.FACustomEvent;

import app.analytics.EventLogger;

public class ToggleSectionClickListener implements View.OnClickListener {
	public final LinearLayout layout;
	public final ImageView imageView;
	public final Drawable collapseIcon;
	public final Drawable expandIcon;

	public ToggleSectionClickListener(RejectDialogHolder owner, LinearLayout layout, ImageView imageView, Drawable collapseIcon, Drawable expandIcon) {
		this.layout = layout;
		this.imageView = imageView;
		this.collapseIcon = collapseIcon;
		this.expandIcon = expandIcon;
	}

	@Override
	public void onClick(View view) {
		// Only GONE counts as closed and opens the section with the collapse icon. Any other
		// state, including INVISIBLE, collapses the section to GONE and shows the expand icon.
		if (layout.getVisibility() == View.GONE) {
			layout.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(collapseIcon);
		} else {
			layout.setVisibility(View.GONE);
			imageView.setImageDrawable(expandIcon);
		}
		EventLogger.logEvent(FACustomEvent.PROFILE_EX);
	}
}
