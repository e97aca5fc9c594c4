/*
 * Fetches and uploads images on the app's image server. The static preload methods walk a list of
 * users or rooms and skip entries whose icon or curtain path equals the path already cached in the
 * chat event handler. They download the first entry that differs and resume at the next index only
 * when the download callback runs the chained Runnable, so each chain has one download in flight.
 * downloadImage starts one thread per request and transforms PNG bytes from the uploads2 area in
 * place with XorCipher before handing them on; uploadImage applies the same transform in release
 * mode before a multipart post. Stamp paths come from a zero-padded 12-digit id split into three
 * directory levels.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatEventHandler;
import app.model.BinaryListener;
import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.CallbackHolder;
import app.net.DownloadCallback;
import app.net.DownloadRequest;
import app.net.DownloadTask;
import app.net.ImageRequest;
import app.net.AsyncPostRequest;
import app.net.AsyncUploadRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.storage.cipher.XorCipher;
import crypto.text.TextUtils2;

/**
 * The static download helpers all reach the network through the lazily created shared instance
 * returned by getInstance.
 */
public class ImageManager {
	public static ImageManager instance = null;
	
	/**
	 * Synchronized so that two threads calling at once cannot both see null and each create an
	 * instance.
	 */
	public static synchronized ImageManager getInstance()
	{
		if( instance == null )
		{
			instance = new ImageManager();
		}
		
		return instance;
	}
	
	/**
	 * Picks the release or dev upload endpoint in getEndpoint, and when true turns on the byte
	 * transform in uploadImage; downloads decide on the transform from the URL instead.
	 */
	public static boolean useRelease = true;
	public static final String baseUrl = ApiEndpoints.IMAGE_BASE_URL;
	public static ImageRequest getEndpoint()
	{
		return (useRelease) ? ApiEndpoints.UPLOAD_IMAGE: ApiEndpoints.UPLOAD_IMAGE_DEV;
	}
	
	
	/**
	 * Example: stampId 123456789012 gives baseUrl +
	 * /stamp/123/234/345/stamp_123456789012/main.png.
	 */
	public String getStampPath(long stampId)
	{
		String fileName = "stamp_";
		fileName += String.format("%012d", stampId);
		fileName += "/main.png";
		
		return baseUrl + "/stamp" + "/" + getStampDir(stampId) + fileName;
	}
	
	/**
	 * Hashes the UTF-8 bytes and writes each digest byte as two lowercase hex digits, high nibble
	 * first, so the 16-byte MD5 yields 32 characters; a byte 0xA3 becomes "a3". A missing MD5
	 * provider is rethrown as an unchecked exception.
	 */
	public static String md5Hex(String str)
	{
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
		
		byte[] digest = m.digest( str == null ? null : str.getBytes(StandardCharsets.UTF_8));
		char[] hexChars = "0123456789abcdef".toCharArray();

		char[] result = new char[digest.length << 1];
		int index = 0;
		for (int i = 0; i < digest.length; i++) {
			result[index++] = hexChars[(digest[i] & 0xF0) >>> 4];
			result[index++] = hexChars[digest[i] & 0xF];
		}
		
		return new String(result);
	}
	
	
	/**
	 * Compares path with the cached room icon path stored under key time. On a match the runnable
	 * runs synchronously on the calling thread; otherwise it is passed with the download to
	 * ImageCacheCallback.
	 */
	public static void loadStampTab(long time, String path, final Runnable runnable)
	{
		ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;
		
		String cache = evHandler.getCachedRoomIconPath(time);
		if( (cache != null) && path.equals(cache) )
		{
			if( runnable != null )
			{
				runnable.run();
			}
			return;
		}
		
		ImageManager mgr = ImageManager.getInstance();
		mgr.downloadImage( new ImageRequest(baseUrl, path), new ImageCacheCallback(time, path, runnable));
	}
	
	/**
	 * Finds the first user from index i whose non-empty icon path differs from the cached one and
	 * downloads that icon. The Runnable handed to CacheSaveCallback resumes at i+1, and that call
	 * repeats the skip. Users with no icon or an up-to-date cache are never downloaded, and an
	 * index at or past the end ends the chain.
	 */
	public static void preloadUserIcons(final ArrayList<UserData> users, final int i )
	{
		if( users.size() <= i )
		{
			return;
		}
		UserData user = users.get(i);
		
		String path = user.getIconPath();
		if( (path == null) || path.isEmpty() )
		{
			// The current user has no icon, so scan forward for the first user that needs a
			// download and recurse there; if there is none, the chain ends without any download.
			for( int j=i+1; j<users.size(); j++ )
			{
				user = users.get(j);
				
				String path2 = user.getIconPath();
				if( (path2 != null) && !path2.isEmpty() )
				{
					long userId = user.getId();

					ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;

					String cache = evHandler.getCachedUserIconPath(userId);
					if( (cache == null) || !path2.equals(cache) )
					{
						preloadUserIcons(users, j);
						return;
					}
				}
			}
			return;
		}
		
		final long userId = user.getId();
		
		ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;

		String cache = evHandler.getCachedUserIconPath(userId);
		// The icon is already cached, so this uses the same forward scan as the empty-path case.
		if( (cache != null) && path.equals(cache) )
		{
			for( int j=i+1; j<users.size(); j++ )
			{
				user = users.get(j);
				
				String path2 = user.getIconPath();
				if( (path2 != null) && !path2.isEmpty() )
				{
					long userId2 = user.getId();

					ChatEventHandler evHandler2 = WelvorixLogic.getInstance().eventHandler;

					String cache2 = evHandler2.getCachedUserIconPath(userId2);
					if( (cache2 == null) || !path2.equals(cache2) )
					{
						preloadUserIcons(users, j);
						return;
					}
				}
			}
			return;
		}
		
		// Continues the chain only if CacheSaveCallback invokes it after the download; the size
		// check skips a call that would return at once anyway.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if( users.size() <= i+1 )
				{
					return;
				}
				preloadUserIcons(users, i+1);
			}
		};
		
		ImageManager mgr = ImageManager.getInstance();
		mgr.downloadImage( new ImageRequest(baseUrl, path), new CacheSaveCallback(userId, path, run));
	}
	
	/**
	 * Same chaining as preloadUserIcons, but keyed by room id against the cached room icon path,
	 * with ImageCacheCallback continuing the chain.
	 */
	public static void preloadRoomIcons(final ArrayList<RoomData> rooms, final int i )
	{
		if( rooms.size() <= i )
		{
			return;
		}
		
		RoomData room = rooms.get(i);
		
		String path = room.getIconPath();
		
		if( (path == null) || path.isEmpty() )
		{
			for( int j=i+1; j<rooms.size(); j++ )
			{
				room = rooms.get(j);
				
				String path2 = room.getIconPath();
				if( (path2 != null) && !path2.isEmpty() )
				{
					long roomId = room.getId();

					ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;

					String cache = evHandler.getCachedRoomIconPath(roomId);
					if( (cache == null) || !path2.equals(cache) )
					{
						preloadRoomIcons(rooms, j);
						return;
					}
				}
			}
			return;
		}
		
		final long roomId = room.getId();
		
		ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;

		String cache = evHandler.getCachedRoomIconPath(roomId);
		if( (cache != null) && path.equals(cache) )
		{
			for( int j=i+1; j<rooms.size(); j++ )
			{
				room = rooms.get(j);
				
				String path2 = room.getIconPath();
				
				if( (path2 != null) && !path2.isEmpty() )
				{
					long roomId2 = room.getId();

					ChatEventHandler evHandler2 = WelvorixLogic.getInstance().eventHandler;

					String cache2 = evHandler2.getCachedRoomIconPath(roomId2);
					if( (cache2 == null) || !path2.equals(cache2) )
					{
						preloadRoomIcons(rooms, j);
						return;
					}
				}
			}
		
			return;
		}
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if( rooms.size() <= i+1 )
				{
					return;
				}
				preloadRoomIcons(rooms, i+1);
			}
		};
			
		
		ImageManager mgr = ImageManager.getInstance();
		mgr.downloadImage( new ImageRequest(baseUrl, path), new ImageCacheCallback(roomId, path, run));
	}
	
	/**
	 * Checks getCachedUserIconPath using the stamp id as key. A hit runs the runnable at once; a
	 * miss passes it with the download to CacheSaveCallback.
	 */
	public static void loadStampImage(long stampId, String path, final Runnable runnable)
	{
		ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;
		
		String cache = evHandler.getCachedUserIconPath(stampId);
		if( (cache != null) && path.equals(cache) )
		{
			if( runnable != null )
			{
				runnable.run();
			}
			return;
		}
		
		ImageManager mgr = ImageManager.getInstance();
		mgr.downloadImage( new ImageRequest(baseUrl, path), new CacheSaveCallback(stampId, path, runnable));
	}
	
	/**
	 * Curtain variant keyed by time: a hit runs the runnable synchronously, and a miss downloads
	 * through KeyedBytesCallback with the runnable attached.
	 */
	public static void loadCurtainImage(long time, String path, final Runnable runnable)
	{
		ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;
		
		String cache = evHandler.getCachedCurtainPath(time);
		if( (cache != null) && path.equals(cache) )
		{
			if( runnable != null )
			{
				runnable.run();
			}
		}
		else
		{
			ImageManager mgr = ImageManager.getInstance();
			mgr.downloadImage( new ImageRequest(baseUrl, path), new KeyedBytesCallback(time, path, runnable));
		}
	}
	
	/**
	 * A room is downloaded only when its curtain path is non-null and differs from the cached one;
	 * unlike the icon chains, an empty string is not skipped. The Runnable resumes at i+1 once
	 * KeyedBytesCallback runs it.
	 */
	public static void preloadRoomCurtains(final ArrayList<RoomData> rooms, final int i )
	{
		if( rooms.size() <= i )
		{
			return;
		}
		
		RoomData room = rooms.get(i);
		
		String path = room.getCurtainPath();
		
		if( path != null )
		{
			final long roomId = room.getId();
			
			ChatEventHandler evHandler = WelvorixLogic.getInstance().eventHandler;
			
			String cache = evHandler.getCachedCurtainPath(roomId);
			if( (cache == null) || !path.equals(cache) )
			{
				Runnable run = new Runnable() {
					@Override
					public void run() {
						if( rooms.size() <= i+1 )
						{
							return;
						}
						preloadRoomCurtains(rooms, i+1);
					}
				};
				
				ImageManager mgr = ImageManager.getInstance();
				mgr.downloadImage( new ImageRequest(baseUrl, path), new KeyedBytesCallback(roomId, path, run));
				return;
			}
		}
		
		// カーテン未設定またはキャッシュ済みの部屋は飛ばす
		for( int j=i+1; j<rooms.size(); j++ )
		{
			room = rooms.get(j);
			
			String path2 = room.getCurtainPath();
			if( path2 != null )
			{
				long roomId2 = room.getId();
				
				ChatEventHandler evHandler2 = WelvorixLogic.getInstance().eventHandler;
				
				String cache2 = evHandler2.getCachedCurtainPath(roomId2);
				if( (cache2 == null) || !path2.equals(cache2) )
				{
					preloadRoomCurtains(rooms, j);
					return;
				}
			}
		}
	}
	
	/**
	 * Example: id 5 gives baseUrl + /stamp/000/000/000/stamp_000000000005/tab.png.
	 */
	public void loadStampTabImage(long stampId, final BinaryListener listener)
	{
		String fileName = "stamp_";
		fileName += String.format("%012d", stampId);
		fileName += "/";
		fileName += "tab";
		fileName += ".png";
		
		String path = baseUrl + "/stamp" + "/" + getStampDir(stampId) + fileName;
		
		downloadImage( new ImageRequest(baseUrl, path), listener);
	}
	
	/**
	 * The frame number is padded to two digits, so frame 3 loads 03.png; frames of 100 or more
	 * print three digits.
	 */
	public void loadStampFrameImage(long stampId, int frameNo, final BinaryListener listener)
	{
		String fileName = "stamp_";
		fileName += String.format("%012d", stampId);
		fileName += "/";
		fileName += String.format("%02d", frameNo);
		fileName += ".png";
		
		String path = baseUrl + "/stamp" + "/" + getStampDir(stampId) + fileName;
		
		downloadImage( new ImageRequest(baseUrl, path), listener);
	}
	
	// 12桁のIDの先頭から3文字ずつ1文字ずらしで3階層のディレクトリを作る
	public final String getStampDir(long stampId)
	{
		// Example: 123456789012 gives 123/234/345/. Any id below 10,000,000 gives 000/000/000/,
		// because the first five padded digits are all zeros.
		String id = String.format("%012d", stampId);
		String dir = "";
		for( int i=0; i<3; i++ )
		{
			dir = dir + id.substring(i, i+3) + "/";
		}
		
		return dir;
	}
	
	public void uploadRoomImage(long roomId, byte[] bytes, final SubmitListener listener)
	{

		// IDと現在時刻からfileName生成
		String fileName = "room";
		fileName += String.format("_%012d",roomId);
		fileName += "_";
		fileName += System.currentTimeMillis();
		// Example: roomId 42 hashes "room_000000000042_" plus the current millis, so each upload
		// gets a fresh 32-hex-character name ending in .png.
		fileName = ImageManager.md5Hex(fileName) + ".png";
		
		this.uploadImage(roomId, fileName, bytes, listener);
	}
		
	/**
	 * Same naming as uploadRoomImage, with a user prefix in place of the room prefix.
	 */
	public void uploadUserImage(long userId, byte[] bytes, final SubmitListener listener)
	{

		// IDと現在時刻からfileName生成
		String fileName = "user";
		fileName += String.format("_%012d",userId);
		fileName += "_";
		fileName += System.currentTimeMillis();
		fileName = ImageManager.md5Hex(fileName) + ".png";
		
		this.uploadImage(userId, fileName, bytes, listener);
	}
	
	/**
	 * Reports success through onSubmit with img_url only when the reply's ret field is 200; any
	 * other ret, and any transport failure, calls onCancelled. In release mode the caller's array
	 * is transformed in place before it is attached, so after this call it no longer holds the
	 * original bytes.
	 */
	public final void uploadImage(long id, final String fileName, byte[] bytes, final SubmitListener listener)
	{
		DownloadRequest req = RequestFactory.createDownloadRequest( new ResultCallback()
		{
			@Override
			public void onSuccess(String response) throws Exception{
				// A null response notifies neither onSubmit nor onCancelled.
				if( response == null ) return;
				
				try {
					if( Log.isEnabled() ) Log.warn("ImageUpDownLogic", "uploadImage:"+response );
					
					JSONObject json = new JSONObject(response);
					if( json.getInt("ret") == 200 )
					{
						if( listener != null ) listener.onSubmit(json.getString("img_url"));
					} else {
						if( listener != null ) listener.onCancelled();
						
						if( Log.isEnabled() ) Log.warn("ImageUpDownLogic", "uploadImage:"+json.getString("error_msg") );
					}
				} catch (Exception e){
					throw e;
				}
			}

			@Override
			public void onFailure(Exception exception) {
				if( listener != null ) listener.onCancelled();
				
				exception.printStackTrace();
			}
		});
		if( useRelease )
		{
			XorCipher xorCipher = new XorCipher( fileName, bytes.length );
			xorCipher.decrypt(bytes, 0, bytes.length);
		}
		if( Log.isEnabled() ) Log.warn("ImageUpDownLogic", "uploadImage0:"+fileName );
		
		// This cast relies on createDownloadRequest returning an AsyncUploadRequest.
		AsyncUploadRequest multipart = (AsyncUploadRequest) req;
		// The multipart body carries the id, a murphy flag of "false" and the file keyed by its
		// generated name.
		multipart.params.put("id", String.valueOf(id));
		
		multipart.params.put("murphy","false");
		
		multipart.files.put(fileName, bytes);
		
		multipart.execute(getEndpoint());
	}
	
	/**
	 * Builds the moderation flags and the common parameters into JSON, passes the text through
	 * TextUtils2.decodeText and posts it to REPORT_IMAGE_CHECK. When decodeText returns null
	 * nothing is sent; EmptyCallback receives any reply.
	 */
	public static void reportImageCheck(ImageManager imgMgr, long roomId, long userId, String imgPath, String isAdult,
			String isSpoof, String isMedical, String isViolence) {
		PostRequest req = RequestFactory.createPostRequest(new EmptyCallback());
		JSONObject json = new JSONObject();
		try {
			json.put("room_id",   roomId);
			json.put("user_id",   userId);
			json.put("img_path",  imgPath);
			json.put("adult",     isAdult);
			json.put("spoof",     isSpoof);
			json.put("medical",   isMedical);
			json.put("violence",  isViolence);
			json.put("res_code",  1);
		
			
			VersionCheckListenerManager.addCommonParams(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		String data = TextUtils2.decodeText(json.toString());

		if( data != null ){
			((AsyncPostRequest) req).execute(ApiEndpoints.REPORT_IMAGE_CHECK, data);
		}
	}
	
	/**
	 * The file name is the last path segment and ext is the piece after its first dot; for
	 * example, .../uploads2/ab.png gives ab.png and png. On success the bytes are delivered,
	 * transformed in place when the URL starts with IMAGE_BASE_URL, contains uploads2 and ext is
	 * png. On failure null is delivered, so listeners must accept null. Each call starts a new
	 * thread.
	 */
	public void downloadImage(ImageRequest request, final BinaryListener listener)
	{
		final String path = request.url;
		
		String[] sp = path.split("/");
		final String fileName = sp[ sp.length-1 ];
		
		String[] sp2 = fileName.split("\\.");
		final String ext = (sp2.length <= 1) ? null: sp2[1]; 
				
		DownloadCallback callback = new DownloadCallback()
		{
			@Override
			public void onDownloaded(byte[] bytes) throws Exception
			{
				if( path.startsWith(ApiEndpoints.IMAGE_BASE_URL) && path.contains("uploads2") && (ext != null) && ext.equals("png") )
				{
					XorCipher xorCipher = new XorCipher(fileName, bytes.length);
					xorCipher.decrypt(bytes, 0, bytes.length);
				}
				listener.onBytes(bytes);
			}

			@Override
			public void onFailure(Exception exception) {
				listener.onBytes(null);
			}
		};
		
		CallbackHolder retainListener = null;
		if( RequestFactory.session != null )
		{
			retainListener = new CallbackHolder( callback );
		}
		// When RequestFactory.session is null, this throws before any thread starts.
		if( retainListener == null )
		{
			throw new NullPointerException();
		}
		if( Log.isEnabled() ) Log.warn("AsyncImageGet", "execute url:"+request.url);
		
		Thread thread = new Thread( new DownloadTask( retainListener, request ) );
		thread.start();
	}
}
