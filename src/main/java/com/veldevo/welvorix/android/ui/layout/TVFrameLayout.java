/*
 * Inflates a fixed child layout into itself and fills its name, gist and last-cast text views
 * through setters that look up each child on every call.
 */
package com.veldevo.welvorix.android.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TVFrameLayout extends FrameLayout {
  /* ------------------------------ //
   * Constructors
  // ------------------------------ */
  public TVFrameLayout(Context context) {
    super(context);
    // Both constructors inflate the same layout, so the setters' findViewById lookups work
    // whichever constructor built the view.
    inflate(context, R.layout.tv_frame_layout, this);
  }

  // For XML.
  public TVFrameLayout(Context context, AttributeSet attributes) {
    super(context, attributes);
    inflate(context, R.layout.tv_frame_layout, this);
  }

  /* ------------------------------ //
   * Setters
  // ------------------------------ */
  public void setName(String text) {
    TextView name = (TextView) findViewById(R.id.room_name);
    name.setText(text);
  }

  public void setGist(String text) {
    TextView gist = (TextView) findViewById(R.id.room_gist);
    gist.setText(text);
  }

  public void setPreviousCast(long time) {
    TextView view = (TextView) findViewById(R.id.previous_cast);
    // A time of zero or less keeps this placeholder; a positive value is read as epoch
    // milliseconds and formatted as month/day hour:minute in the default locale and time zone.
    String dateStr = "--/-- --:--";
    if (time > 0) {
      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm",
          Locale.getDefault());
      dateStr = formatter.format(time);
    }
    String textStr = getResources().getString(R.string.room_cast_last_at) + " " +
        dateStr;
    view.setText(textStr);
  }
}
