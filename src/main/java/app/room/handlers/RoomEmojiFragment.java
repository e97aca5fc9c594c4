package app.room.handlers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.ui.view.ScrollPositionGridView;

import java.util.ArrayList;

/**
 * 絵文字一覧表示フラグメント。
 */
public class RoomEmojiFragment extends Fragment {

    public FrameLayout coverView;
    public ScrollPositionGridView stampGrid;
    public EmojiGridAdapter emojiAdapter;
    public EmojiSelectionListener listener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isEnabled()) {
            Log.warn("RoomEmojiFragment", "onCreate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
        super.onCreateView(inflater, containers, savedInstanceState);
        if (Log.isEnabled()) {
            Log.warn("RoomEmojiFragment", "onCreateView");
        }
        final View rootView = inflater.inflate(R.layout.room_stamp_fragment, containers, false);
        stampGrid = (ScrollPositionGridView)rootView.findViewById(R.id.stampPackGridView);
        stampGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String emojiCode = (String)stampGrid.getItemAtPosition(position);
                if (Log.isEnabled()) {
                    Log.warn("RoomEmojiFragment", AppUtils.newBuilderWith("selected emoji: ").append(emojiCode.toString()).toString());
                }
                // 選択された絵文字をリスナーに通知
                if (listener != null) {
                    listener.onEmojiSelected(emojiCode);
                }
            }
        });
        ArrayList<String> str_array_list = new ArrayList<String>();
        emojiAdapter = new EmojiGridAdapter(this, 0, str_array_list);
        stampGrid.setAdapter(emojiAdapter);
        stampGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean atBottomPending = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (Log.isEnabled()) {
                    Log.log("RoomEmojiFragment", "onScrollStateChanged: scrollState:" + scrollState);
                }
                // 上方向にスクロールできない（先頭にいる）場合
                if(!stampGrid.canScrollVertically(-1)) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        // By dragging
                        atBottomPending = true;
                    } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Stopped scrolling
                        if (atBottomPending) {
                            if (listener != null) {
                                listener.onReachBottom();
                            }
                            atBottomPending = false;
                        }
                    }
                } else {
                    atBottomPending = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        coverView = (FrameLayout)rootView.findViewById(R.id.stampPackCover);
        coverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ea) {
                if (ea.getAction() == MotionEvent.ACTION_DOWN) {
                    // カバーの中身を消して非表示にする
                    FrameLayout parentView = (FrameLayout)v;
                    parentView.removeAllViews();
                    v.setVisibility(View.GONE);
                }
                return true;
            }
        });
        // ショップのレイアウトは非表示にする
        LinearLayout tabRoot = (LinearLayout)rootView.findViewById(R.id.stampShopLayout);
        tabRoot.setVisibility(View.GONE);
        if (Log.isEnabled()) {
            Log.warn("RoomEmojiFragment", "applyStampData");
        }
        try {
            String[] emojiCodeList = this.getArguments().getStringArray("emojiData");
            if (emojiCodeList != null) {
                // 初期リストの適用
                emojiAdapter.addAll(emojiCodeList);
            }
        } catch (Exception e) {
            if (Log.isEnabled()) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (stampGrid != null) {
            stampGrid.setAdapter(null);
            stampGrid = null;
        }
        if (emojiAdapter != null) {
            emojiAdapter.clear();
            emojiAdapter = null;
        }
        if (coverView != null) {
            coverView.removeAllViews();
            coverView.setVisibility(View.GONE);
            coverView = null;
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (coverView != null) {
            coverView.removeAllViews();
            coverView.setVisibility(View.GONE);
        }
    }
}
