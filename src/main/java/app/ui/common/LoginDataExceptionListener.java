/*
 * Both handlers log the exception message when logging is enabled, then store the exception in the
 * CommonVariable singleton; they differ only in the log prefix.
 */
package app.ui.common;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;

import app.storage.Log;
import app.util.AppUtils;

public class LoginDataExceptionListener {

    public void onLoadException(Exception e) {
        // Checking first means the message string is built only when it will be logged.
        if (Log.isEnabled())
            Log.error("LoginDataExceptionListener", AppUtils.newBuilderWith("onLoadException: ").append(e.getMessage()).toString());
        CommonVariable.getInstance().saveException(e);
    }

    public void onZipAndSaveException(Exception e) {
        if (Log.isEnabled())
            Log.error("LoginDataExceptionListener", AppUtils.newBuilderWith("onZipAndSaveException: ").append(e.getMessage()).toString());
        CommonVariable.getInstance().saveException(e);
    }
}
