/*
 * Asks for confirmation before deleting the wallpaper file. It opens a two-button dialog stored in
 * dialog, unless the activity is finishing or a dialog is already open. Confirming builds a path
 * from the user's formatted id key and passes it to deleteFile. Either button clears dialog, so
 * the prompt can open again.
 */
package app.settings.wallpaper;

import android.view.View;

import app.friend.invite.dialog.FileDataManager;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.paint.wallpaper.WallPaperSettingActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;

public class WallPaperDeleteClickListener implements View.OnClickListener {

    public final WallPaperSettingActivity activity;

    public WallPaperDeleteClickListener(WallPaperSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.isFinishing()) return;
        // A non-null dialog means the delete prompt is already open.
        if (activity.dialog != null) return;

        activity.dialog = CommonVariable.getInstance().showTwoButtonDialog(
                activity,
                R.string.wall_paper_setting_delete_check_title,
                R.string.wall_paper_setting_delete_check_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dialog is cleared before the path is built, so it is reset even if a
                        // later step throws.
                        activity.dialog = null;
                        String idKey = FileDataManager.formatIdKey(MainUserData.getInstance().userId);
                        // The index pairs 0-3, 9-12, 6-9 and 3-6 are passed in that order, so the
                        // folder segments do not follow the key's own character order.
                        StringBuilder builder = AppUtils.newBuilderWith("Window/");
                        AppUtils.appendSubstringSuffix(idKey, 0, 3, builder, "/");
                        AppUtils.appendSubstringSuffix(idKey, 9, 12, builder, "/");
                        AppUtils.appendSubstringSuffix(idKey, 6, 9, builder, "/");
                        String subfolder = AppUtils.appendSubstring(idKey, 3, 6, builder);
                        // appendWithAppName receives subfolder, "/" and the full idKey, and its
                        // result is the path deleteFile gets.
                        AppUtils.deleteFile(AppUtils.appendWithAppName(new StringBuilder(), subfolder, "/", idKey));
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dialog = null;
                    }
                });
        activity.dialog.show();
    }
}
