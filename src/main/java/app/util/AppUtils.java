package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import b.x.t;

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
        // The result of t.a() is placed before all the other parts.
        builder.append(t.a());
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
}
