/*
 * Moves files and bytes between the app's base directory, its private files directory, content
 * URIs and the shared Download and Pictures folders. Two AsyncTasks copy a file or a content Uri
 * off the main thread and report the outcome to a TutorialVisibilityListener: onShow on success,
 * onHide on failure. The path builders format a numeric id as a zero-padded twelve-digit key and
 * pass three-digit slices of it to AppUtils under a category prefix. The read helpers check the
 * directory first and return null when it, the file or the decode fails. Encrypted files are
 * written through AES/CBC and read back through AppUtils.decrypt.
 */
package app.friend.invite.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;

import app.util.AppUtils;
import app.storage.FileUtil;
import app.storage.Log;
import app.ui.common.CipherParams;

public class FileDataManager {

	/**
	 * The copy runs in doInBackground and the callback runs in onPostExecute, so the callback sees
	 * only whether the whole copy finished.
	 */
	public static class CopyFileTask extends AsyncTask {

		public final TutorialVisibilityListener callback;

		public CopyFileTask(TutorialVisibilityListener listener) {
			callback = listener;
		}

		@Override
		public Object doInBackground(Object[] objects) {
			// The task expects the source path at index 0 and the destination path at index 1.
			String[] strings = (String[]) objects;
			String strSource = strings[0];
			String strDest = strings[1];

			boolean result = false;
			BufferedInputStream inBuff = null;
			BufferedOutputStream outBuff = null;

			try {
				inBuff = new BufferedInputStream(new FileInputStream(strSource));
				outBuff = new BufferedOutputStream(new FileOutputStream(strDest));

				int c;
				byte[] buff = new byte[8192];
				while ((c = inBuff.read(buff)) != -1) {
					outBuff.write(buff, 0, c);
				}
				// This line is reached only after the read loop hits end of stream, so a copy
				// broken off part way still returns false.
				result = true;
			} catch (IOException | NullPointerException ex ) {
				ex.printStackTrace();
			} finally {
				// The output is closed first, and closing a BufferedOutputStream flushes its
				// buffer. A failed close is only printed and does not change the returned result.
				if (outBuff != null) {
					try {
						outBuff.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}

				if (inBuff != null) {
					try {
						inBuff.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			return result;
		}

		@Override
		public void onPostExecute(Object objects) {
			// The boolean comes from doInBackground: true calls onShow and false calls onHide.
			boolean result = (boolean)objects;
			if ( result ) {
				callback.onShow();
			} else {
				callback.onHide();
			}
		}
	}

	/**
	 * Same flow as CopyFileTask, but the source is a content Uri. The task expects a Context, the
	 * Uri and the destination path in that order, and the work is done by copyUriToFile.
	 */
	public static class CopyUriTask extends AsyncTask {

		public final TutorialVisibilityListener callback;

		public CopyUriTask(TutorialVisibilityListener listener) {
			callback = listener;
		}

		@Override
		public Object doInBackground(Object[] objects) {
			Context context = (Context) objects[0];
			Uri sourceUri = (Uri)objects[1];
			String destFile = (String) objects[2];

			return copyUriToFile(context, sourceUri, destFile);
		}

		@Override
		public void onPostExecute(Object objects) {
			boolean result = (boolean)objects;
			if ( result ) {
				callback.onShow();
			} else {
				callback.onHide();
			}
		}
	}

	/** The whole content behind uri, or null when it can't be read. */
	public static byte[] readAll(ContentResolver resolver, Uri uri) {
		if (uri == null) {
			return null;
		}
		try (InputStream in = resolver.openInputStream(uri)) {
			// The resolver can return a null stream, which is treated the same as a uri that
			// cannot be read.
			if (in == null) {
				return null;
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			if (Log.isEnabled()) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Streams the content behind sourceUri into destFile, creating or overwriting that file. It
	 * returns true only when the loop reaches end of stream. A failure to open, read or write is
	 * printed and gives false.
	 */
	public static boolean copyUriToFile(Context context, Uri sourceUri, String destFile) {
		boolean result = false;
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;

		try {
			inBuff = new BufferedInputStream(context.getContentResolver().openInputStream(sourceUri));
			outBuff = new BufferedOutputStream(new FileOutputStream(destFile));
			int c;
			byte[] buff = new byte[8192];
			while ((c = inBuff.read(buff)) != -1) {
				outBuff.write(buff, 0, c);
			}
			result = true;
		} catch (IOException | NullPointerException ex ) {
			ex.printStackTrace();
		} finally {
			if (outBuff != null) {
				try {
					outBuff.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			if (inBuff != null) {
				try {
					inBuff.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		}

		return result;
	}

	/**
	 * A directory is emptied depth first and then removed itself. Anything that cannot be deleted
	 * now is marked for deletion when the VM exits. A null or missing file does nothing.
	 */
	public static void deleteRecursively( File file ) {
		if ( file != null && file.exists() ) {
			if ( file.isFile() ) {
				if ( file.exists() && !file.delete() ) {
					file.deleteOnExit();
				}
			} else {
				File[] files = file.listFiles();
				for ( int i = 0; i < files.length; ++i ) {
					deleteRecursively( files[i] );
				}

				if ( file.exists() && !file.delete() ) {
					file.deleteOnExit();
				}
			}
		}
	}

	/**
	 * The substring ranges are passed in the order 0..3, 6..9, 9..12, then 3..6. For id 123 the
	 * key is 000000000123, so the slices are 000, 000, 123 and 000. The temp entry under that path
	 * in the base directory is then deleted.
	 */
	public static void deleteRevolveTemp( long backgroundId ) {
		String idKey = formatIdKey(backgroundId);

		StringBuilder builder = AppUtils.newBuilderWith("Revolve/");
		AppUtils.appendSubstringSuffix(idKey, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 9, 12, builder, "/");
		String savePath = AppUtils.appendSubstring(idKey, 3, 6, builder);

		AppUtils.deleteFile( AppUtils.getBaseDir() + savePath + "/temp" );
	}

	/**
	 * Builds the path under Param/ with the same key slicing, then joins it with the twelve-digit
	 * index key. For id 1234567890 the key is 001234567890, so the slices are 001, 567, 890 and
	 * 234. Index 5 becomes 000000000005.
	 */
	public String getParamPath( long backgroundId, int paramIndex ) {
		String idKey = formatIdKey(backgroundId);
		String paramKey = formatIdKey(paramIndex);

		StringBuilder builder = AppUtils.newBuilderWith("Param/");
		AppUtils.appendSubstringSuffix(idKey, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 9, 12, builder, "/");
		String savePath = AppUtils.appendSubstring(idKey, 3, 6, builder);
		return AppUtils.appendWithAppName(new StringBuilder(), savePath, "/", paramKey);
	}

	/**
	 * Identical to getParamPath except that the prefix is Thumb/.
	 */
	public String getThumbPath( long backgroundId, int paramIndex ) {
		String idKey = formatIdKey(backgroundId);
		String paramKey = formatIdKey(paramIndex);

		StringBuilder builder = AppUtils.newBuilderWith("Thumb/");
		AppUtils.appendSubstringSuffix(idKey, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 9, 12, builder, "/");
		String savePath = AppUtils.appendSubstring(idKey, 3, 6, builder);
		return AppUtils.appendWithAppName(new StringBuilder(), savePath, "/", paramKey);
	}

	/**
	 * For id 1234567890 the slices here come out as 567, 001, 890 and 234.
	 */
	public String getSupplyPath( long backgroundId, int paramIndex ) {
		String idKey = formatIdKey(backgroundId);
		String paramKey = formatIdKey(paramIndex);

		// Supply paths put the 6..9 digits before the 0..3 digits
		StringBuilder builder = AppUtils.newBuilderWith("Supply/");
		AppUtils.appendSubstringSuffix(idKey, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idKey, 9, 12, builder, "/");
		String savePath = AppUtils.appendSubstring(idKey, 3, 6, builder);
		return AppUtils.appendWithAppName(new StringBuilder(), savePath, "/", paramKey);
	}

	public boolean fileExists( String fileName ) {
		File file = new File( fileName );
		return file.exists();
	}

	/**
	 * The two branches return different kinds of string: an absolute file path before Q, and a
	 * content Uri string from Q on. Any exception gives null.
	 */
	public String saveFile(Context context, String fileName, File bytes) {
		try {
			// Before Android 10 the file is copied straight into the public Download folder
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
				Calendar calendar = Calendar.getInstance();
				// The target subfolder is a six-digit year-and-month name, taken from the device
				// clock and the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM", Locale.getDefault());
				String nowDate = sdf.format(calendar.getTime());
				return copyFileToDownloads(context, nowDate, fileName, bytes);
			} else {
				return saveFileToDownloads( context, "WelvoRix", fileName, bytes);
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Writes bytes to the base directory plus path plus "/" plus fileName, overwriting any
	 * existing file. A failed mkdirs is only logged. The write is still attempted, and its
	 * exception becomes false.
	 */
	public final boolean writeFile(String path, String fileName, byte[] bytes ){
		boolean result = false;

		String saveBitmapDirectory = AppUtils.getBaseDir() + path;
		File dir = new File( saveBitmapDirectory );
		if ( !dir.exists() && !dir.mkdirs() ) {
			if (Log.isEnabled()) {
				Log.error("FileDataManager", "Make Dir Error");
			}
		}

		String saveBitmapPath = AppUtils.concatThreeStrings( saveBitmapDirectory, "/", fileName);
		File file = new File( saveBitmapPath );

		try {
			OutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();

			result = true;
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the whole file from the base directory plus path. A missing directory, or any failure
	 * to open or read, returns null rather than throwing.
	 */
	public final byte[] readFileData( String path, String fileName ) throws IOException {
		byte[] buf = null;

		String saveBitmapDirectory = AppUtils.getBaseDir() + path;
		File dir = new File( saveBitmapDirectory );

		if ( !dir.exists() ){
			return null;
		}

		String saveBitmapPath = AppUtils.concatThreeStrings( saveBitmapDirectory, "/", fileName);
		File file = new File( saveBitmapPath );

		FileInputStream in;
		try {
			in = new FileInputStream( file );
			int size = in.available();
			buf = new byte[size];
			in.read(buf);
			in.close();
		} catch ( Exception ex ) {
			return null;
		}

		return buf;
	}

	/**
	 * The directory is the app's files directory, then FileUtil.debugAssetDirName, then path. This
	 * is the same location that readEncryptedBitmap and readScaledBitmap read from.
	 */
	public final boolean saveEncryptedFile(Context context, String path, String fileName, byte[] bytes) throws IOException {
		String saveDirectory = AppUtils.appendTwoStrings(new StringBuilder().append(context.getFilesDir().getPath()), FileUtil.debugAssetDirName, path);
		File dir = new File( saveDirectory );
		if ( !dir.exists() && !dir.mkdirs() ) {
			if (Log.isEnabled()) {
				Log.error("FileDataManager", "saveBitmapLocalStorageEncode mkdirs failure:" + saveDirectory );
			}
		}

		File file = new File(dir.getAbsolutePath(), fileName);

		if ( Log.isEnabled() ) {
			Log.warn("FileDataManager", AppUtils.newBuilderWith("saveBitmapLocalStorageEncode: file.path:").append(file.getPath()).toString());
		}
		try {
			CipherParams params = AppUtils.getCipherParams();
			// PKCS5 padding always adds 1 to 16 bytes, so the file is the input rounded up to the
			// next multiple of 16. For example, 100 bytes become 112, and 96 bytes also become
			// 112.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, params.key, params.iv);
			byte[] enc = cipher.doFinal(bytes);

			OutputStream out = new FileOutputStream(file);
			out.write(enc);
			out.close();
		} catch ( Exception ex ) {
			ex.printStackTrace();
			// Any failure in the cipher or the file write returns false. A failed mkdirs alone
			// does not, because its only effect is the log line above.
			return false;
		}

		if ( Log.isEnabled() ) {
			Log.warn("FileDataManager", AppUtils.newBuilderWith("saveBitmapLocalStorageEncode: success:").append(file.getPath()).toString());
		}

		return true;
	}

	/**
	 * The base directory with "/Exception" appended, with no trailing separator.
	 */
	public static String getExceptionLogPath() {
		String exceptionPath = AppUtils.getBaseDir();
		exceptionPath += "/Exception";
		return exceptionPath;
	}

	/**
	 * Zero-pads to at least twelve characters: 42 becomes 000000000042. Ids longer than twelve
	 * digits are not shortened. Negative ids keep the sign inside the width, so -5 becomes
	 * -00000000005. The path builders slice up to index 12, so they rely on at least twelve
	 * characters.
	 */
	public static String formatIdKey( long id ) {
		return String.format("%012d", id );
	}

	/**
	 * Writes to the public Pictures subfolder named by file, overwriting any existing file. The
	 * media scanner is asked to index the file as JPEG only after the write succeeds.
	 */
	public final boolean saveImageToExternalStorage(Context context, String file, String fileName, byte[] bytes ) {
		String publicDirectory = Environment.getExternalStorageDirectory().getPath() + "/Pictures/WelvoRix/" + file;
		File dir = new File( publicDirectory );
		if ( !dir.exists() && !dir.mkdirs() ) {
			if (Log.isEnabled()) {
				Log.error("FileDataManager", "Make Dir Error");
			}
		}

		String savePicDirectory = AppUtils.concatThreeStrings(publicDirectory, "/", fileName );
		File outFile = new File(savePicDirectory);

		try {
			OutputStream out = new FileOutputStream(outFile);
			out.write(bytes);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		// The scan callback is null, so the method returns without waiting for indexing to finish.
		MediaScannerConnection.scanFile(context, new String[]{savePicDirectory}, new String[]{"image/jpeg"}, null);

		return true;
	}

	/**
	 * IS_PENDING 1 keeps the new entry hidden from other apps while the bytes are written. Setting
	 * it back to 0 publishes the entry. When the method returns normally the result is true, and
	 * I/O errors propagate as IOException.
	 */
	public final boolean saveImageToMediaStore(Context context, String file, String fileName, byte[] bytes ) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();

		contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/WelvoRix/" + file);
		contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

		Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
		OutputStream fos = resolver.openOutputStream(uri);
		fos.write(bytes);
		fos.close();

		contentValues.clear();
		contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
		resolver.update(uri, contentValues, null, null);

		return true;
	}

	/**
	 * Copies the file into Download/path through MediaStore and returns the new item's content Uri
	 * as a string. The size is the file's length, and the pending flag is handled the same way as
	 * in saveImageToMediaStore.
	 */
	public final String saveFileToDownloads(Context context, String path, String fileName, File bytes) throws IOException{
		String result = null;
		if ( Log.isEnabled() ) {
			Log.warn("saveFileToDownloads", "begin" );
		}
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();

		// probeContentType returns null when it cannot tell the type, and that null is stored as
		// the MIME type.
		String mimeType = Files.probeContentType(bytes.toPath());
		if ( Log.isEnabled() ) {
			Log.warn("saveFileToDownloads", "mimeType:" + mimeType );
		}
		contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.Downloads.MIME_TYPE, mimeType);
		contentValues.put(MediaStore.Downloads.SIZE, bytes.length());
		contentValues.put(MediaStore.Downloads.RELATIVE_PATH, "Download/" + path);
		contentValues.put(MediaStore.Downloads.IS_PENDING, 1);

		Uri uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

		try (OutputStream fos = resolver.openOutputStream(uri);
			 BufferedInputStream bi = new BufferedInputStream(new FileInputStream( bytes.getAbsoluteFile() ))) {
			byte[] buff = new byte[1024];
			int c;
			while (( c = bi.read(buff, 0, 1024)) != -1) {
				fos.write(buff, 0, c);
			}
			// Flushes before the try-with-resources block closes both streams, and only then is
			// the pending flag cleared.
			fos.flush();
		}

		contentValues.clear();
		contentValues.put(MediaStore.Downloads.IS_PENDING, 0);
		resolver.update(uri, contentValues, null, null);

		result = uri.toString();
		if ( Log.isEnabled() ) {
			Log.warn("saveFileToDownloads", "end "  + result );
		}

		return result;
	}

	/**
	 * Returns null when the source file is missing. Otherwise it copies the file into the public
	 * Download folder and never overwrites an existing file there.
	 */
	public final String copyFileToDownloads(Context context, String path, String fileName, File file) throws IOException{
		if ( !file.exists() ) {
			return null;
		}

		String result = Environment.getExternalStorageDirectory().getPath() + "/Download/" + path;
		File dir = new File( result );
		if ( !dir.exists() && !dir.mkdirs() ) {
			if (Log.isEnabled()) {
				Log.error("FileDataManager", "Make Dir Error");
			}
		}

		// A name without a dot gives index -1, and the whole name is then kept as the base name.
		int baseIndex = fileName.lastIndexOf('.');
		String extension = null;
		if ( baseIndex >= 0 ) {
			extension = fileName.substring(baseIndex + 1);
		}
		String baseFilename = baseIndex >= 0 ? fileName.substring(0, baseIndex) : fileName;
		// A trailing dot keeps its shape: for "a." the extension is empty and the suffix is ".",
		// so the name stays "a.".
		String suffix = extension != null ? "." + extension : "";

		String saveFilePath = result + "/" + baseFilename + suffix;
		File outFile = new File(saveFilePath);

		// Number the copy "name(n).ext" until an unused name is found
		int index = 1;
		while(outFile.exists())
		{
			// If report.pdf and report(1).pdf already exist, the loop stops at report(2).pdf.
			saveFilePath = AppUtils.appendTwoStrings(new StringBuilder().append(result).append("/").append(baseFilename).append("(").append(index), ")", suffix);
			outFile = new File(saveFilePath);
			index++;
		}

		FileChannel input = new FileInputStream(file).getChannel();
		FileChannel output = new FileOutputStream(outFile).getChannel();

		try {
			// The copy is a single channel transfer from offset 0 over the source's size. When the
			// transfer fails, both channels are closed before null is returned.
			input.transferTo(0, input.size(), output);
		} catch ( IOException iex ) {
			iex.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}

		String filename = outFile.getName();
		int lastIndex = filename.lastIndexOf('.');
		String extension2 = null;
		if ( lastIndex >= 0 ) {
			extension2 = filename.substring(lastIndex + 1);
		}
		String mimeType =  extension2 != null
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension2.toLowerCase())
				: null;

		if (mimeType == null) {
			mimeType = "file/*";
		}

		if ( mimeType.startsWith("image/") ) {
			MediaScannerConnection.scanFile(context, new String[]{saveFilePath}, new String[]{mimeType}, null);
		}

		// The path returned may carry the (n) suffix chosen above.
		return outFile.getAbsolutePath();
	}

	/**
	 * Reads the file from the base directory and decodes it. A missing directory or a read failure
	 * returns null. BitmapFactory also returns null for bytes it cannot decode.
	 */
	public final Bitmap readBitmap( String path, String fileName ) throws IOException, FileNotFoundException  {
		Bitmap bitmap = null;

		String saveBitmapDirectory = AppUtils.getBaseDir() + path;
		File dir = new File( saveBitmapDirectory );

		if ( !dir.exists() ){
			return null;
		}


		String saveBitmapPath = AppUtils.concatThreeStrings( saveBitmapDirectory, "/", fileName);
		File file = new File( saveBitmapPath );

		FileInputStream in;
		try {
			in = new FileInputStream(file);
			int size = in.available();
			byte[] buf = new byte[size];
			in.read(buf);
			in.close();

			bitmap = BitmapFactory.decodeByteArray(buf, 0, size);
		} catch ( Exception ex ) {
			return null;
		}

		return bitmap;
	}

	/**
	 * Same steps and the same null results as readFileData.
	 */
	public final byte[] readFile( String path, String fileName ) throws IOException {
		byte[] buf = null;

		String saveBitmapDirectory = AppUtils.getBaseDir() + path;
		File dir = new File( saveBitmapDirectory );

		if ( !dir.exists() ){
			return null;
		}

		String saveBitmapPath = AppUtils.concatThreeStrings( saveBitmapDirectory, "/", fileName);
		File file = new File( saveBitmapPath );

		FileInputStream in;
		try {
			in = new FileInputStream( file );
			int size = in.available();
			buf = new byte[size];
			in.read(buf);
			in.close();
		} catch ( Exception ex ) {
			return null;
		}

		return buf;
	}

	/**
	 * Reads from the files-directory location that saveEncryptedFile writes to, then decrypts the
	 * bytes before decoding. Any failure is printed and gives null.
	 */
	public final Bitmap readEncryptedBitmap(String path, String fileName, Context context ) throws IOException, FileNotFoundException {
		Bitmap bitmap = null;
		String saveBitmapDirectory = AppUtils.appendTwoStrings(new StringBuilder().append(context.getFilesDir().getPath()), FileUtil.debugAssetDirName, path);
		File dir = new File( saveBitmapDirectory );

		if ( !dir.exists() ){
			return null;
		}

		String saveBitmapPath = AppUtils.concatThreeStrings(saveBitmapDirectory, "/", fileName);
		File file = new File( saveBitmapPath );

		FileInputStream in;
		try {
			in = new FileInputStream( file );
			int size = in.available();
			byte[] buf = new byte[size];
			in.read(buf);
			in.close();
			byte[] buff = AppUtils.decrypt(buf);
			bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
		} catch ( Exception ex ) {
			ex.printStackTrace();
			return null;
		}

		return bitmap;
	}

	/**
	 * Reads and decrypts the same way as readEncryptedBitmap, then decodes at a pixel size
	 * converted from dp.
	 */
	public final Bitmap readScaledBitmap(Context context, String path, String fileName, float widthDp, float heightDp ) throws IOException, FileNotFoundException {
		Bitmap bitmap = null;

		String saveBitmapDirectory = AppUtils.appendTwoStrings(new StringBuilder().append(context.getFilesDir().getPath()), FileUtil.debugAssetDirName, path);
		File dir = new File( saveBitmapDirectory );

		if ( !dir.exists() ){
			return null;
		}

		String saveBitmapPath = AppUtils.concatThreeStrings( saveBitmapDirectory, "/", fileName);
		File file = new File( saveBitmapPath );

		FileInputStream in;
		try {
			in = new FileInputStream( file );
			int size = in.available();
			byte[] buf = new byte[size];
			in.read(buf);
			in.close();
			buf = AppUtils.decrypt(buf);

			float density = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 33 dp at
			// density 1.5 gives 49.5 + 0.5, which is 50 px.
			int width = (int)( widthDp * density + 0.5f );
			int height = (int)( heightDp * density + 0.5f );

			bitmap = AppUtils.decodeScaledBitmap( buf, width,height );
		} catch ( Exception ex ) {
			ex.printStackTrace();
			return null;
		}

		return bitmap;
	}

}
