/*
 * Selects the blue theme. It unchecks the previous selectedCheckBox, then checks and records this
 * one. It then sets BLUE on logic and calls applyTheme.
 */
package app.settings.theme;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.others.paint.theme.SettingThemeActivity;
import com.veldevo.welvorix.core.logic.SettingThemeLogic;

public class ThemeBlueClickListener implements View.OnClickListener {

    public final SettingThemeActivity activity;
    public final CheckBox checkBox;

    public ThemeBlueClickListener(SettingThemeActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // selectedCheckBox is null before the first choice, so nothing is unchecked then; clicking
        // the current box unchecks and then rechecks it.
        if (activity.selectedCheckBox != null) {
            activity.selectedCheckBox.setChecked(false);
        }
        checkBox.setChecked(true);
        activity.selectedCheckBox = checkBox;
        activity.logic.setTheme(SettingThemeLogic.Theme.BLUE);
        SettingThemeActivity.applyTheme(activity);
    }
}
