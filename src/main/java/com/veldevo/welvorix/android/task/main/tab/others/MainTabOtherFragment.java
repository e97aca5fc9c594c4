/*
 * Shows the "other" options as a grid and sends each tapped option's scene to a MainTabLogic. The
 * logic reaches the fragment as an integer id under the "main_tab_logic" argument. onCreate looks
 * that id up in LogicManager and releases it. onDestroy registers the logic again and writes the
 * new id back into the same arguments, so a recreated instance can recover it. If no MainTabLogic
 * came from the id, the first click takes the logic from the hosting MainTabActivity.
 */
package com.veldevo.welvorix.android.task.main.tab.others;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.welvorix.callback.LogicManager;
import app.welvorix.callback.RefCountedHolder;
import app.others.tabs.TabAdapter;
import app.others.tabs.TabItem;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.ArrayList;

public class MainTabOtherFragment extends Fragment {
    /**
     * List order is grid order, because the adapter is built over this list and a click's position
     * indexes back into it. Each entry pairs an icon and a label with the scene to open, so adding
     * an option means adding one entry here.
     */
    public static final ArrayList<TabItem> otherTabs = new ArrayList<TabItem>() {{
        this.add(  new TabItem(R.drawable.tab_news, R.string.other_fragment_news, MainTabLogic.NEXT_SCENE.NEWS));
        this.add(new TabItem(R.drawable.tab_profile, R.string.other_fragment_account_setting, MainTabLogic.NEXT_SCENE.ACCOUNT_SETTING));
        this.add(new TabItem(R.drawable.tab_bell_ring, R.string.other_fragment_notification, MainTabLogic.NEXT_SCENE.NOTIFY_SETTING));
        this.add(new TabItem(R.drawable.tab_format_paint, R.string.other_fragment_paint_setting, MainTabLogic.NEXT_SCENE.PAINT_SETTING));
        this.add(new TabItem(R.drawable.tab_shop, R.string.other_fragment_shop, MainTabLogic.NEXT_SCENE.STAMP_SHOP));
        this.add(new TabItem(R.drawable.tab_present, R.string.other_fragment_present, MainTabLogic.NEXT_SCENE.PRESENT_HISTORY));
        this.add(new TabItem(R.drawable.tab_help, R.string.other_fragment_help, MainTabLogic.NEXT_SCENE.HELP));
        this.add(new TabItem(R.drawable.tab_chargecoin, R.string.other_fragment_coin_charge, MainTabLogic.NEXT_SCENE.COIN_CHARGE));
        this.add(new TabItem(R.drawable.tab_pin, R.string.other_fragment_setting_pin_lock, MainTabLogic.NEXT_SCENE.PIN_LOCK));
        this.add(new TabItem(R.drawable.tab_information, R.string.other_fragment_information, MainTabLogic.NEXT_SCENE.INFORMATION));
        this.add(new TabItem(R.drawable.tab_music_circle, R.string.other_fragment_sound_setting, MainTabLogic.NEXT_SCENE.SOUND_SETTING));
        this.add(new TabItem(R.drawable.tab_invite, R.string.other_fragment_invite, MainTabLogic.NEXT_SCENE.INVITE));
        this.add(new TabItem(R.drawable.tab_download_folder, R.string.other_fragment_download_folder, MainTabLogic.NEXT_SCENE.DOWNLOAD_FOLDER));
    }};
    /**
     * Holds the logic taken from LogicManager in onCreate, or from the host MainTabActivity on the
     * first click. It stays null when neither source yields a MainTabLogic.
     */
    public MainTabLogic tabLogic = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, because getArguments is
        // dereferenced here and again in onDestroy. A missing key gives -1.
        int logicId = this.getArguments().getInt("main_tab_logic", -1);

        RefCountedHolder mediaConfig = LogicManager.instance.getLogic(logicId);
        // An unknown id or a holder of another type fails this check and leaves tabLogic null.
        if(mediaConfig instanceof MainTabLogic) {
            this.tabLogic = (MainTabLogic)mediaConfig;
        }

        // The registration is released as soon as the reference is taken, and onDestroy registers
        // again, so each id is used once.
        LogicManager.instance.unregisterLogic(logicId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);

        View view = inflater.inflate(R.layout.main_tab_other_fragment, container, false);
        GridView gridView = view.findViewById(R.id.optionGridView);

        TabAdapter adapter = new TabAdapter(getActivity(), 0, otherTabs);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainTabOtherFragment fragment = MainTabOtherFragment.this;
                // Resolves the logic lazily on the first click when onCreate could not supply it.
                if(fragment.tabLogic == null) {
                    FragmentActivity activity = fragment.getActivity();
                    fragment.tabLogic = activity instanceof MainTabActivity ? ((MainTabActivity)activity).logic: MainTabOtherFragment.this.tabLogic;
                }

                // Position maps straight to an otherTabs entry, since the adapter was built over
                // that list. For example, position 4 gives the shop item and its STAMP_SHOP scene.
                TabItem item = adapter.getItem(position);
                fragment.tabLogic.goToScene(item.scene);
            }
        });

        return view;
    };

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy and writes the fresh id under the key that onCreate reads,
        // so the logic survives the fragment being torn down and rebuilt.
        this.getArguments().putInt("main_tab_logic", LogicManager.instance.registerLogic(this.tabLogic));
        super.onDestroy();
    }
}
