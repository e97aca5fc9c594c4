/*
 * Grid adapter for stamps that reuses cell views and fills each stamp image asynchronously through
 * the fragment's LoaderManager. For each position it clears the image, derives a loader id from
 * the stamp index and the page position, and calls initLoader unless a loader with that id is
 * already started. When a load finishes, the bitmap is applied only if the view still holds an
 * empty bitmap. The loader is then reset so that a later getView for the same id can load again.
 */
package app.room.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.chatlog.Stamp;

import java.util.List;

public class StampAdapter extends ArrayAdapter<Stamp> {
    public LayoutInflater inflater;
    /**
     * Expected to be a RoomStampFragment, because getView casts it to read pagePosition.
     */
    public Fragment fragment;

    public StampAdapter(Fragment For, int resId, List<Stamp> list) {
        super(For.getContext(), resId, list);
        inflater = (LayoutInflater) For.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fragment = For;
    }

    /**
     * Viewの生成
     *
     * @param position    ArrayAdapterのポジション
     * @param convertView ArrayAdapterのView
     * @param parent      親のViewGroup
     * @return スタンプ表示用のView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 現在参照しているリスト位置のレコードを取得
        Stamp item = getItem(position);
        Loader loader = null;
        // Viewのレコードが空の場合は新規作成する
        if (convertView == null) {
            // Viewに表示用xmlをセット
            convertView = inflater.inflate(R.layout.room_stamp_gridview, null);
        }
        // レコードがある場合のみ処理を行う
        if (item != null) {
            // 詳細画像を取得
            ImageView stampImageView = (ImageView) convertView.findViewById(R.id.stampImage);
            // 元の画像をクリア
            stampImageView.setImageBitmap(null);
            Bundle bundle = new Bundle();
            if (Log.isEnabled()) {
                Log.warn("RoomStampListAdapter", AppUtils.newBuilderWith("getView: ").append(item.getId()).append(" ").append(item.getIndex()).toString());
            }
            // The stamp travels in the Bundle so that onCreateLoader can rebuild it from args;
            // this requires Stamp to be Serializable.
            bundle.putSerializable("item", item);

            int pagePosition = ((RoomStampFragment) fragment).pagePosition;
            // Each page gets its own block of 100 ids, which keeps ids distinct while stamp
            // indices stay below 100. For example, index 5 on page 2 gives 5 + 200 = 205.
            int loaderId = item.getIndex() + (pagePosition * 100);

            // 同じIDのローダーが既に登録されているか確認する
            // The loader manager throws when asked while a loader is being created.
            loader = fragment.getLoaderManager().getLoader(loaderId);
            if (loader != null && loader.isStarted()) {
                if (Log.isEnabled()) {
                    Log.warn("RoomStampListAdapter", "loaderId " + loaderId + " is started.");
                }
            } else {
                fragment.getLoaderManager().initLoader(loaderId, bundle, new LoaderManager.LoaderCallbacks() {
                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        // A StampImageLoader is built only when args carry a stamp; otherwise null
                        // is returned.
                        if (args != null) {
                            Stamp item = (Stamp) args.getSerializable("item");
                            if (item != null) {
                                if (Log.isEnabled()) {
                                    Log.warn("RoomStampListAdapter", AppUtils.newBuilderIntStr("onCreateLoader: id: ", id, " ").append(item.toString()).toString());
                                }
                                return new StampImageLoader(fragment.getContext(), item);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onLoadFinished(Loader loader, Object result) {
                        // The result is cast to Bitmap, and null is treated as a failed load.
                        Bitmap data = (Bitmap) result;
                        if (data != null) {
                            boolean needChange = false;
                            // needChange is true only when the current drawable is a
                            // BitmapDrawable with no bitmap, which is the cleared state set in
                            // getView. Any other drawable keeps its image.
                            if (stampImageView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) stampImageView.getDrawable()).getBitmap() == null) {
                                needChange = true;
                            } else {
                                needChange = false;
                            }
                            if (Log.isEnabled()) {
                                Log.warn("RoomStampListAdapter", AppUtils.newBuilderWith("onLoadFinished: success").append(((StampImageLoader)loader).stamp.toString()).append(" set Image ").append(needChange).toString());
                            }
                            if (needChange) {
                                stampImageView.setImageBitmap(data);
                            }
                        } else {
                            if (Log.isEnabled()) {
                                Log.warn("RoomStampListAdapter", AppUtils.newBuilderWith("onLoadFinished: failed").append(((StampImageLoader) loader).stamp.toString()).toString());
                            }

                        }
                        // Every result, whether success or failure, resets the loader, which stops
                        // it. A later getView for the same id then passes the isStarted check and
                        // can load again.
                        loader.reset();
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {


                    }
                });
            }
        }
        convertView.setClickable(false);
        return convertView;
    }
}
