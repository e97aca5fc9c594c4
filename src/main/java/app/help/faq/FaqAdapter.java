/*
 * Binds a mixed list of ConnectionInfo entries into four row layouts. Entries with keyed false are
 * expandable question and answer rows built from their QuizItem. Keyed entries pick by netId
 * between two section-header styles and an expandable contact row whose answer holds a tappable
 * link. The per-position answerExpanded flags decide whether each expandable row draws open or
 * closed. The list's click listener flips those flags, and getView reads them on every bind so
 * recycled rows match. isEnabled makes only the expandable rows clickable.
 */
package app.help.faq;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.model.ConnectionInfo;
import app.welvorix.data.QuizItem;
import app.ui.common.LinkTouchMethod;
import app.ui.common.SpanClickListener;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.logic.FAQLogic;

import java.util.Arrays;
import java.util.List;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

public class FaqAdapter extends ArrayAdapter<ConnectionInfo> {
    public LayoutInflater inflater;
    /**
     * Holds one flag per position, sized from the list at construction, so it lines up only while
     * the item count stays the same; true means the answer is shown with the close icon.
     */
    public boolean[] answerExpanded;
    /**
     * Both icons are loaded once and shared by all rows: openIcon marks a collapsed row and
     * closeIcon an expanded one.
     */
    public Drawable openIcon;
    public Drawable closeIcon;
    public FAQLogic logic;

    public FaqAdapter(Context context, int resId, List<ConnectionInfo> objList, FAQLogic logic) {
        super(context, resId, objList);
        inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        answerExpanded = new boolean[objList.size()];
        Arrays.fill(answerExpanded, false);
        this.logic = logic;
        closeIcon = AppCompatResources.getDrawable(context, R.drawable.news_close);
        openIcon = AppCompatResources.getDrawable(context, R.drawable.news_open);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ConnectionInfo r = getItem(position);
        ViewHolder holder;

        // keyed false marks a plain FAQ entry whose question and answer come from r.client.
        if(r.keyed == false) {
            final QuizItem quizItem = r.client;
            // A recycled view is reused only if it carries a ViewHolder. Header rows never set a
            // tag, so a recycled header view makes this branch inflate a fresh row.
            if (v == null || v.getTag() == null) {
                v = inflater.inflate(R.layout.faq_listview, null);
                holder = new ViewHolder();
                holder.question = (TextView) v.findViewById(R.id.faqQuestion);
                holder.answer = (TextView) v.findViewById(R.id.faqAnswer);
                holder.indicator = (ImageView) v.findViewById(R.id.openCloseIndicator);
                holder.answerLayout = (LinearLayout) v.findViewById(R.id.faqAnswerLayout);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.question.setText(quizItem.question);
            holder.answer.setText(quizItem.answer);

            // Visibility and icon are set in both branches because a recycled view may still show
            // another row's state.
            if (answerExpanded[position]) {
                holder.answerLayout.setVisibility(View.VISIBLE);
                holder.indicator.setImageDrawable(closeIcon);
            } else {
                holder.answerLayout.setVisibility(View.GONE);
                holder.indicator.setImageDrawable(openIcon);
            }

            // Layout params are set here because the row was inflated with a null parent, and
            // inflating with a null parent drops the root's layout params from XML.
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(p);

        } else if(r.netId == 0) {
            // Header views carry no tag, so reuse is checked by looking for this layout's title
            // view; a view without it is replaced by a freshly inflated header.
            if (v == null || v.findViewById(R.id.section_title) == null) {
                v = inflater.inflate(R.layout.faq_list_seperator, null);
            }

            TextView textView = (TextView) v.findViewById(R.id.section_title);
            textView.setText(r.text);

        } else if(r.netId == 1) {
            // This is the same reuse check as the first header style, keyed on the second style's
            // title id.
            if (v == null || v.findViewById(R.id.section_title2) == null) {
                v = inflater.inflate(R.layout.faq_list_seperator2, null);
            }

            TextView textView = (TextView) v.findViewById(R.id.section_title2);
            textView.setText(r.text);

        } else if(r.netId == 2) {
            // netId 2 is the contact row. It is built like a FAQ entry but uses fixed string
            // resources and its own layout.
            if (v == null || v.getTag() == null) {
                v = inflater.inflate(R.layout.faq_listview_contact, null);
                holder = new ViewHolder();
                holder.question = (TextView) v.findViewById(R.id.faqQuestion);
                holder.answer = (TextView) v.findViewById(R.id.faqAnswer);
                holder.indicator = (ImageView) v.findViewById(R.id.openCloseIndicator);
                holder.answerLayout = (LinearLayout) v.findViewById(R.id.faqAnswerLayout);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.question.setText(R.string.faq_contact);
            holder.answer.setText(R.string.faq_contact_answer);

            if (answerExpanded[position]) {
                holder.answerLayout.setVisibility(View.VISIBLE);
                holder.indicator.setImageDrawable(closeIcon);
            } else {
                holder.answerLayout.setVisibility(View.GONE);
                holder.indicator.setImageDrawable(openIcon);
            }

            // Index 0 maps to the phrase that becomes the link. The styled text from
            // createLinkText replaces the plain answer string set just above.
            SparseArray<String> spans = new SparseArray<>();
            spans.append(0, getContext().getString(R.string.faq_contact_here));

            // Tapping the link moves the FAQ logic to the HOW_TO screen; a null logic makes the
            // tap do nothing.
            SpanClickListener spanClickListener = new SpanClickListener() {
                @Override
                public void onSpanClicked(int position) {
                    if(logic != null) {
                        logic.showScreen(FAQLogic.SCREEN.HOW_TO);
                    }
                }
            };
            // The theme's primary color is passed twice, as the link color and as the last color
            // argument.
            int linkColor = AppUtils.resolveThemeColor(getContext().getTheme(), R.attr.colorPrimary);
            int regionColor = ContextCompat.getColor(getContext(), R.color.white);
            int bgColor = ContextCompat.getColor(getContext(), R.color.normal_bg);
            holder.answer.setText(AppUtils.createLinkText(holder.answer.getText().toString(), spans, spanClickListener,
                    linkColor, regionColor, bgColor, linkColor));
            // A TextView needs a movement method before its clickable spans react to touches.
            holder.answer.setMovementMethod(new LinkTouchMethod());

            AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(p);
        }

        // A keyed entry with any other netId matches no branch and gets convertView back
        // unchanged, which may be null.
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        ConnectionInfo r = getItem(position);

        if(!r.keyed) {
            return true;

        } else if (r.netId == 2) {
            return true;
        }

        return false;
    }

    /**
     * Caches the four child views of an expandable row; header rows use no holder.
     */
    public static class ViewHolder {
        public TextView question;
        public TextView answer;
        public ImageView indicator;
        public LinearLayout answerLayout;
    }

}
