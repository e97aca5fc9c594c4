/*
 * Supplies a view pager with one RoomStampFragment per entry in stamps, giving each page the same
 * room and send logic, and sets the matching TabLayout icons by the same index. sortByLastUsed
 * reorders the entries by most recent use from the local database, and findLastFocusedPosition
 * picks a starting page from a stored setting. Tab icons come from locally stored bitmaps. When
 * none exists, ImageManager fetches the image, and StampImageCallback stores it and updates the
 * tab on the main thread.
 */
package app.room.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;

import app.db.SqliteWrapper;
import app.welvorix.callback.ImageManager;
import app.model.BinaryListener;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SendMessageLogic;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class StampPagerAdapter extends FragmentStatePagerAdapter {
	public RoomLogic roomLogic = null;
	public SendMessageLogic sendMessageLogic = null;
	public TabLayout tabLayout = null;
	/**
	 * Page source: entry i is page i and tab i, and getCount returns its size.
	 */
	public ArrayList<AndroidStampData> stamps = new ArrayList<>();
	
	public StampPagerAdapter(FragmentManager fm, RoomLogic logic1, SendMessageLogic logic2, TabLayout tabLayout) {
		super(fm);
		roomLogic = logic1;
		sendMessageLogic = logic2;
		this.tabLayout = tabLayout;
	}

	@Override
	public Fragment getItem(int i) {
		if (stamps.size() > i)
		{
			RoomStampFragment fragment = new RoomStampFragment();
			fragment.pagePosition = i;
			
			// create data to pass
			Bundle args = new Bundle();
			args.putSerializable("stamp_data", stamps.get(i));
			fragment.setArguments(args);
			
			fragment.roomLogic = roomLogic;
			fragment.sendMessageLogic = sendMessageLogic;
			return fragment;
		}
		
		return new RoomStampFragment();
	}
	
	public AndroidStampData getStampAt(int position)
	{
		if (position < stamps.size())
			return stamps.get(position);
		return null;
	}

	/**
	 * Reads the latest last_used_at per stamp_id for the current user and stores it on each
	 * entry's StampData, with -1 for stamps absent from the log. It then sorts newest use first
	 * and notifies the pager.
	 */
	public void sortByLastUsed(Context context)
	{
		SqliteWrapper wrapper = SqliteWrapper.getInstance();
		LongSparseArray<Long> lastUsedMap = new LongSparseArray<>();
		SQLiteDatabase database = wrapper.openReadableDatabase(context);
		if (database != null) {
			// The query is assembled by appending the user id as a long between the two literal
			// parts.
			Cursor cursor = database.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderWith("SELECT stamp_id, MAX(last_used_at) FROM stamp_use_log WHERE (as_whom = "),
					MainUserData.getInstance().userId, ") GROUP BY stamp_id;"), null);
			if (cursor != null) {
				for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
					lastUsedMap.put(cursor.getLong(0), cursor.getLong(1));
				}
				cursor.close();
				for (AndroidStampData data : stamps) {
					StampData stampData = data.getStampData();
					if (stampData == null)
						continue;
					// Entries missing from the query result get -1, which sorts after every
					// recorded use time that is not negative.
					long lastUsedAt = lastUsedMap.get(stampData.getId(), -1L);
					if (Log.isEnabled()) Log.warn("SQLiteWrapper", AppUtils.newBuilderWith("setLastUsedAtToStampList stampId:").append(stampData.getId())
							.append(" lastUsedAt:").append(new Date(lastUsedAt)).toString());
					stampData.setLastUsedAt(lastUsedAt);
				}
			}
		}
		
		// The sort also runs when the database or cursor is null, using whatever lastUsedAt values
		// the entries already hold. It orders by descending lastUsedAt and moves entries without
		// StampData toward the end: values 500, -1 and 900 sort as 900, 500, -1. Collections.sort
		// is stable, so equal times keep their previous order.
		Collections.sort(stamps, new Comparator() {
		        @Override
		        public int compare(Object o1, Object o2) {
		        	AndroidStampData s1 = (AndroidStampData)o1;
		        	AndroidStampData s2 = (AndroidStampData)o2;
		        	if (s1.getStampData() == null)
		        		return 1;
		        	if (s2.getStampData() == null)
		        		return -1;
		        	
		            long l1 = s1.getStampData().getLastUsedAt();
		            long l2 = s2.getStampData().getLastUsedAt();
		            if(l1 == l2)
		                return 0;
		            else if (l1 < l2) {
		                return 1;
		            } else {
		                return -1;
		            }
		        }
		});
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return stamps.size();
	}
	
	/**
	 * Returns the index of the entry whose id matches the stored "LastFocusedStampId". A stored -1
	 * selects the last page, and an id that is not found falls back to 0. With an empty list and
	 * -1 stored, the result is -1.
	 */
	public int findLastFocusedPosition(Context context)
	{
		long id = SqliteWrapper.getInstance().getSystemSettingValue(context, "LastFocusedStampId");
		int position = 0;
		if (id == -1)
		{
			position = stamps.size() - 1;
		}
		else
		{
			for (int i = 0; i < stamps.size(); i++)
			{
				AndroidStampData asData = stamps.get(i);
				if (asData != null)
				{
					StampData data = asData.getStampData();
					if (data != null && data.getId() == id)
					{
						position = i;
						break;
					}
				}
			}
		}
		
		return position;
	}
	
	/**
	 * Sets each tab's icon from the entry at the same index, so it expects an entry for every tab,
	 * since getStampAt returns null past the end. Shop entries get their tab drawable rescaled to
	 * 36 dp high. Stamp entries get their locally stored 48 by 36 bitmap, or an asynchronous fetch
	 * when none is stored.
	 */
	public void applyTabIcons(final Context context, final LayoutInflater inflater)
	{
		for (int i = 0; i < tabLayout.getTabCount(); i++)
		{
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null)
			{
				final AndroidStampData stampData = getStampAt(i);
				if (stampData.isToShopData()) {
					Drawable drawable = context.getDrawable(stampData.getTabResourceId());
					if (drawable != null)
					{
						Resources resources = context.getResources();
						DisplayMetrics metrics = resources.getDisplayMetrics();
						// For example, density 3 gives a height of 108 px and a width of (int)(108
						// * 1.2973) = 140 px.
						final float tabHeight = metrics.density * 36.0F;
						
						// width keeps the fixed aspect ratio of the shop tab icon
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(
								((BitmapDrawable) drawable).getBitmap(), (int)(tabHeight * 1.2972972972972974), (int)tabHeight, false);
						View tabView = tab.getCustomView();
						// An existing custom view is reused, so repeated calls update the same tab
						// view instead of inflating a new one.
						if (tabView == null) {
							tabView = inflater.inflate(R.layout.stamp_tab, null);
						}
						View icon = tabView.findViewById(R.id.icon);
						@SuppressWarnings("deprecation")
						BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), scaledBitmap);
						icon.setBackground(bitmapDrawable);
						
						tab.setCustomView(tabView);
					}
				} else {
					StampData stamp = stampData.getStampData();
					if (stamp != null) {
						long stampId = stamp.getId();
						// Index 0 is the slot StampImageCallback saves fetched tab images into, so
						// a later call finds the stored image here.
						Bitmap bitmap = CommonVariable.getInstance().loadScaledSystemBitmap(context, stampId, 0, 48.0F, 36.0F);
						if (bitmap == null) {
							ImageManager.getInstance().loadStampTabImage(stampId, new StampImageCallback(this, context, stamp, tab, inflater));
						} else {
							View tabView = tab.getCustomView();
							if (tabView == null) {
								tabView = inflater.inflate(R.layout.stamp_tab, null);
							}
							@SuppressWarnings("deprecation")
							BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
							View icon = tabView.findViewById(R.id.icon);
							icon.setBackground(drawable);

							tab.setCustomView(tabView);
						}
					}
				}
			}
		}
	}

	/**
	 * Receives fetched tab image bytes, saves them under the stamp id at index 0, then reloads
	 * them scaled to 48 by 36. The icon update is posted to the main thread. Null bytes, or an
	 * image that fails to load back, leave the tab unchanged.
	 */
	public static class StampImageCallback implements BinaryListener {
        public final Context context;
        public final StampData stamp;
        public final TabLayout.Tab tab;
        public final LayoutInflater inflater;

        public StampImageCallback(StampPagerAdapter adapter, final Context context, StampData stamp, final TabLayout.Tab tab, LayoutInflater inflater) {
            this.context = context;
            this.stamp = stamp;
            this.tab = tab;
            this.inflater = inflater;
        }

        @Override
        public void onBytes(byte[] bytes) {
            if (bytes != null) {
                // save data
                CommonVariable.getInstance().saveSystemData(this.context, this.stamp.getId(), 0, bytes);

                Bitmap bitmap = CommonVariable.getInstance().loadScaledSystemBitmap(context, stamp.getId(), 0, 48.0F, 36.0F);
                if (bitmap != null) {
                    @SuppressWarnings("deprecation")
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    View tabView = tab.getCustomView();
                    if (tabView == null) {
                        tabView = inflater.inflate(R.layout.stamp_tab, null);
                    }
                    // The view update is posted to run on the UI thread through the main looper.
                    new Handler(Looper.getMainLooper()).post(new TabIconUpdater(this, tabView, drawable));
                }
            }
        }

        /**
         * Runs on the main thread. It sets the icon background and then attaches the view to the
         * tab, which the tab needs when onBytes inflated a new view.
         */
        public static class TabIconUpdater implements Runnable {
            public final StampImageCallback callback;
            public final View tabView;
            public final BitmapDrawable drawable;

            public TabIconUpdater(StampImageCallback callback, View tabView, BitmapDrawable drawable) {
                this.callback = callback;
                this.tabView = tabView;
                this.drawable = drawable;
            }

            @Override
            public void run() {
                View icon = tabView.findViewById(R.id.icon);
                icon.setBackground(drawable);

                TabLayout.Tab tab = callback.tab;
                tab.setCustomView(tabView);
            }
        }
    }
}
