/*
 * Measures a list tall enough to show every adapter item at once, by building and measuring each
 * row itself rather than using the list's own measured height.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/*
 * ListView to be FULLY matched on the height with List contains.
 */
public class MeasuredListView extends ListView {
  /* ------------------------------ //
   * Constructors
  // ------------------------------ */
  public MeasuredListView(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // With an exact height, the result of the default measurement is kept.
    if (heightMode == MeasureSpec.EXACTLY) {
      heightSize = getMeasuredHeight();
   } else {
     int totalHeight = 0;

     ListAdapter adapter = getAdapter();
     if (adapter != null && !adapter.isEmpty()) {
       int partition = getDividerHeight();

       // Compute total height
       int i = 0;
       int maxCount = adapter.getCount();
       while (i < maxCount && i < Integer.MAX_VALUE) {
         // Each row is built fresh with no recycled view, and rows that are view groups get
         // wrap_content parameters so they measure at their natural size.
         View listItem = adapter.getView(i, null, this);
         if (listItem instanceof ViewGroup) {
           listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
              AbsListView.LayoutParams.WRAP_CONTENT));
         }
         listItem.measure(widthMeasureSpec, heightMeasureSpec);
         totalHeight += listItem.getMeasuredHeight();
         i++;
       }
       // One divider is added per item: three 40 px rows with 2 px dividers give 120 + 6 = 126,
       // which an AT_MOST limit of 100 cuts to 100.
       totalHeight += partition * i;
     }

     int atmostHeight = heightMode == MeasureSpec.AT_MOST ? Math.min(heightSize, totalHeight) : totalHeight;
     heightSize = atmostHeight;
   }

   setMeasuredDimension(getMeasuredWidth(), heightSize);
  }
}
