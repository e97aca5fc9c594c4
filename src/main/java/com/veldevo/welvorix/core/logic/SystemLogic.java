/*
 * Uploads an error log to the server as a text file. With no text given, it reads the stored
 * exception.txt, and empty or unreadable content means nothing is sent. The file name is built
 * from the log type's prefix, the current minute and the user id. The reply's ret field decides
 * the outcome. On 200, the stored log is deleted when an app window was passed, and
 * showListener.onShown is called. The other exits call showListener.onHidden, except a null reply,
 * which is ignored.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.MarkerD;
import app.friend.invite.dialog.FileDataManager;
import app.model.ShowListener;
import app.net.ApiEndpoints;
import app.net.DownloadRequest;
import app.net.AsyncUploadRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class SystemLogic {
    /**
     * Uploads the stored log with no type prefix. appWindow must be non-null for the stored file
     * to be read.
     */
    public static void reportException(MarkerD appWindow,
                                       ShowListener showListener) {
        uploadExceptionData(null, EXCEPTION_LOG_TYPE.NONE, appWindow, showListener);
    }

    public static void uploadExceptionData(String errorLog,
                                           EXCEPTION_LOG_TYPE logType,
                                           MarkerD appWindow,
                                           ShowListener showListener) {
        // Only a missing errorLog makes the method read the file, and that needs appWindow;
        // without it there is nothing to send and the listener is told to hide.
        if (errorLog == null) {
            if (appWindow == null) {
                if (Log.isEnabled()) {
                    Log.error("SystemLogic", "uploadExceptionData: errorLog and appWindow are null.");
                }
                if (showListener != null) {
                    showListener.onHidden();
                }
                return;
            }

            final String filePath = CommonVariable.getInstance().fileStore.getExceptionLogPath() +
                    "/exception.txt";
            final File logFile = new File(filePath);
            if (logFile.exists()) {
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader(logFile));
                    final StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line gets a "\n" again, so the text ends with a newline even when
                        // the file did not.
                        builder.append(line + "\n");
                    }
                    errorLog = builder.toString();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A read failure drops the whole log rather than sending part of it.
                    errorLog = null;

                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (errorLog != null && errorLog.isEmpty()) {
                    errorLog = null;
                }

            } else {
                errorLog = null;
            }
        }

        if (Log.isEnabled()) {
            Log.warn("SystemLogic", "uploadExceptionData");
        }

        // An empty string passed by the caller is turned away here, the same as a missing file.
        if (errorLog == null || errorLog.isEmpty()) {
            if (showListener != null) {
                showListener.onHidden();
            }
            return;
        }

        final DownloadRequest asyncPost = RequestFactory.createDownloadRequest(
                new ResultCallback() {
                    @Override
                    public void onSuccess(String result) throws Exception {
                        // A null reply returns without notifying the listener.
                        if (result == null) {
                            return;
                        }

                        try {
                            if (Log.isEnabled()) {
                                Log.warn("SystemLogic", "uploadExceptionData: ret=" + result);
                            }

                            final JSONObject root = new JSONObject(result);
                            final int ret = root.getInt("ret");
                            // The stored file is deleted only after a 200, so a failed upload
                            // leaves it on disk to be sent again.
                            if (ret == 200) {
                                if (appWindow != null) {
                                    final String filePath = FileDataManager.getExceptionLogPath() + "/exception.txt";
                                    final File logFile = new File(filePath);
                                    FileDataManager.deleteRecursively(logFile);
                                }
                            }

                            if (showListener != null) {
                                if (ret == 200) {
                                    showListener.onShown();
                                    if (Log.isEnabled()) {
                                        Log.warn("SystemLogic", "uploadExceptionData: success");
                                    }

                                } else {
                                    showListener.onHidden();
                                    if (Log.isEnabled()) {
                                        Log.warn("SystemLogic", "uploadExceptionData: error=" + root.getString("error_msg"));
                                    }
                                }
                            }

                        } catch (Exception e) {
                            throw e;
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (showListener != null) {
                            showListener.onHidden();
                        }
                        e.printStackTrace();
                    }
                });
        // With no request object nothing can be sent, so the listener is told to hide.
        if (asyncPost == null) {
            if (Log.isEnabled()) {
                Log.error("SystemLogic", "uploadExceptionData: asyncPost is null.");
            }

            if (showListener != null) {
                showListener.onHidden();
            }
            return;
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        StringBuilder sb = new StringBuilder();
        // Example: CALL for user 42 gives "call_", then the 12-digit minute stamp, then "_42.txt".
        sb.append(logType.filePrefix).append(format.format(calendar.getTime())).append("_");
        sb.append(MainUserData.getInstance().userId);
        final String fileName = sb.append(".txt").toString();
        // Encoded with the platform's default charset.
        final byte[] datas = errorLog.getBytes();

        ((AsyncUploadRequest) asyncPost).files.put(fileName, datas);
        ((AsyncUploadRequest) asyncPost).execute(ApiEndpoints.UPLOAD_EXCEPTION);
    }

    /**
     * Prefixes that mark which kind of log an upload holds; NONE adds none.
     */
    public enum EXCEPTION_LOG_TYPE {
        NONE(""),
        UDP("udp_"),
        CALL("call_");

        public String filePrefix;

        EXCEPTION_LOG_TYPE(String filePrefix) {
            this.filePrefix = filePrefix;
        }
    }
}
