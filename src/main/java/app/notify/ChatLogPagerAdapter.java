/*
 * Pager adapter that turns a list of ChatLogData entries into one text page each for a
 * notification dialog. instantiateItem picks the text from the entry's post type: the listed types
 * get a fixed string resource, and every other type shows its post content, or a generic string
 * when the entry is masked. Pages are the inflated views themselves, so isViewFromObject compares
 * the view with the returned object and destroyItem removes that same view. The list is stored,
 * not copied, so callers that change it must call notifyDataSetChanged for getCount and the pages
 * to follow.
 */
package app.notify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.List;

public class ChatLogPagerAdapter extends PagerAdapter {
    public final LayoutInflater inflater;
    /**
     * Shared with the caller and read on each getCount and instantiateItem call; any position
     * passed in must stay below its size.
     */
    public final List<ChatLogData> chatLogs;

    public ChatLogPagerAdapter(Context context, List<ChatLogData> chatLogs) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chatLogs = chatLogs;
    }

    @Override
    public int getItemPosition(Object object) {
        // Only ChatLogData objects can keep their place; since instantiateItem returns a view, the
        // pager's objects take this branch and each page is rebuilt after notifyDataSetChanged.
        if (!(object instanceof ChatLogData)) {
            return POSITION_NONE;
        }
        return chatLogs.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final FrameLayout itemView;
        // List.get throws if position is outside chatLogs.
        final ChatLogData chatLogData = chatLogs.get(position);
        // Non-text post types show a fixed label instead of their content
        switch (chatLogData.getPostType()) {
            case 28:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(container.getContext().getString(R.string.gcm_location));
                break;
            case 32:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(container.getContext().getString(R.string.gcm_contact));
                break;
            case 33:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(container.getContext().getString(R.string.call_call_history));
                break;
            case 35:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(container.getContext().getString(R.string.gcm_questionnaire));
                break;
            case 3:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(container.getContext().getString(R.string.gcm_stamp));
                break;
            case 29:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(container.getContext().getString(R.string.gcm_file));
                break;
            case 4:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(container.getContext().getString(R.string.gcm_image));
                break;
            // Masked entries hide their text behind the gcm_text string; unmasked ones show
            // getPostContent as it is.
            default:
                itemView = (FrameLayout) inflater.inflate(R.layout.notification_dialog_page_text, null);
                ((TextView) itemView.findViewById(R.id.text)).setText(chatLogData.isMask() ? container.getContext().getString(R.string.gcm_text) : chatLogData.getPostContent());
                break;
        }

        // The view is attached here and returned as the page key, which destroyItem and
        // isViewFromObject rely on.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return chatLogs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
