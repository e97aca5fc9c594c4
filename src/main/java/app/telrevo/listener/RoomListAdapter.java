/*
 * Binds RoomData rows for a list in which each row has a check box and one position at a time is
 * recorded as selected. getView reuses a recycled row when it carries a RoomViewHolder tag, and
 * otherwise inflates a new row and caches its child views in a holder. It then fills in the name,
 * summary, unread count, tags, last post time, room icon and status icons from the RoomData and
 * from SqliteWrapper lookups. Private rooms take their name and icon from the opponent user, and
 * other rooms take them from the room itself. selectedPosition is shared by every row's check box
 * listener, and each bound row is stored in viewCache under its position.
 */
package app.telrevo.listener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.RoomData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

public class RoomListAdapter extends ArrayAdapter<RoomData> {
    public LayoutInflater inflater;
    /**
     * Position of the selected row, or -1 when none. Every bind reads it to set that row's check
     * box, and the check box listeners write it.
     */
    public int selectedPosition = -1;

    /**
     * Created and tinted once in the constructor, then shared by all rows. The lock icon is tinted
     * black, and the HQ and greeting icons use the theme's colorPrimary.
     */
    public Drawable lockIcon;
    public Drawable hqIcon;
    public Drawable greetIcon;

    /**
     * Maps a position to the last row view returned for it. Binding the same position again
     * overwrites the entry.
     */
    public Map<Integer, View> viewCache = new HashMap<>();

    public RoomListAdapter(Context context, int resource, List<RoomData> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Black is used only for the lock icon. The resolved colorPrimary tints the HQ and
        // greeting icons here, and the cast icon in getView.
        int disableColor = ContextCompat.getColor(getContext().getApplicationContext(), R.color.black);
        int enableColor = AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary);

        lockIcon = getContext().getDrawable(R.drawable.room_lock_outline);
        lockIcon.setColorFilter(disableColor, PorterDuff.Mode.SRC_ATOP);

        hqIcon = getContext().getDrawable(R.drawable.tab_hq);
        hqIcon.setColorFilter(enableColor, PorterDuff.Mode.SRC_ATOP);

        greetIcon = getContext().getDrawable(R.drawable.tab_greeting);
        greetIcon.setColorFilter(enableColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Every field is set again on each call, because a recycled row still holds the texts, images
     * and visibilities of the room it showed last. This is why most branches below set both the
     * shown and the hidden state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        RoomViewHolder viewHolder;
        SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();

        final RoomData userRoomData = getItem(position);

        // A convertView without a tag is not reused. Only rows built in the else branch, which set
        // the tag, are recycled.
        if (convertView != null && convertView.getTag() != null) {
            rowView = convertView;
            viewHolder = (RoomViewHolder)convertView.getTag();

        } else {
            // Inflating with a null parent means the layout params of the XML root are not applied
            // to the row.
            rowView = inflater.inflate(R.layout.room_listview, null);
            viewHolder = new RoomViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
            viewHolder.gistView = (TextView)rowView.findViewById(R.id.roomGist);
            viewHolder.commentView = (TextView)rowView.findViewById(R.id.roomComment);
            viewHolder.postCountView = (TextView)rowView.findViewById(R.id.postCount);

            viewHolder.keywordView = (MarqueeView) rowView.findViewById(R.id.roomKeyword);
            viewHolder.lastPostAtView = (TextView)rowView.findViewById(R.id.lastPostAt);

            //アイコン用
            viewHolder.roomIcon = (ImageView)rowView.findViewById(R.id.roomIcon);
            viewHolder.limitedIcon = (ImageView)rowView.findViewById(R.id.limitedIcon);

            viewHolder.qualityIcon = (ImageView)rowView.findViewById(R.id.qualityIcon);
            viewHolder.castIcon = (ImageView)rowView.findViewById(R.id.castIcon);
            viewHolder.greetIcon = (ImageView)rowView.findViewById(R.id.greetIcon);

            viewHolder.visitorIcon = (ImageView)rowView.findViewById(R.id.visitorIcon);
            viewHolder.totalVisitorView = (TextView)rowView.findViewById(R.id.totalVisitor);

            viewHolder.commentIcon = (ImageView)rowView.findViewById(R.id.commentIcon);
            viewHolder.totalCommentView = (TextView)rowView.findViewById(R.id.totalComment);

            viewHolder.checkBox = (CheckBox)rowView.findViewById(R.id.checkBox);
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            // The reuse check above looks for this tag, so a row without it is inflated again on
            // its next bind.
            rowView.setTag(viewHolder);
        }
        long roomId = userRoomData.getId();
        // A room counts as private when its openness index equals OPENNESS.PRIVATE. For other
        // rooms opponentUserId stays 0, and only the private branches read it.
        boolean isPrivate = userRoomData.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex();
        long opponentUserId = isPrivate ? userRoomData.getOpponentUserId() : 0;
        // A new listener replaces the previous one on each bind. It is attached before setChecked,
        // so that sync call goes through this row's listener, which leaves selectedPosition
        // unchanged. If it were attached after, the old listener, still holding the recycled row's
        // old position, could reset the selection to -1 when the box is unchecked.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Checking a row moves the single selection to it. The listener does not
                    // uncheck the box of the previously selected row.
                    selectedPosition = position;
                } else if (selectedPosition == position) {
                    // 再利用された行のチェック解除では選択を消さない
                    selectedPosition = -1;
                }
            }
        });
        // Example: with selectedPosition 3, only the row bound for position 3 shows as checked.
        // With -1, every row shows as unchecked.
        viewHolder.checkBox.setChecked(selectedPosition == position);

        String keywordLabel;
        String roomNameDisplay;
        String roomGist = userRoomData.getGist();
        String commentDisplay = "";

        // A null or empty room name leaves the title and the comment text empty. Neither the
        // friend lookup nor the post summary runs in that case.
        if(userRoomData.getName() != null && !userRoomData.getName().isEmpty()) {
            if(!isPrivate){
                roomNameDisplay = userRoomData.getName();
                // Public rooms hide the unread count here, but the count check further down can
                // show it again.
                viewHolder.postCountView.setVisibility(View.GONE);
                viewHolder.gistView.setVisibility(View.VISIBLE);

            }else{
                // For a private room the title is the friend name that SqliteWrapper returns for
                // the opponent. The gist is made INVISIBLE, so it keeps its space.
                roomNameDisplay = sqliteWrapper.getFriendName(getContext(), opponentUserId, true);
                viewHolder.gistView.setVisibility(View.INVISIBLE);
            }

            // コメント欄に表示する文字列を取得
            commentDisplay = AppUtils.getRoomPostSummary(getContext(), roomId, 0);
        } else {
            roomNameDisplay = "";
        }

        viewHolder.nameView.setText(roomNameDisplay);
        // Zero size with weight 1 gives the name the leftover space of its LinearLayout parent.
        // The keyword view gets the same params below.
        viewHolder.nameView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        viewHolder.gistView.setText(roomGist);
        viewHolder.commentView.setText(commentDisplay);

        // The unread count comes from countChatLogsBefore with 0 as the last argument. A count of
        // zero or less hides the badge.
        long postCount = sqliteWrapper.countChatLogsBefore(getContext(), roomId, 0);
        if(postCount > 0 ) {
            // Counts above 99 are capped for display: 150 shows "99+", and 42 shows "42".
            String postCountText = postCount > 99 ? "99+" : "" + postCount;
            viewHolder.postCountView.setText(postCountText);
            viewHolder.postCountView.setVisibility(View.VISIBLE);

        } else {
            viewHolder.postCountView.setVisibility(View.GONE);
        }
        // Tags are joined with a single space. The marquee is started again on every bind,
        // including on recycled rows.
        keywordLabel = userRoomData.getTagString(" ");

        viewHolder.keywordView.setText(keywordLabel);
        viewHolder.keywordView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        viewHolder.keywordView.startMarquee();

        // プライベートルームの場合は投稿日時を表示
        if(isPrivate) {
            // Only private rooms show a post time, formatted by AppUtils.formatPostTime from
            // getPostAt. Other rooms use GONE, so the time takes no space.
            String lastPostText = AppUtils.formatPostTime(userRoomData.getPostAt());
            viewHolder.lastPostAtView.setText(lastPostText);
            viewHolder.lastPostAtView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lastPostAtView.setVisibility(View.GONE);
        }

        // ルームアイコンの表示
        File roomIconFile;
        // ローカルに保存されているアイコンの場所を取得
        if(isPrivate) {
            // The icon path is looked up by the opponent id for private rooms and by the room id
            // otherwise. The same id is passed to createColorIcon, so the fallback is keyed to the
            // same owner as the file.
            roomIconFile = new File(CommonVariable.getInstance().getUtilPath(opponentUserId));
        } else {
            roomIconFile = new File(CommonVariable.getInstance().getRootPath(roomId));
        }

        // An existing file is loaded by Picasso, and the callback handles failure. A missing file
        // gets a generated color icon straight away.
        if (roomIconFile.exists()) {
            final ImageView icon = viewHolder.roomIcon;
            // These are copied into final locals so the anonymous callback can use them after
            // getView returns.
            final String label = roomNameDisplay;
            final long imageUserId = isPrivate ? opponentUserId : roomId;

            RequestCreator request = Picasso.get().load(roomIconFile);
            // fit() scales the image to the ImageView's measured size, so the load waits until the
            // view has been laid out.
            request.fit();
            // Same behavior as PicassoImageCallback: success only cancels the request, and failure
            // swaps in the color icon built from imageUserId and label.
            request.into(icon, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get().cancelRequest(icon);
                        }
                        @Override
                        public void onError(Exception e) {
                            Picasso.get().cancelRequest(icon);
                            Bitmap bitmap = CommonVariable.getInstance().createColorIcon(imageUserId, label);
                            icon.setImageBitmap(bitmap);
                        }
                    });

        } else {
            // Cancelling first stops a Picasso load left over from this recycled row's previous
            // binding from later replacing the generated icon.
            Picasso.get()
                    .cancelRequest(viewHolder.roomIcon);
            Bitmap bitmap = CommonVariable.getInstance().createColorIcon((isPrivate ? opponentUserId : roomId), roomNameDisplay);
            viewHolder.roomIcon.setImageBitmap(bitmap);
        }

        // Every status icon is cleared before the branches below, so a recycled row keeps no
        // drawable from the room it showed before. Each branch then sets visibility explicitly.
        viewHolder.limitedIcon.setImageBitmap(null);

        viewHolder.visitorIcon.setImageDrawable(null);
        viewHolder.commentIcon.setImageDrawable(null);
        viewHolder.qualityIcon.setImageDrawable(null);
        viewHolder.castIcon.setImageDrawable(null);
        viewHolder.greetIcon.setImageDrawable(null);

        if (!isPrivate) {
            // 限定アイコンの設定
            if(userRoomData.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex()) {
                // Public rooms hide the lock. Any other non-private openness shows the
                // black-tinted lockIcon.
                viewHolder.limitedIcon.setVisibility(View.GONE);
            } else {
                viewHolder.limitedIcon.setVisibility(View.VISIBLE);
                viewHolder.limitedIcon.setImageDrawable(lockIcon);
            }

            if(userRoomData.isHighQualityMode()) {
                viewHolder.qualityIcon.setVisibility(View.VISIBLE);
                viewHolder.qualityIcon.setImageDrawable(hqIcon);
            } else {
                // INVISIBLE keeps the slot's space, so the other icons in public rows do not
                // shift. Private rows use GONE instead, which removes the HQ, cast and greeting
                // icons from the layout.
                viewHolder.qualityIcon.setVisibility(View.INVISIBLE);
            }

            if(userRoomData.isHeroMode()) {
                viewHolder.castIcon.setVisibility(View.VISIBLE);
                // 単独配信かグループ配信かで処理を分ける
                Drawable drawable;
                // When getDenialGuest is true the solo drawable is used, and otherwise the multi
                // one. Unlike the three icons from the constructor, this drawable is fetched and
                // tinted with colorPrimary on every bind.
                if(userRoomData.getDenialGuest()) {
                    drawable = getContext().getDrawable(R.drawable.tab_hero_solo);
                } else {
                    drawable = getContext().getDrawable(R.drawable.tab_hero_multi);
                }
                drawable.setColorFilter(AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                viewHolder.castIcon.setImageDrawable(drawable);

            } else {
                viewHolder.castIcon.setVisibility(View.INVISIBLE);
            }

            if(userRoomData.isPolite()) {
                viewHolder.greetIcon.setVisibility(View.VISIBLE);
                viewHolder.greetIcon.setImageDrawable(greetIcon);
            } else {
                viewHolder.greetIcon.setVisibility(View.INVISIBLE);
            }

            // The visitor and comment counters are hidden for public rooms too, so neither branch
            // ever shows them.
            viewHolder.visitorIcon.setVisibility(View.GONE);
            viewHolder.totalVisitorView.setVisibility(View.GONE);
            viewHolder.commentIcon.setVisibility(View.GONE);
            viewHolder.totalCommentView.setVisibility(View.GONE);

        } else {
            // プライベートルームの場合
            viewHolder.limitedIcon.setVisibility(View.GONE);
            viewHolder.qualityIcon.setVisibility(View.GONE);
            viewHolder.castIcon.setVisibility(View.GONE);
            viewHolder.greetIcon.setVisibility(View.GONE);

            viewHolder.visitorIcon.setVisibility(View.GONE);
            viewHolder.totalVisitorView.setVisibility(View.GONE);
            viewHolder.commentIcon.setVisibility(View.GONE);
            viewHolder.totalCommentView.setVisibility(View.GONE);
        }

        // チェックボックスにフォーカスを渡さない
        viewHolder.checkBox.setFocusable(false);
        // An unfocusable check box lets the list row itself keep receiving item clicks.
        viewHolder.checkBox.setFocusableInTouchMode(false);

        // The row is cached after binding is complete, replacing any view stored earlier for this
        // position.
        viewCache.put(position, rowView);

        return rowView;
    }

    /**
     * Holds the child views that were found once when the row was inflated. It is stored as the
     * row's tag, so rebinding skips findViewById.
     */
    public static class RoomViewHolder {
        // ルーム名
        public TextView nameView;

        // ルームの概要・説明文
        public TextView gistView;

        // コメント
        public TextView commentView;

        // 未読件数
        public TextView postCountView;

        // キーワードタグ
        public MarqueeView keywordView;

        // 投稿日時
        public TextView lastPostAtView;

        // ルームアイコン
        public ImageView roomIcon;

        // 参加制限アイコン
        public ImageView limitedIcon;

        // HQアイコン
        public ImageView qualityIcon;

        // 配信アイコン
        public ImageView castIcon;

        /**
         * Shown with the tinted greetIcon only for non-private rooms whose isPolite is true.
         */
        public ImageView greetIcon;

        // 訪問者アイコン
        public ImageView visitorIcon;

        // 参加者の総数
        public TextView totalVisitorView;

        // コメントアイコン
        public ImageView commentIcon;

        // コメントの総数
        public TextView totalCommentView;

        //チェック要素
        public CheckBox checkBox;
    }


}
