package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.db.SqliteWrapper;
import app.friend.invite.dialog.FileDataManager;
import app.storage.FileUtil;
import app.storage.Log;
import app.storage.cipher.CipherInputStream;
import app.storage.cipher.StreamReader;
import app.storage.cipher.StreamWriter;
import app.storage.cipher.XorCipher;
import app.stream.file.FileData;
import app.stream.file.FileIndex;
import app.stream.file.LocationData;
import app.stream.file.ReceivedFile;
import app.ui.common.CipherParams;
import app.ui.common.ClickableLinkSpan;
import app.ui.common.LoginDataExceptionListener;
import app.ui.common.SpanClickListener;
import app.welvorix.ExecutorFactory;
import app.welvorix.WelvorixNative;



import codec.base.Base64Encoder;
import codec.base.BaseNCodec;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.util.ImageType;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.net.entity.ResultData;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.measurement.internal.zzfw;

import crypto.text.Crypter;
import crypto.text.TextUtils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AppUtils {

    /**
     * The native engine, its crypter and its executor factory: all three are the one
     * PlatformWrapper, which sets them when it is constructed.
     */
    public static WelvorixNative welvorixNative;
    public static Crypter crypter;
    public static ExecutorFactory executorFactory;

    /**
     * Returns newVal + (progress - oldVal) * oldScale. For example, (5, 2, 3, 1) gives 1 + 3*3 =
     * 10.
     */
    public static float scaleAndOffsetFloat(float progress, float oldVal, float oldScale, float newVal) {
        return newVal + (progress - oldVal) * oldScale;
    }

    /**
     * Returns D + A*B/C with integer division, truncated toward zero. For example, (7, 3, 2, 1)
     * gives 1 + 21/2 = 11. A C of 0 throws ArithmeticException, and A*B can overflow int.
     */
    public static int scaleAndOffsetInt(int A, int B, int C, int D) {
        return D + (A * B) / C;
    }

    public static long getJsonLong(JSONObject json, String key) throws JSONException {
        // Accepts either a numeric or a string JSON value by parsing its text. A non-numeric value
        // throws NumberFormatException.
        return Long.parseLong(json.get(key).toString());
    }

    public static View inflateLayout(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /**
     * This recycles the parcel after reading, so the caller must not use the parcel again.
     */
    public static IObjectWrapper readBinderWrapper(Parcel parcel) {
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    /**
     * sizeHint only sets the builder's initial capacity. It does not limit the length.
     */
    public static String concatWithInt(int sizeHint, String prefix, int number) {
        return new StringBuilder(sizeHint).append(prefix).append(number).toString();
    }

    public static String concatMixed(int sizeHint, String str1, int num1, String str2, int num2) {
        return new StringBuilder(sizeHint).append(str1).append(num1).append(str2).append(num2).toString();
    }

    public static String concatThree(int sizeHint, String x, String y, String z) {
        return new StringBuilder(sizeHint).append(x).append(y).append(z).toString();
    }

    public static String appendRecyclerInfo(RecyclerView recycler, StringBuilder sb) {
        // This appends to the caller's builder and returns the whole contents, not only the
        // appended part.
        sb.append(" ").append(recycler).append(", adapter:").append(recycler.getAdapter())
                .append(", layout:").append(recycler.getLayoutManager()).append(", context:").append(recycler.getContext());

        return sb.toString();
    }

    public static String concatStringInt(String str, int number) {
        return str + number;
    }

    /**
     * Throws StringIndexOutOfBoundsException if start or end is outside the source or in the wrong
     * order.
     */
    public static String appendSubstring(String source, int start, int end, StringBuilder sb) {
        sb.append(source.substring(start, end));
        return sb.toString();
    }

    public static String concatStringLong(String str, long number) {
        return str + number;
    }

    public static String concatLongInt(String str1, long num1, String str2, int num2) {
        return str1 + num1 + str2 + num2;
    }

    public static String concatUri(String str, Uri uri) {
        return str + uri;
    }

    public static String concatFragment(String str, Fragment fragment, String suffix) {
        return str + fragment + suffix;
    }

    public static String concatStrings(String str1, String str2) {
        return str1 + str2;
    }

    public static String concatThreeStrings(String str1, String str2, String str3) {
        return str1 + str2 + str3;
    }

    public static String appendTwo(String prefix, StringBuilder sb, String suffix) {
        // Calling toString on a null prefix throws NullPointerException, unlike the other append
        // helpers, which would append "null".
        sb.append(prefix.toString());
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendIntString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendLongString(StringBuilder sb, long value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Used by ParcelVersionedParcel to build the indented prefix for sub-parcels.
     */
    public static String appendTwoStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThreeStrings(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder newBuilderWith(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderIntStr(String str1, int num, String str2) {
        return new StringBuilder().append(str1).append(num).append(str2);
    }

    public static StringBuilder newBuilderMixed(String a, int b, String c, long d) {
        return new StringBuilder().append(a).append(b).append(c).append(d);
    }

    public static StringBuilder newBuilderLongStr(String str, long number, String suffix) {
        return new StringBuilder().append(str).append(number).append(suffix);
    }

    /**
     * str1 and str2 are each wrapped in an immutable one-element list. If keys repeat, a later put
     * replaces an earlier one.
     */
    public static void putLists(SparseArray sparse,
                                int key1, List list1,
                                String str1, int key2, String str2, int key3) {
        sparse.put(key1, list1);
        sparse.put(key2, Collections.singletonList(str1));
        sparse.put(key3, Collections.singletonList(str2));
    }

    public static void logResult(ResultData result, StringBuilder sb, String msg, String tag) {
        sb.append(result.getError_code());
        sb.append(msg);
        sb.append(result.getMessage());
        Log.log(tag, sb.toString());
    }

    public static void logInfo(zzfw owner, String message) {
        owner.zzr().zzv().zza(message);
    }

    public static void appendSubstringSuffix(String str, int start, int end, StringBuilder sb, String suffix) {
        sb.append(str.substring(start, end));
        sb.append(suffix);
    }

    /**
     * Keys are stored in argument order, so with duplicate keys the last string wins.
     */
    public static void putSingletonLists(String first, SparseArray sparse,
                                         int key1, String s1, int key2, String s2, int key3, String s3, int key4) {
        sparse.put(key1, Collections.singletonList(first));
        sparse.put(key2, Collections.singletonList(s1));
        sparse.put(key3, Collections.singletonList(s2));
        sparse.put(key4, Collections.singletonList(s3));
    }

    public static void putPair(String first, String second, SparseArray sparse, int key) {
        sparse.put(key, new Pair<>(first, second));
    }

    /**
     * Shows the length of str, not the string itself, followed by suffix and number.
     */
    public static void showLengthText(String str, StringBuilder sb, String suffix, int number, TextView view) {
        sb.append(str.length());
        sb.append(suffix);
        sb.append(number);
        view.setText(sb.toString());
    }

    public static void appendStringLongString(StringBuilder sb, String prefix, long num, String suffix) {
        sb.append(prefix);
        sb.append(num);
        sb.append(suffix);
    }

    public static void appendStringsLong(StringBuilder sb, String a, String b, long num) {
        sb.append(a);
        sb.append(b);
        sb.append(num);
    }

    public static void appendFourStrings(StringBuilder sb, String s1, String s2, String s3, String s4) {
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        sb.append(s4);
    }

    public static int lengthPlus(String str, int offset) {
        // String.valueOf turns a null str into "null", which counts as 4.
        return String.valueOf(str).length() + offset;
    }

    public static String appendWithAppName(StringBuilder builder, String prefix, String mid, String suffix) {
        // The app's base folder is placed before all the other parts.
        builder.append(getBaseDir());
        builder.append(prefix);
        builder.append(mid);
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilderTwo(String str1, String str2) {
        return new StringBuilder().append(str1).append(str2);
    }

    public static StringBuilder newBuilderThree(String str1, String str2, String str3) {
        return new StringBuilder().append(str1).append(str2).append(str3);
    }

    public static void logError(zzfw owner, String message) {
        owner.zzr().zzf().zza(message);
    }

    public static void deleteFile(String path) {
        // Deletes the whole tree under path, not only a single file.
        FileDataManager.deleteRecursively(new File(path));
    }

    public static void logDebugLong(String prefix, long number, String tag) {
        // This logs at warning level despite the method's name.
        Log.warn(tag, prefix + number);
    }
    public static void logBuilderInt(StringBuilder builder, int value, String tag) {
        builder.append(value);
        Log.log(tag, builder.toString());
    }
    public static StringBuilder newBuilderLongIntStr(String prefix, long a, String mid, int b) {
        return new StringBuilder().append(prefix).append(a).append(mid).append(b);
    }
    public static void logBuilderLong(StringBuilder builder, long value, String tag) {
        builder.append(value);
        // This logs at error level despite the method's name.
        Log.error(tag, builder.toString());
    }
    public static void logWarning(zzfw owner, String message) {
        owner.zzr().zzi().zza(message);
    }

    // ---- theme colours ----

    /**
     * The colour a theme attribute (for example R.attr.colorPrimary) resolves to in the theme.
     */
    public static int resolveThemeColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The colours of several theme attributes, in the order of attrs.
     */
    public static int[] resolveThemeColors(Resources.Theme theme, int[] attrs) {
        int[] colors = new int[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            colors[i] = resolveThemeColor(theme, attrs[i]);
        }
        return colors;
    }

    // ---- dates ----

    /**
     * A post time as the lists show it: the time of day for today, the month and day for this
     * year, and the full date for older posts; nothing for a time of 0 (a room with no post yet).
     */
    public static String formatPostTime(long time) {
        if (time <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar post = Calendar.getInstance();
        post.setTimeInMillis(time);
        String pattern;
        if (now.get(Calendar.YEAR) != post.get(Calendar.YEAR)) {
            pattern = "yyyy/MM/dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != post.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM/dd";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A date with its time, for example "2020/04/01 18:05".
     */
    public static String formatDateTime(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    // ---- post contents ----

    /**
     * The text a list shows for the latest post of a room up to postAt (0: the latest of all),
     * or "" when the room has none.
     */
    public static String getRoomPostSummary(Context context, long roomId, long postAt) {
        ChatLogData log = SqliteWrapper.getInstance().getLatestChatLog(context, roomId, postAt);
        return log == null ? "" : getPostSummary(context, log);
    }

    /**
     * The text a list shows for a post: a text post's own text (a fixed label while it is
     * masked), a fixed label for the other post types.
     */
    public static String getPostSummary(Context context, ChatLogData log) {
        switch (log.getPostType()) {
            case 0:
                return log.isMask() ? context.getString(R.string.gcm_text) : log.getPostContent();
            case 3:
                return context.getString(R.string.gcm_stamp);
            case 4:
                return context.getString(R.string.gcm_image);
            case 28:
                return context.getString(R.string.gcm_location);
            case 29:
                return context.getString(R.string.gcm_file);
            case 32:
                return context.getString(R.string.gcm_contact);
            case 33:
                return context.getString(R.string.call_call_history);
            case 35:
                return context.getString(R.string.gcm_questionnaire);
            default:
                return log.getPostContent();
        }
    }

    /**
     * The stamp of a stamp post ({"stamp_id", "index"}), or null when the content is not one;
     * reportError logs that case.
     */
    public static Stamp parseStamp(String content, boolean reportError) {
        try {
            JSONObject json = new JSONObject(content);
            return new Stamp(json.getLong("stamp_id"), json.getInt("index"));
        } catch (JSONException | NullPointerException e) {
            if (reportError && Log.isEnabled()) {
                Log.error("AppUtils", "parseStamp: " + e.getMessage() + " content:" + content);
            }
            return null;
        }
    }

    /**
     * The user of a contact post ({"user_id", "name", "text"}); the text is carried in url.
     */
    public static ReceivedFile parseReceivedFile(String content) {
        JSONObject json = toJSONObject(content);
        return new ReceivedFile(json.optLong("user_id"), json.optString("name", ""), json.optString("text", ""));
    }

    /**
     * The place of a location post ({"name", "latitude", "longitude", "zoom"}); the name is null
     * when the content is not one.
     */
    public static LocationData parseLocationData(String content) {
        JSONObject json = toJSONObject(content);
        return new LocationData(json.has("name") ? json.optString("name") : null,
                json.optDouble("latitude", 0.0), json.optDouble("longitude", 0.0),
                (float) json.optDouble("zoom", 0.0));
    }

    /**
     * The file of a file post ({"name", "size", "path", "thumbnail"}).
     */
    public static FileData parseFileData(String content) {
        JSONObject json = toJSONObject(content);
        return new FileData(json.optString("name", ""), json.optString("size", "0"),
                json.optString("path", ""), json.optBoolean("thumbnail", false));
    }

    /**
     * The temporary file name and dominant colour of an image post ({"name", "index"}); the index
     * is -1 when the content names none.
     */
    public static FileIndex parseImageIndex(String content) {
        JSONObject json = toJSONObject(content);
        return new FileIndex(json.optString("name", ""), json.optInt("index", -1));
    }

    /**
     * The question of a questionnaire post ({"message"}).
     */
    public static String parseQuestionMessage(String content) {
        return toJSONObject(content).optString("message", "");
    }

    private static JSONObject toJSONObject(String content) {
        try {
            return new JSONObject(content);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * The dominant colour of an image post, kept as its 0xRRGGBB value, as an opaque colour.
     */
    public static int getDominantColor(int index) {
        return 0xFF000000 | (index & 0xFFFFFF);
    }

    /**
     * True when the dominant colour is dark (its luma is below the middle).
     */
    public static boolean isDominantBlack(int index) {
        int luma = (Color.red(index) * 299 + Color.green(index) * 587 + Color.blue(index) * 114) / 1000;
        return luma < 128;
    }

    // ---- images ----

    /**
     * The size and type of an image file, read without decoding its pixels; outWidth and
     * outHeight are -1 when the file is no image.
     */
    public static BitmapFactory.Options decodeImageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The factor that turns an image's pixel size into its size in the chat: one pixel per dp,
     * shrunk so that the longer side is at most 200 dp; 0 when the size is unknown.
     */
    public static float getDisplayCoefficient(Resources resources, int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0f;
        }
        float density = resources.getDisplayMetrics().density;
        float longest = Math.max(width, height);
        return Math.min(density, 200f * density / longest);
    }

    /**
     * The format of an image file, told from its first bytes.
     */
    public static ImageType.Format getImageFormat(File file) throws IOException {
        byte[] head = new byte[12];
        int length;
        InputStream in = new FileInputStream(file);
        try {
            length = in.read(head);
        } finally {
            in.close();
        }
        if (length >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            return ImageType.Format.JPEG;
        }
        if (length >= 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return ImageType.Format.PNG;
        }
        if (length >= 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return ImageType.Format.GIF;
        }
        if (length >= 2 && head[0] == 'B' && head[1] == 'M') {
            return ImageType.Format.BMP;
        }
        if (length >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return ImageType.Format.WEBP;
        }
        return ImageType.Format.UNKNOWN;
    }

    /**
     * The rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of an image file asks
     * for; 0 when the file has none or cannot be read.
     */
    public static int getImageRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The size of a file in bytes (0 when there is none).
     */
    public static int getImageFileSize(String path) {
        return (int) new File(path).length();
    }

    /**
     * The bitmap as PNG bytes.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes image bytes at width x height pixels, sampling down first so that no more pixels
     * than needed are decoded; null when the bytes are no image.
     */
    public static Bitmap decodeScaledBitmap(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap sampled = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (sampled == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(sampled, width, height, true);
    }

    // ---- file storage ----

    /**
     * The folder the app keeps its files in, ending with "/": its own external files folder from
     * Android 10 on, its folder on the shared storage before.
     */
    public static String getBaseDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getStorageDir(BaseApplication.instance);
        }
        return getLegacyStorageDir();
    }

    /**
     * The app's folder on the shared external storage, used up to Android 9.
     */
    public static String getLegacyStorageDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/" + BaseApplication.instance.getPackageName() + "/";
    }

    /**
     * The app's own external files folder (its internal files folder when there is no external
     * storage), used from Android 10 on.
     */
    public static String getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getPath() + "/";
    }

    /**
     * The folder the camera app writes a new photo to: from Android 7 on, where a file URI may not
     * leave the app, the app's own Pictures folder, which the manifest's FileProvider shares; DCIM
     * before.
     */
    public static File getCameraDir(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * The URI the camera app is given for a file in getCameraDir.
     */
    public static Uri getCameraOutputUri(Context context, File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
    }

    /**
     * The key and IV of the AES/CBC encryption of the app's stored images, derived from the
     * package name.
     */
    public static CipherParams getCipherParams() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(BaseApplication.instance.getPackageName().getBytes(StandardCharsets.UTF_8));
        return new CipherParams(new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
    }

    /**
     * Decrypts data that FileDataManager stored with getCipherParams().
     */
    public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        CipherParams params = getCipherParams();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, params.key, params.iv);
        return cipher.doFinal(data);
    }

    /**
     * Writes an object to path, zipped and enciphered with the file's XorCipher; a failure goes to
     * errorHandler.
     */
    public static void saveObject(String path, StreamWriter writer, LoginDataExceptionListener errorHandler) {
        File file = new File(path);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(bytes);
            writer.writeTo(zip);
            zip.close();
            byte[] data = bytes.toByteArray();
            new XorCipher(XorCipher.keyFromFile(file), data.length).decrypt(data, 0, data.length);
            FileUtil.ensureDir(file.getParentFile());
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            if (errorHandler != null) {
                errorHandler.onZipAndSaveException(e);
            }
        }
    }

    /**
     * Reads an object that saveObject wrote to path; false, after telling errorHandler, when it
     * cannot be read.
     */
    public static boolean loadObject(String path, StreamReader reader, LoginDataExceptionListener errorHandler) {
        try {
            InputStream in = new GZIPInputStream(new CipherInputStream(new File(path)));
            try {
                reader.readFrom(in);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            if (errorHandler != null) {
                errorHandler.onLoadException(e);
            }
            return false;
        }
    }

    // ---- sounds ----

    /**
     * A sound pool for maxStreams sounds on the given AudioManager stream.
     */
    public static SoundPool createSoundPool(int maxStreams, int streamType) {
        return new SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                .build();
    }

    /**
     * Plays a loaded sound once; returns its stream id (0 when it could not start).
     */
    public static int playSound(SoundPool soundPool, int soundId) {
        return soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Plays a loaded sound in a loop until its stream is stopped; returns the stream id.
     */
    public static int startSound(SoundPool soundPool, int soundId) {
        return soundPool.play(soundId, 1.0f, 1.0f, 0, -1, 1.0f);
    }

    // ---- views ----

    /**
     * Sets up a search field: its listener, its text colour, its input filters (none when null)
     * and whether it shows a submit button.
     */
    public static void setupSearchView(SearchView searchView, int textColorId, boolean submitButton,
                                       SearchView.OnQueryTextListener listener, InputFilter[] filters) {
        searchView.setOnQueryTextListener(listener);
        searchView.setSubmitButtonEnabled(submitButton);
        Context context = searchView.getContext();
        int textId = context.getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView text = searchView.findViewById(textId);
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(context, textColorId));
            if (filters != null) {
                text.setFilters(filters);
            }
        }
    }

    /**
     * The text with each string of links (the first place it appears) made a clickable link that
     * reports its key to listener, drawn in the given colours.
     */
    public static CharSequence createLinkText(String text, SparseArray<String> links, SpanClickListener listener,
                                              int normalColor, int normalBackground, int pressedBackground,
                                              int pressedColor) {
        SpannableString spannable = new SpannableString(text);
        for (int i = 0; i < links.size(); i++) {
            String link = links.valueAt(i);
            int start = text.indexOf(link);
            if (start < 0) {
                continue;
            }
            ClickableLinkSpan span = new ClickableLinkSpan(links.keyAt(i), listener);
            span.normalColor = normalColor;
            span.normalBackground = normalBackground;
            span.pressedBackground = pressedBackground;
            span.pressedColor = pressedColor;
            spannable.setSpan(span, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    // ---- system ----

    /**
     * Starts the service every day at hour:minute with the extras; requestCode tells the alarms
     * apart, and an alarm with the same service and code replaces this one or cancels it.
     */
    public static void scheduleServiceAlarm(Context context, Class<?> serviceClass, int hour, int minute,
                                            int requestCode, Bundle extras) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Throws IllegalArgumentException when the condition does not hold.
     */
    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    // ---- texts ----

    /**
     * A name as the app keeps it (TextUtils2.normalizeText), or null for null.
     */
    public static String normalizeString(String text) {
        return text == null ? null : TextUtils2.normalizeText(text);
    }

    /**
     * The JSON text of a packet body: peers send it as it is or in Base64.
     */
    public static String decodeBody(String body) {
        String text = body.trim();
        if (text.startsWith("{") || text.startsWith("[")) {
            return text;
        }
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        Base64Encoder codec = new Base64Encoder(0, null, false);
        BaseNCodec.Context2 context = new BaseNCodec.Context2();
        codec.decode(in, 0, in.length, context);
        codec.decode(in, 0, -1, context);
        byte[] out = new byte[context.pos - context.readPos];
        codec.readResults(out, 0, out.length, context);
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * The numbers as an int array, in the collection's order.
     */
    public static int[] toIntArray(Collection<Integer> values) {
        int[] array = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            array[i++] = value;
        }
        return array;
    }

    /**
     * The "_data" column (the file path) of the first row the content query gives, or null when
     * there is none.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The sample size for decoding an image whose bounds are in options: it brings the shorter
     * side down to about minSideLength, or further while more than maxNumOfPixels pixels would
     * remain; rounded up to a power of two (a multiple of 8 above 8).
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lower = Math.max(1, (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels)));
        int upper = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        int initial = upper < lower ? lower : upper;
        if (initial > 8) {
            return (initial + 7) / 8 * 8;
        }
        int sampleSize = 1;
        while (sampleSize < initial) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }

    /**
     * The file name of a file post, or null when the post is no file post or names no file.
     */
    public static String getFileName(ChatLogData log) {
        if (log.getPostType() != 29) {
            return null;
        }
        String name = parseFileData(log.getPostContent()).fileName;
        return name.isEmpty() ? null : name;
    }
}
