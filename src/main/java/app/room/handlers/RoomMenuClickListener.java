/*
 * Builds and shows the room popup menu, anchored to the close button. Each item inflated from
 * menu_room is matched to a MenuEnum and hidden if it is excluded, not allowed for the user's
 * role, not allowed in a private room, or a post-notify entry while "GcmAll" is off. Remaining
 * items get a title and a tinted icon that match their current on/off state, and a
 * RoomMenuPopupCallback is set as the listener before showing.
 */
package app.room.handlers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.core.content.ContextCompat;

import app.db.SqliteWrapper;
import app.room.menu.RoomPopupMenu;
import app.util.AppUtils;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class RoomMenuClickListener implements View.OnClickListener {
	
	public final RoomActivity activity;
	
	public RoomMenuClickListener(final RoomActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View v) {
        ImageButton closeBtn = activity.closeButton;
        // With no close button there is no anchor, so no menu is built.
        if (closeBtn != null) {
            RoomPopupMenu menu = new RoomPopupMenu(activity, closeBtn, Gravity.END | Gravity.BOTTOM);
            new SupportMenuInflater(menu.context).inflate(R.menu.menu_room, menu.menu);

            boolean canBeHost = activity.roomLogic.isHost();
            boolean canBePrivate = activity.roomLogic.isPrivateRoom();

            for (int i = 0; i < menu.menu.size(); i++) {
                MenuItem item = menu.menu.getItem(i);
                if (item == null) continue;
                RoomActivity.MenuEnum menuEnum = RoomActivity.MenuEnum.findById(item.getItemId());
                // The checks below rely on declaration position, so reordering MenuEnum constants
                // changes which items get hidden and which states are read.
                int ordinal = menuEnum.ordinal();

                // these entries are never offered in this popup
                if (ordinal == 1 || ordinal == 2 || ordinal == 10 || ordinal == 13) {
                    item.setVisible(false);
                    continue;
                }

                RoomLogic.ROOM_MENU menuType = menuEnum.roomMenu;
                // Role picks the filter: a host is checked only against isHostEnabled and a guest
                // only against isGuestEnabled.
                if (canBeHost) {
                    if (!menuType.isHostEnabled()) {
                        item.setVisible(false);
                        continue;
                    }
                } else {
                    if (!menuType.isGuestEnabled()) {
                        item.setVisible(false);
                        continue;
                    }
                }
                
                // In a private room an entry must pass both its role check and isPrivateEnabled.
                if (canBePrivate) {
                	if (!menuType.isPrivateEnabled()) {
                		item.setVisible(false);
                		continue;
                	}
                }
                
                if (menuType == RoomLogic.ROOM_MENU.POST_NOTIFY && !SqliteWrapper.getInstance().isSystemSettingEnabled(activity.getApplicationContext(), "GcmAll")) {
                    item.setVisible(false);
                    continue;
                }
                
                boolean enabled;

                // current on/off state of the toggle entries
                switch (ordinal) {
                    case 5:
                    	enabled = SqliteWrapper.getInstance().isRoomFavorite(activity.getApplicationContext(), activity.roomLogic.getRoomId());
                    	break;
                    case 6:
                        enabled = SqliteWrapper.getInstance().isRoomNotifyEnabled(activity.getApplicationContext(), activity.roomLogic.getRoomId());
                        break;
					case 7:
						enabled = activity.isRoomMasked(activity.roomLogic.getRoomId());
						break;
					case 8:
                        enabled = activity.getDeleteTimer(activity.roomLogic.getRoomId()) != 0L;
						break;
					default:
						enabled = false;
						break;
                }

                int titleInt;
                // An off entry shows its turn-on string and an on entry its turn-off string, so
                // the title offers the opposite state; a zero id keeps the inflated title.
                if (!enabled) {
                	titleInt = menuEnum.getTurnOnString();
                } else {
                	titleInt = menuEnum.getTurnOffString();
                }
                if (titleInt != 0) {
                	item.setTitle(titleInt);
                }

                int iconInt;
                if (enabled) {
                	iconInt = menuEnum.getOnDrawable();
                } else {
                	iconInt = menuEnum.getOffDrawable();
                }
                if (iconInt != 0) {
					Drawable dr2 = activity.getDrawable(iconInt);
					// On icons take the theme's colorPrimary and off icons light_gray, both with
					// SRC_ATOP so the tint follows the drawable's own shape.
					if (enabled) {
						dr2.setColorFilter(AppUtils.resolveThemeColor(activity.getTheme(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
					} else {
						dr2.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
					}
					item.setIcon(dr2);
				}
                item.setVisible(true);
            }
            
            menu.listener = new RoomMenuPopupCallback(activity);
            // The popup is offset by the button's width and by minus its height; if it cannot be
            // shown, an IllegalStateException is thrown.
            if (!menu.menuPopup.tryShow(closeBtn.getWidth(), -closeBtn.getHeight())) {
                throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
            }
        }
	}
}
