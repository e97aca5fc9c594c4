/*
 * Abstract base for chat log view holders: the constructor calls initViews on the item view, and
 * bindData later fills those views from a ChatLogData.
 */
package app.chat.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.veldevo.welvorix.core.data.ChatLogData;

public abstract class ChatLogViewHolder extends RecyclerView.ViewHolder {

    public ChatLogViewHolder(View itemView) {
        super(itemView);
        // Runs before subclass field initializers, so a subclass field set in initViews can be
        // overwritten by that field's declared initial value.
        initViews(itemView);
    }

    public abstract void initViews(View itemView);

    public abstract void bindData(ChatLogData chatLogData);

}
