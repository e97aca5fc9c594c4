/*
 * Checks the author list reached from a stamp's detail. The test opens the shop from the Others
 * tab, picks the last stamp row, presses the author button on its detail, and expects the taste
 * screen to list only the author's stamps on sale for this English device.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.StampShopDetailActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.taste.StampShopTasteActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J101: the stamps on sale by the same author, from a stamp's detail in the shop. */
@RunWith(RobolectricTestRunner.class)
public class StampShopTasteActivityTest {
    /**
     * The helper opens each screen from the one before and closes them all after the test.
     */
    private final MainScreenTestSupport screens = new MainScreenTestSupport();

    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @After
    public void closeScreens() {
        screens.close();
    }

    @Test
    public void listsTheStampsOfTheSameAuthor() throws Exception {
        // The account is made and logged in inside one line, since only its screens are needed.
        StampShopActivity shop = screens.fromOthersTab(screens.start("taste101", register("taste101", "Taster")), StampShopActivity.class);
        // banner, title, then Hello, Cats and Office
        await(() -> shop.stampAdapter.getCount() == 5);
        // Position 4 is the last of the five rows, which is Office.
        shop.stampListView.performItemClick(MainScreenTestSupport.row(shop.stampListView, 4), 4, 4);
        StampShopDetailActivity detail = screens.next(shop, StampShopDetailActivity.class);
        // The author button starts StampShopTasteActivity for this stamp's author.
        detail.findViewById(R.id.authorButton).performClick();
        StampShopTasteActivity taste = screens.next(detail, StampShopTasteActivity.class);

        // by Studio B and on sale for this English device: Office (Kanji is for ja alone)
        await(() -> taste.stampAdapter.getCount() == 1);
        // The single row must be stamp id 3, Office, so the detail's own stamp is listed too.
        assertEquals(3, taste.stampAdapter.getItem(0).getStampData().getId());
    }
}
