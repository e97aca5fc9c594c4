/*
 * Runs the report screen against the test server: Mia reports Ned, and a second case switches to
 * the terms view. The reported user reaches the screen as the current user of a MainTabLogic
 * registered with LogicManager, the way the main screen sends it. Sending with no reason checked
 * must show the error dialog. After rows 0 and 2 are checked, the server stores a report whose
 * type has one bit per checked row, and the completed dialog's OK button finishes the screen.
 */
package com.veldevo.welvorix.android.task.main.report;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.idle;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.title;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import appserver.ServerData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J38: reporting a user with the chosen reasons, and the terms view it links to. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }


    /** As MainTabActivity opens it from a user's dialog (scene REPORT). */
    private static ActivityController<ReportActivity> open(long reportedId) {
        // The name is always Ned, whichever id is passed; the assertions in this class look only
        // at ids.
        MainTabLogic mainTabLogic = new MainTabLogic();
        mainTabLogic.currentUser = new UserData(reportedId, "Ned", "", "", 0);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ReportActivity.class.getName())
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
        // setup() takes the activity through create, start and resume, so its views exist when the
        // controller is returned.
        return Robolectric.buildActivity(ReportActivity.class, intent).setup();
    }

    @Test
    public void theCheckedReasonsAreReportedForTheUser() throws Exception {
        long mia = register("mia38", "Mia");
        long ned = register("ned38", "Ned");
        login(mia);
        ReportActivity screen = open(ned).get();

        // Nothing is checked yet, so this press must produce the error dialog instead of a report.
        screen.findViewById(R.id.decisionButton).performClick();
        await(() -> screen.m_dialog != null);
        assertEquals(screen.getString(R.string.report_error_title), title(screen.m_dialog));
        screen.m_dialog.findViewById(R.id.positiveButton).performClick();

        ListView list = screen.findViewById(R.id.reportList);
        // No row view is passed, only the positions 0 and 2, so the screen's click handling has to
        // work from the position alone.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        screen.findViewById(R.id.decisionButton).performClick();
        await(() -> screen.m_dialog != null);
        assertEquals(screen.getString(R.string.report_completed_title), title(screen.m_dialog));
        // The last entry in the server's report list is taken as the report this press just sent.
        ServerData.Report report = server().data.reports.get(server().data.reports.size() - 1);
        assertEquals(mia, report.userId);
        assertEquals(ned, report.reportedUser);
        // Row 0 gives bit 1 and row 2 gives bit 4, so the expected type is 1 | 4 = 5.
        assertEquals(1 | 4, report.type);

        screen.m_dialog.findViewById(R.id.positiveButton).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTermsViewShowsTermsAndPrivacyEachInItsPlace() throws Exception {
        login(register("olga38", "Olga"));
        ReportActivity screen = open(register("pete38", "Pete")).get();

        // toggleScreen is called on the screen's logic directly, switching from the report list to
        // the terms view without a button press.
        screen.m_reportLogic.toggleScreen();
        TextView terms = screen.findViewById(R.id.textViewTermsOfUse);
        TextView privacy = screen.findViewById(R.id.textViewPrivacyPolicy);
        // Both texts are filled in asynchronously, so the test waits until each one starts with
        // its heading.
        await(() -> terms.getText().toString().startsWith("Terms of use") && privacy.getText().toString().startsWith("Privacy policy"));

        // goBack returns to the report list, whose view must be found again by id.
        screen.m_reportLogic.goBack();
        assertNotNull(screen.findViewById(R.id.reportList));
    }
}
