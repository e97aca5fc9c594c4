/*
 * Shows one stamp pack as a grid on a pager page, reading the pack from the "stamp_data" argument,
 * or shows a shop banner when that argument marks shop data. Tapping a cell opens an enlarged
 * preview on an overlay layer placed over the cell, and tapping the preview sends the stamp. When
 * roomLogic is set, the stamp is posted to that one room; otherwise sendMessageLogic sends it
 * across its selected rooms. The overlay is cleared on overlay touches, shop taps, detach and page
 * visibility changes.
 */
package app.room.handlers;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.analytics.EventLogger;
import app.callback.RoomListener;
import app.callback.SendMessageListener;
import app.db.SqliteWrapper;
import app.welvorix.callback.WelvorixLogic;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.ScrollPositionGridView;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SendMessageLogic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RoomStampFragment extends Fragment {
	/**
	 * Assigned by the creator. When non-null, preview taps post to this room and sendMessageLogic
	 * is not consulted.
	 */
	public RoomLogic roomLogic = null;
	public SendMessageLogic sendMessageLogic = null;
	
	
	public ScrollPositionGridView stampGrid;
	public StampAdapter adapter;
	public LinearLayout shopLayout;
	public FrameLayout coverLayout;
	
	/**
	 * Pack id and stamp count, both read in applyStampData. They stay 0 on a shop page, so the
	 * range check in the preview tap never passes there.
	 */
	public long stampId = 0;
	public long stampSize = 0;
	/**
	 * Page index assigned by StampPagerAdapter.getItem.
	 */
	public int pagePosition = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (Log.isEnabled()) Log.warn("RoomStampFragment", "onCreateView");
		
		View root = inflater.inflate(R.layout.room_stamp_fragment, container, false);
		stampGrid = (ScrollPositionGridView)root.findViewById(R.id.stampPackGridView);
    	// Builds a preview image and places it on coverLayout. coverLayout is looked up later in
    	// this method, which works because this listener only runs after onCreateView has
    	// returned.
    	stampGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				Stamp stamp = (Stamp)stampGrid.getItemAtPosition(position);
				if (Log.isEnabled()) Log.warn("RoomStampFragment", AppUtils.newBuilderWith("selected stamp: ").append(stamp.toString()).toString());
				final ImageView img = new ImageView(getActivity());
				// The preview bitmap is loaded for this stamp's id and index, scaled to 84 by 84.
				img.setImageBitmap(CommonVariable.getInstance().loadScaledSystemBitmap(getActivity(), stamp.getId(), stamp.getIndex(), 84.0F, 84.0F));
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				double PEEK_PICTURE_SCALE = 1.4;
				// Ratio of the cell's real width to an even per-column share of the screen width,
				// enlarged by 1.4. For example, a 200 px cell with 180 px columns gives 200 / 180
				// * 1.4 ≈ 1.56.
				float scale = (float)view.getWidth() / getColumnWidth();
				scale = scale * (float)PEEK_PICTURE_SCALE;
				int numCol = stampGrid.getNumColumns();
				
				// Row and column of the tapped cell. With 4 columns, position 9 is row 2, column
				// 1.
				int row = (int)(double)(position / numCol);
				int col = position % numCol;
				DisplayMetrics metrics1 = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics1);
				// The left edge is the column's share of the screen width, pulled left in
				// proportion to the column. For example, width 1080, 4 columns, col 2 and scale
				// 1.5 give 540 - (int)(270 * 0.5 * 2 / 4) = 540 - 67 = 473.
				int X = ((metrics1.widthPixels * col)/numCol) - (int)(getColumnWidth() * (scale - 1.0) * col / numCol);
				int Y = 0;
				
				// total height of the rows above the selected one
				int heightSum = 0;
				// Sums the measured heights of the first cell of every row above the tapped one.
				// Each of these cells is built anew from the adapter and measured unconstrained,
				// rather than read from the grid.
				for(int Loop = 0; Loop <= position; Loop++){
					if(Loop%numCol == 0 && !(Loop/numCol == position/numCol)){
						if (Log.isEnabled()) Log.warn("RoomStampFragment", "getScrollY1:"+heightSum);
						View adapterView;
						adapterView = adapter.getView(Loop,null,stampGrid);
						if (adapterView instanceof ViewGroup)
						{
							adapterView.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						}
						adapterView.measure(0,0);
						heightSum += adapterView.getMeasuredHeight();
					}
				}

				DisplayMetrics metrics2 = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics2);
				// The top edge is the row height sum plus 2 dp of spacing per row, pulled up by
				// the extra preview size spread as an average row height. It then subtracts the
				// grid's scroll offset, converted to pixels by the ratio height / extent.
				Y = (int)((metrics2.density*2) * row + (float)heightSum
						- (scale - 1.0) * ((float)heightSum / (row + 1))
						- (int)((float)stampGrid.getHeight()/stampGrid.computeVerticalScrollExtent() * stampGrid.computeVerticalScrollOffset()));
				
				// The preview is 1.4 times the tapped cell in each dimension, independent of the
				// scale computed above.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(view.getWidth()*(float)PEEK_PICTURE_SCALE), (int)(view.getHeight()*(float)PEEK_PICTURE_SCALE));
				params.leftMargin = X;
				params.topMargin = Y;
				if (Log.isEnabled()) Log.warn("RoomStampFragment", "getScrollY:"+Y);
				
				// Keeps the preview inside the grid's height, then clamps the top to zero. The
				// zero clamp runs last, so a preview taller than the grid is pinned to the top.
				if (stampGrid.getHeight() < params.topMargin + params.height)
					params.topMargin = stampGrid.getHeight() - params.height;
				if (params.topMargin < 0)
					params.topMargin = 0;
				
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Same clamping horizontally, against the screen width.
				if (metrics.widthPixels < params.leftMargin + params.width)
					params.leftMargin = metrics.widthPixels - params.width;
				if (params.leftMargin < 0)
					params.leftMargin = 0;
				
				img.setLayoutParams(params);
				coverLayout.addView(img);
				coverLayout.setVisibility(View.VISIBLE);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only positions inside the pack send. The sent index is the 0-based grid
						// position, whereas each Stamp item in the adapter holds position + 1.
						if(position < stampSize) {
							if (roomLogic != null)
							{
								// Room mode: unless registration is still needed, posts the stamp
								// to this room with its network room id and the room's stored
								// delete timer and delete type, then records the use with
								// updateStampUseLog.
								roomLogic.checkGuideState();
								if (!roomLogic.handleNeedsRegistration()) {
									WelvorixLogic.getInstance().postStamp(roomLogic.getRoomId(), stampId, position,
											roomLogic.getNetworkRoomId(),
											-1L,
											SqliteWrapper.getInstance().getDeleteTimer(getContext(), roomLogic.getRoomId()),
											SqliteWrapper.getInstance().getDeleteType(getContext(), roomLogic.getRoomId()));
									SqliteWrapper.getInstance().updateStampUseLog(getContext(), stampId, position);
								}
							}
							else
							{
								// Multi-room mode: with no room selected, the listener shows
								// NOT_SELECT_ROOM. Otherwise it reports the send and starts
								// sendNext with this pack id and position. All of this is skipped
								// when the listener is null.
								sendMessageLogic.isSendable();
								if (sendMessageLogic.listener != null) {
									if (sendMessageLogic.selectedRooms.isEmpty()) {
										sendMessageLogic.listener.showMessageError(SendMessageLogic.ERROR_TYPE.NOT_SELECT_ROOM);
									} else {
										sendMessageLogic.listener.onMessageSent();
										// Starts a fresh send loop over selectedRooms. sendNext
										// walks the rooms from index 0.
										sendMessageLogic.currentIndex = 0;
										sendMessageLogic.stampId = stampId;
										sendMessageLogic.stampIndex = position;
										sendMessageLogic.sendNext();
									}
								}
								
								// In multi-room mode, the event and the use log are written for
								// every in-range tap, whichever branch above ran.
								EventLogger.logEvent(FACustomEvent.SEND_MESSAGE_STAMP);
								SqliteWrapper.getInstance().updateStampUseLog(getContext(), stampId, position);
							}
						}
						// The preview is removed after any tap on it, whether a stamp was sent or
						// not.
						coverLayout.removeAllViews();
						coverLayout.setVisibility(View.GONE);
					}
				});
			}
		});
    	
    	// setup adapter
    	ArrayList<Stamp> objects = new ArrayList<Stamp>();
    	// The adapter starts empty; applyStampData fills it at the end of this method.
    	adapter = new StampAdapter(this, 0, objects);
		stampGrid.setAdapter(adapter);
    	
    	// Pull-to-refresh gesture. A touch scroll that begins while the grid is already at the
    	// top, followed by idle, refreshes the room window or retries sending. Any scroll state
    	// reported away from the top clears the flag.
    	stampGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
    		public boolean touchScrolling = false;
    		
    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    			if (Log.isEnabled()) Log.log("RoomStampFragment", "onScrollStateChanged");
    		}    		
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    			if (Log.isEnabled()) Log.log("RoomStampFragment", "onScrollStateChanged: scrollState:"+scrollState);
    			if (!stampGrid.canScrollVertically(-1)) {
    				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
    					touchScrolling = true;
    				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && touchScrolling) {
    					if (roomLogic != null) roomLogic.refreshWindow();
    					if (sendMessageLogic != null) sendMessageLogic.retrySending();
    					touchScrolling = false;
    				}
    			} else {
    				touchScrolling = false;
    			}
    		}
    	});
		
		coverLayout = (FrameLayout)root.findViewById(R.id.stampPackCover);
		// A touch-down on the visible overlay dismisses the preview. Returning true consumes every
		// touch, so the grid beneath receives none while the overlay shows.
		coverLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					FrameLayout layout = (FrameLayout)view;
					layout.removeAllViews();
					view.setVisibility(View.GONE);
				}
				return true;
			}
		});
		
		shopLayout = (LinearLayout)root.findViewById(R.id.stampShopLayout);
		ImageView img = (ImageView)root.findViewById(R.id.stampShopImage);
		Picasso.get().load(R.drawable.tab_eyecatch).into(img, null);
		// Room mode refreshes the window and opens the stamp shop. Multi-room mode retries sending
		// and cancels the message through the listener. Either way, any open preview is cleared.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// move to stamp shop
				if (roomLogic != null)
				{
					roomLogic.refreshWindow();
					RoomListener roomWindow = roomLogic.roomWindow;
					if (roomWindow != null)
						roomWindow.openStampShop();
				}
				else
				{
					sendMessageLogic.retrySending();
					SendMessageListener listener = sendMessageLogic.listener;
					if (listener != null)
						listener.onMessageCancel();
				}
				coverLayout.removeAllViews();
				coverLayout.setVisibility(View.GONE);
			}
		});
		
		View shopView = root.findViewById(R.id.stampShopText);
		// Same handling as the shop image above, for taps on the shop text.
		shopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// move to stamp shop
				if (roomLogic != null)
				{
					roomLogic.refreshWindow();
					RoomListener roomWindow = roomLogic.roomWindow;
					if (roomWindow != null)
						roomWindow.openStampShop();
				}
				else
				{
					sendMessageLogic.retrySending();
					SendMessageListener listener = sendMessageLogic.listener;
					if (listener != null)
						listener.onMessageCancel();
				}
				coverLayout.removeAllViews();
				coverLayout.setVisibility(View.GONE);
			}
		});
		
    	// Runs after all views are found, because it toggles shopLayout and fills adapter.
    	applyStampData();
		
		return root;
	}
	
    /**
     * A shop marker shows the shop banner. Otherwise it adds one Stamp per item, numbered from 1,
     * and hides the banner; a pack of size 3 yields indexes 1, 2 and 3. Missing arguments or a
     * failed cast end in the catch, which prints only when logging is on and leaves the grid
     * empty.
     */
    private void applyStampData()
    {
    	if (Log.isEnabled()) Log.warn("RoomStampFragment", "applyStampData");
    	try {
			// read argument
			AndroidStampData stampData = (AndroidStampData)getArguments().getSerializable("stamp_data");
			if (stampData == null)
				return;
			
			if (stampData.isToShopData())
			{
				shopLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				StampData stamp = stampData.getStampData();
				stampId = stamp.getId();
				stampSize = stamp.getSize();
				for (int i = 0; i < stampSize; i++)
				{
					adapter.add(new Stamp(stampId, i + 1));
				}
				shopLayout.setVisibility(View.GONE);
			}
    	} catch (Exception e) {
    		if (Log.isEnabled()) e.printStackTrace();
    	}
    }
    
    /**
     * Even per-column share of the screen width in pixels, using integer division: 1080 px over 4
     * columns gives 270. The tap handler compares the real cell width against this value to get
     * the preview scale.
     */
    public final int getColumnWidth()
    {
    	int numCol = stampGrid.getNumColumns();
    	DisplayMetrics metrics = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	return metrics.widthPixels / numCol;
    }
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isEnabled()) Log.warn("RoomStampFragment","onCreate");
    }
    
    
	/**
	 * Drops the grid, adapter and overlay references after clearing them. setMenuVisibility checks
	 * coverLayout for null, so it does nothing after detach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (Log.isEnabled()) Log.warn("RoomStampFragment", AppUtils.newBuilderWith("onDetach:").append(stampId).toString());
		
		// clean adapter
		if (stampGrid != null) {
			stampGrid.setAdapter(null);
			stampGrid = null;
		}
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		
		if (coverLayout != null) {
			coverLayout.removeAllViews();
			coverLayout.setVisibility(View.GONE);
			coverLayout = null;
		}

	}
    
    
    /**
     * FragmentStatePagerAdapter calls this as pages become primary or not, so any open preview is
     * closed when the visible page changes.
     */
    @Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (coverLayout != null) {
			coverLayout.removeAllViews();
			coverLayout.setVisibility(View.GONE);
		}
	}

}
