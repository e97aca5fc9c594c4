/*
 * Fragment for the QR tab of adding a friend. It shows the remaining life of the one-time ID kept
 * in AddFriendActivity's static fields and asks the activity to draw an ID that is already known.
 * Its read button moves AddFriendLogic to the QR_READ scene. The logic object is passed through
 * LogicManager: onCreate takes it by the id in the arguments and unregisters that id, and
 * onDestroy registers it again and stores the new id.
 */
package app.common.client.android.ui.main.tab.friends.addfriend.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.AddFriendActivity;
import com.veldevo.welvorix.core.logic.AddFriendLogic;

/**
 * 「QRコード」の追加フラグメントクラス: shows the QR code of my one-time ID with its remaining time,
 * and opens the QR reader.
 */
public class QrReadFragment extends Fragment {

    public Context context = null;

    /** QrReadLoader が作った自分のQRコード */
    public ImageView qrImage = null;
    public TextView limitTimeText = null;

    /** QR読み取り画面へ移るロジック */
    public AddFriendLogic addFriendLogic = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();

        // The logic comes by its LogicManager id, as on the one-time ID page.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no such argument the id is -1, and whatever getLogic returns for it is cast and
            // kept.
            int addFriendLogicId = arguments.getInt("add_friend_logic", -1);
            this.addFriendLogic = (AddFriendLogic) LogicManager.instance.getLogic(addFriendLogicId);
            LogicManager.instance.unregisterLogic(addFriendLogicId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_friend_qr_fragment, container, false);

        this.qrImage = view.findViewById(R.id.qrCodeImage);
        this.limitTimeText = view.findViewById(R.id.qrLimitTimeText);

        // Same display as the one-time ID page: nothing until an id with a limit has arrived.
        long restTime = (AddFriendActivity.expirationTime - AddFriendActivity.currentTime) / 1000L;
        // expirationTime of 0 or less means no limit has arrived, and a negative rest means the
        // time is already past; both leave the text as the layout set it.
        if (AddFriendActivity.expirationTime > 0 && restTime >= 0) {
            // restTime is whole seconds from the millisecond difference; for example, 125,000 ms
            // left gives 125 s, shown as 125 / 60 = 2 minutes and 125 % 60 = 5 seconds.
            this.limitTimeText.setText(getString(R.string.onetime_fragment_onetime_limit_time, restTime / 60L, restTime % 60L));
        }

        // An id that came before this page was made is drawn now, as the one-time ID page shows it.
        if (!AddFriendActivity.oneTimeId.isEmpty()) {
            ((AddFriendActivity) getActivity()).showSearchResult(AddFriendActivity.oneTimeId);
        }

        view.findViewById(R.id.qrReadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriendLogic.moveToScene(AddFriendLogic.NEXT_SCENE.QR_READ);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // The logic is registered again so a recreated fragment finds it under the new id.
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putInt("add_friend_logic", LogicManager.instance.registerLogic(this.addFriendLogic));
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are dropped with the view, so QrReadLoader's null check skips a code
        // that arrives after the view is gone.
        this.qrImage = null;
        this.limitTimeText = null;
    }
}
