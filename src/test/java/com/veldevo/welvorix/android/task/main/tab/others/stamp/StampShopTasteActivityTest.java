package com.veldevo.welvorix.android.task.main.tab.others.stamp;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.taste.StampShopTasteActivity;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J101: the stamps on sale with the same taste. */
@RunWith(RobolectricTestRunner.class)
public class StampShopTasteActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Test
    public void listsStampsOfTheSameTaste() throws Exception {
        login(register("taste101", "Taster"));
        StampDetailLogic logic = new StampDetailLogic();
        logic.setStamp(new StampData(2, "Cats", 8, 100, "Cats for every mood", "Studio A"));
        logic.nameText = "cute";
        logic.descriptionText = "Studio A";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StampShopTasteActivity.class)
                .putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(logic));
        StampShopTasteActivity taste = Robolectric.buildActivity(StampShopTasteActivity.class, intent).setup().get();

        // cute and on sale: 1 and 2 (5 is not released)
        await(() -> taste.stampAdapter.getCount() == 2);
        assertEquals(1, taste.stampAdapter.getItem(0).getStampData().getId());
    }
}
