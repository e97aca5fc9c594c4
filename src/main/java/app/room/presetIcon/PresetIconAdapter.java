/*
 * Supplies one ImageView per drawable resource ID for a grid of preset icons. The ArrayAdapter
 * base holds the list of IDs, and getView looks up the ID at a position, reuses the recycled view
 * or inflates preset_gridview, and has Picasso load that resource into it scaled to fit.
 */
package app.room.presetIcon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;


import com.veldevo.welvorix.android.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import com.squareup.picasso.RequestCreator;

/**
 * プリセットアイコン選択GridViewのAdapter
 */
public class PresetIconAdapter extends ArrayAdapter<Integer> {
    // レイアウトインフレーター
    public LayoutInflater inflater;

    /**
     * コンストラクタ
     * @param context 呼び出しもとのコンテキスト
     * @param textViewResourceId ArrayAdapterに渡すリソースID
     * @param resources 表示するアイコンのリソースIDのリスト
     */
    public PresetIconAdapter(Context context, int textViewResourceId, List<Integer> resources) {
        super(context, textViewResourceId, resources);

        // コンテキストからレイアウトインフレーターを取得
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 割り当てられているItem(ここでいうリソースID)からViewを生成して返す
     * @param position ArrayList等に割り当てられているインデックス
     * @param convertView 再利用できるViewのインスタンス(ない場合はnull)
     * @param parent 親のViewGroup
     * @return 生成されたView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // そのポジションに割り当てられているリソースIDを取得する
        Integer resId = getItem(position);

        // コンバートViewが空の場合はpreset_gridviewを読み込む
        if (convertView == null) {
            // Inflating with a null parent means the root's layout params are not resolved against
            // the grid; the cast below requires the root of preset_gridview to be an ImageView.
            convertView = inflater.inflate(R.layout.preset_gridview, null);
        }

        // convertViewをImageViewとして扱い、resIdの画像を読み込んで割り当てる
        ImageView imageView = (ImageView) convertView;
        RequestCreator request = Picasso.get().load(resId);
        // fit() scales the image to the ImageView's measured size, so the load waits until the
        // view has been laid out.
        request.fit();
        request.into(imageView, null);

        return convertView;
    }
}
