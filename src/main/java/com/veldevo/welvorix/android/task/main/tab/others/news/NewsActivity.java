/*
 * Loads a news list from the server and shows it in a list whose rows expand and collapse with a
 * height animation. onCreate posts the request through a NewsCallback built on the SessionHolder,
 * and showArticles fills the list. The activity is that holder's reference from onCreate until
 * onDestroy. Row toggling shares state across callbacks: animating blocks clicks until an
 * animation finishes, baseHeights keeps each expanded row's collapsed height, and measuredHeight
 * carries a measurement from an animation's start to its end.
 */
package com.veldevo.welvorix.android.task.main.tab.others.news;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;


import app.animation.HeightAnimation;
import app.base.AppBaseActivity;
import ui.news.list.NewsListAdapter;
import app.welvorix.data.Article;
import app.callback.CloseableHandle;
import app.storage.Log;
import app.welvorix.callback.NewsCallback;
import app.welvorix.callback.SessionHolder;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

public class NewsActivity extends AppBaseActivity implements CloseableHandle {
    /**
     * Holds this activity as its reference between setRef(this) and setRef(null). Back, toolbar
     * home and the error dialog all close through it.
     */
    public final SessionHolder presenter;
    public NewsListAdapter adapter;
    public LinearLayout mainLayout;
    /**
     * True from a row click until that row's animation finishes. Clicks in between are ignored.
     */
    public boolean animating;
    public ListView listView;
    /**
     * Full row height measured when an expand starts. The end callback compares it with the
     * target.
     */
    public int measuredHeight;
    /**
     * Maps row position to collapsed height. It is written on expand and read on collapse.
     */
    public HashMap<Integer, Integer> baseHeights;
    public AlertDialog errorDialog;

    //コンストラクタ
	public NewsActivity() {
        presenter = new SessionHolder();
        animating = false;
        measuredHeight = 0;
        baseHeights = new HashMap<>();
        errorDialog = null;
	}

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (errorDialog != null)
                    return;
                // Confirming the error frees the dialog slot and also asks the presenter to close.
                errorDialog = CommonVariable.getInstance().showConfirmDialog(NewsActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog = null;
                        presenter.close();
                    }
                });
                errorDialog.show();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    presenter.close();
                    return true;
                }
                default:
                    break;
            }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        presenter.setRef(this);
        setupToolbarWithNavigation(getString(R.string.news_title));

        mainLayout = findViewById(R.id.mainLayout);
        // The callback wraps the presenter, so the response is handled there rather than in this
        // method.
        PostRequest request = RequestFactory.createPostRequest(new NewsCallback(presenter));
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("locale", MainUserData.getInstance().locale.getIndex());
            // Body fields are the user id, the locale's index, a fixed res_code of 1, and then the
            // shared common parameters.
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            // A JSON error here is rethrown unchecked and ends onCreate.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.NEWS_LIST, object.toString());
    }

    @Override
    public void onDestroy() {
        // Drops the presenter reference, the adapter and the stored heights before teardown.
        presenter.setRef(null);
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        baseHeights.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            presenter.close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void showArticles(final Article[] processedArticles) {
        // Reset on the calling thread so the new list starts with clicks enabled.
        animating = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copies the array into a list for the adapter. A new adapter, with its own open
                // states, replaces any earlier one.
                final ArrayList<Article> articles = new ArrayList<>();
                for (Article article : processedArticles)
                    articles.add(article);

                listView = findViewById(R.id.newsList);
                adapter = new NewsListAdapter(NewsActivity.this, 0, articles);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View itemView, final int number,
                                            long id) {
                        if (animating)
                            return;

                        animating = true;
                        // Both values are the row's current height. baseHeight2 is the one stored
                        // for the later collapse.
                        final int baseHeight2 = itemView.getHeight();
                        final int baseHeight = itemView.getHeight();
                        // The row is opening when its adapter flag is currently false.
                        final boolean open = !adapter.openStates[number];

                        final LinearLayout content = itemView.findViewById(R.id.newsContentLayout);
                        ImageView openCloseIndicator = itemView.findViewById(R.id.openCloseIndicator);

                        final Drawable result;
                        final int targetHeight;
                        if (open) {
                            result = getDrawable(R.drawable.news_close);
                            // The expanded target is the current height plus the content's height
                            // measured at the row's width. For an 80 px row whose content measures
                            // 120 px, the target is 200 px.
                            targetHeight = baseHeight + NewsActivity.measureLayoutHeight(NewsActivity.this, content, itemView.getWidth());
                            baseHeights.put(number, baseHeight2);
                        } else {
                            result = getDrawable(R.drawable.news_open);
                            // Collapsing returns to the height stored when this position was
                            // expanded.
                            targetHeight = baseHeights.get(number);
                        }
                        openCloseIndicator.setImageDrawable(result);

                        // The animation resizes itemView but is started on mainLayout. It runs for
                        // 300 ms from the current height to the target.
                        final HeightAnimation animation = new HeightAnimation(itemView, baseHeight, targetHeight);
                        animation.setDuration(300);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // On expand, the flag flips and the content becomes visible at the
                                // start so the whole row can be measured with it. A result that
                                // differs from the target cancels this animation.
                                if (open) {
                                    adapter.openStates[number] ^= true;
                                    content.setVisibility(View.VISIBLE);
                                    measuredHeight = measureLayoutHeight(NewsActivity.this, (LinearLayout) itemView, itemView.getWidth());
                                    if (measuredHeight != targetHeight)
                                        animation.cancel();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // On collapse, the flag flips and the content is hidden only at
                                // the end, after the row has shrunk.
                                if (!open) {
                                    adapter.openStates[number] ^= true;
                                    content.setVisibility(View.GONE);
                                    animating = false;
                                } else if (measuredHeight != targetHeight) {
                                    // When the expand was cancelled, a second 300 ms animation
                                    // runs from the old base height to the measured height. With a
                                    // target of 200 and a measured 190, it goes from 80 to 190 and
                                    // clears animating at its end.
                                    final HeightAnimation secondAnimation = new HeightAnimation(itemView, baseHeight, measuredHeight);
                                    secondAnimation.setDuration(300);
                                    secondAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            if (Log.isEnabled())
                                                Log.warn("NewsActivity", "secondAnimation:start");
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            if (Log.isEnabled())
                                                Log.warn("NewsActivity", "secondAnimation:end");
                                            animating = false;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    mainLayout.startAnimation(secondAnimation);
                                } else {
                                    // The measured height matched the target, so the toggle is
                                    // complete.
                                    animating = false;
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        mainLayout.startAnimation(animation);
                    }
                });
            }
        });
    }

    /**
     * Measures at exactly parentWidth with unlimited height, so the result is the height the
     * layout wants at that width, regardless of its current size.
     */
    public static int measureLayoutHeight(NewsActivity activity, LinearLayout layout, int parentWidth) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(widthSpec, heightSpec);
        return layout.getMeasuredHeight();
    }
}
