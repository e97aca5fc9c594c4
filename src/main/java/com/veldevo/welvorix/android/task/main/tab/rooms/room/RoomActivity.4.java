package com.veldevo.welvorix.android.task.main.tab.rooms.room;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callback.RoomListener;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.file.FileCopier;
import app.room.handlers.EmojiSelectionListener;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.RoomView;
import app.storage.Log;
import app.stream.window.WindowListener;
import app.util.AppUtils;
import b.x.t;
import com.veldevo.welvorix.android.BaseApplication;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Chat room screen that picks an image or file, builds a summary dialog for it and hands the
 * confirmed choice to ImageSaveClickListener.
 */
public class RoomActivity extends KeyboardAwareActivity
        implements
        ChatLogMenuListener
        , RoomView
        , EmojiSelectionListener
        , WindowListener
        , SwipeRefreshLayout.h
 {
     public Handler handler ;
     public Toolbar toolbar ;
     public Button cameraButton ;
     public Button secondButton ;
     public ImageView imageView ;
     public RoomListener contentFrame = null ;
     public Dialog currentDialog = null ;
     public boolean refreshing = false ;
     public String currentPhotoPath = null ;
     public Uri selectedFileUri = null ;
     public boolean imageChooserLaunched = false ;

     @Override
     public void launchImageChooser() {
     	// Repeated calls are ignored once a chooser has been started, since nothing in this method
     	// clears the flag again.
     	if (imageChooserLaunched) return ;

     	imageChooserLaunched = true ;

         Intent intent_media = new Intent(Intent.ACTION_PICK);
         intent_media.setType("image/*");
         // From API 23 MATCH_ALL also lists pickers that are not default handlers, so the count
         // below sees every app able to answer ACTION_PICK.
         List<ResolveInfo> mediaList = getPackageManager().queryIntentActivities(intent_media,
                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);

         if(Log.isEnabled()) Log.warn("RoomActivity", AppUtils.newBuilderWith("launchImageChooser size:").append(mediaList.size()).toString());

         // Set before the launch so the application can tell that leaving the foreground was
         // caused by the picker.
         BaseApplication.instance.launchingExternalActivity = true ;

         // A single match is started directly, and several go through the system chooser. With no
         // match nothing starts, but the flag above stays set.
         if (mediaList.size() == 1) {
             startActivityForResult(intent_media, 1);
         } else if(mediaList.size() > 1) {
             startActivityForResult(Intent.createChooser(intent_media, null), 1);
         }
     }

     /**
      * Builds and shows the confirmation dialog for either currentPhotoPath or selectedFileUri. It
      * returns early without a dialog when the file's name or size can't be read, or when copying
      * an image fails.
      */
     public final void showSendFileDialog() {
         Uri fileUri = selectedFileUri ;
         if(Log.isEnabled()) Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:" + fileUri + " currentPhotoPath:" + currentPhotoPath);

         // A photo path takes precedence, and the URI is only resolved when no path is set.
         String path = currentPhotoPath ;
         Bitmap bitmap = null ;
         String copiedPath = null ;

         // resolves a file system path for document, content and file URIs
         if (path == null) {
             if (DocumentsContract.isDocumentUri(this, fileUri)) {
                 if ("com.android.externalstorage.documents".equals(fileUri.getAuthority())) {
                     String[] split = DocumentsContract.getDocumentId(fileUri).split(":");
                     // Only the primary volume maps to a path here. For a document id like
                     // "primary:DCIM/a.jpg" this gives the external storage directory plus
                     // "/DCIM/a.jpg", while other volumes leave path null.
                     if ("primary".equalsIgnoreCase(split[0])) {
                         path = Environment.getExternalStorageDirectory() + "/" + split[1];
                     }
                 } else if ("com.android.providers.downloads.documents".equals(fileUri.getAuthority())) {
                     String documentId = DocumentsContract.getDocumentId(fileUri);
                     if (!TextUtils.isEmpty(documentId)) {
                         // A "raw:" id already carries an absolute path after the prefix.
                         if (documentId.startsWith("raw:")) {
                             path = documentId.replaceFirst("raw:", "");
                         } else {
                             try {
                                 // Any other id is parsed as a numeric download id. A non-numeric
                                 // id throws and falls back to path null.
                                 path = t.a(this,
                                         ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                         Long.parseLong(documentId)), null, null);
                             } catch (Exception e) {
                                 e.printStackTrace();
                                 path = null;
                             }
                         }
                     }
                 } else if ("com.android.providers.media.documents".equals(fileUri.getAuthority())) {
                     String[] split = DocumentsContract.getDocumentId(fileUri).split(":");
                     String type = split[0];
                     // The id has the form "type:id". An unknown type passes a null base URI, so
                     // the lookup result depends on how t.a treats null.
                     path = t.a(this,
                             "image".equals(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                             : "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                             : "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null, "_id=?",
                             new String[]{split[1]});
                 }
             } else if ("content".equalsIgnoreCase(fileUri.getScheme())) {
                 path = t.a(this, fileUri, null, null);
             } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                 path = fileUri.getPath();
             }
         }

         File file ;
         if (path == null) {
             file = null ;
         } else {
             file = new File(path);
         }

         // A size of zero stays in place when no path was resolved and the provider returns no
         // cursor.
         long querySize = 0L ;
         String name = null ;
         if (file == null) {
             Cursor cursor = null ;
             try {
                 cursor = getContentResolver().query(fileUri, null, null, null, null);
                 if (cursor != null) {
                     int nameIndex = cursor.getColumnIndex("_display_name");
                     int sizeIndex = cursor.getColumnIndex("_size");
                     cursor.moveToFirst();
                     name = cursor.getString(nameIndex);
                     querySize = cursor.getLong(sizeIndex);
                     // Without a usable name or a positive size no dialog is shown.
                     if (name == null || querySize <= 0L) {
                         return ;
                     }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
                 return ;
             } finally {
                 if (cursor != null) {
                     cursor.close();
                 }
             }
         }

         long size = file != null ? file.length() : querySize ;
         if (file != null) {
             name = file.getName();
         }

         // Reaching this line needs a name. It comes from the file or from the query above, and a
         // null cursor leaves it null.
         int dotIndex = name.lastIndexOf('.');
         String extension ;
         if (dotIndex >= 0) {
             extension = name.substring(dotIndex + 1);
         } else {
             extension = null ;
         }

         String mime ;
         if (extension == null) {
             mime = null ;
         } else {
             // Lowercased because MimeTypeMap matches lowercase extensions. A name without a dot,
             // or an unknown extension, ends up as "undefined".
             mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
         }
         if (mime == null) {
             mime = "undefined" ;
         }

         // Decimal units are used, with no 1024 steps. For example 1,500,000 bytes gives 1500.0
         // after the first division and 1.5 after the second, shown as "1.5 MB".
         double displaySize = size ;
         String unit ;
         if (displaySize > 1000.0) {
             displaySize /= 1000.0;
             if (displaySize > 1000.0) {
                 displaySize /= 1000.0;
                 unit = "MB" ;
             } else {
                 unit = "KB" ;
             }
         } else {
             unit = "Byte" ;
         }
         String sizeText = String.format("%.1f %s", displaySize, unit);

         if (Log.isEnabled()) {
             Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:FILE " + name);
             Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:MIME " + mime);
             Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:SIZE " + sizeText);
         }

         View view = getLayoutInflater().inflate(com.veldevo.welvorix.android.R.layout.send_file_dialog, null);
         ((TextView) view.findViewById(com.veldevo.welvorix.android.R.id.name)).setText(name);
         ((TextView) view.findViewById(com.veldevo.welvorix.android.R.id.mime)).setText(mime);
         ((TextView) view.findViewById(com.veldevo.welvorix.android.R.id.size)).setText(sizeText);
         ImageView thumbnailView = (ImageView) view.findViewById(com.veldevo.welvorix.android.R.id.thumbnail);

         // Substring match, so any MIME string that contains "image" or "video" gets a preview.
         if (mime.indexOf("image") >= 0) {
             if (path == null) {
                 // copies the content to a local file to decode a sampled preview from it
                 copiedPath = createTempFilePath();
                 if (!FileCopier.copyToPath(this, fileUri, copiedPath)) {
                     return ;
                 }

                 FileInputStream stream = null ;
                 try {
                     stream = new FileInputStream(copiedPath);
                     FileDescriptor fd = stream.getFD();
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inSampleSize = 1;
                     // The first pass reads only the bounds, which lets the sample size be picked
                     // before any pixels are allocated.
                     options.inJustDecodeBounds = true;
                     BitmapFactory.decodeFileDescriptor(fd, null, options);
                     // A width or height of -1 means the data couldn't be decoded, so no bitmap is
                     // made.
                     if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
                         // The same descriptor is decoded again, this time with the computed
                         // sample size.
                         options.inSampleSize = t.a(options, 320, 196608);
                         options.inJustDecodeBounds = false;
                         options.inDither = false;
                         options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                         bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                     }
                 } catch (IOException e) {
                     e.printStackTrace();
                 } catch (OutOfMemoryError e) {
                     e.printStackTrace();
                 } finally {
                     if (stream != null) {
                         try {
                             stream.close();
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                     }
                 }
             } else {
                 try {
                     ContentResolver contentResolver = getContentResolver();
                     // A path is looked up by its _data column to reach the media store's own
                     // thumbnail, where kind 1 is MINI_KIND.
                     Cursor thumbnailCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                             "_data = ?", new String[]{path}, null);
                     if (thumbnailCursor == null) {
                         throw new Exception("cursor == null");
                     }
                     if (thumbnailCursor.moveToFirst()) {
                         bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
                                 thumbnailCursor.getLong(thumbnailCursor.getColumnIndex("_id")), 1, null);
                     } else {
                         bitmap = null ;
                     }
                     thumbnailCursor.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }

                 // Fallback when the media store has no row or no thumbnail: the content is read
                 // in one go and scaled to 440 by 440.
                 if (bitmap == null) {
                     ContentResolver contentResolver = getContentResolver();
                     try {
                         InputStream input = contentResolver.openInputStream(fileUri);
                         // available() is used as the full length, so the array may hold less than
                         // the whole content.
                         byte[] bytes = new byte[input.available()];
                         input.read(bytes);
                         input.close();
                         bitmap = t.a(bytes, 440, 440);
                     } catch (Exception e) {
                         bitmap = null ;
                     }
                 }
             }
         } else if (mime.indexOf("video") >= 0) {
             if (path != null) {
                 bitmap = ThumbnailUtils.createVideoThumbnail(path, 1);
             } else {
                 MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                 try {
                     retriever.setDataSource(this, fileUri);
                     // A time of -1 lets the retriever pick a representative frame.
                     bitmap = retriever.getFrameAtTime(-1L);
                 } catch (RuntimeException e) {
                     bitmap = null ;
                 } finally {
                     try {
                         retriever.release();
                     } catch (RuntimeException e) {
                         // a failed release is ignored
                     }
                 }

                 if (bitmap != null) {
                     int width = bitmap.getWidth();
                     int height = bitmap.getHeight();
                     int max = Math.max(width, height);
                     // The longer side is capped at 512 with the aspect ratio kept. For example
                     // 1920x1080 becomes 512x288.
                     if (max > 512) {
                         float scale = 512.0F / max;
                         bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(scale * height),
                                 true);
                     }
                 }
             }
         }

         if (bitmap == null) {
             thumbnailView.setVisibility(View.GONE);
         } else {
             thumbnailView.setImageBitmap(bitmap);
         }

         // Any earlier dialog is closed first so that only one is tracked in currentDialog. No
         // dialog is shown on a finishing activity.
         dismissCurrentDialog();
         if (isFinishing()) {
             return ;
         }

         b.b.k.h.a_2 builder = new b.b.k.h.a_2(this);
         builder.a(com.veldevo.welvorix.android.R.string.room_send_file_check);
         // puts the inflated file summary into the dialog
         AlertController.b_2 params = builder.a;
         params.t = view;
         // The custom view is placed without extra spacing, and the dialog can't be dismissed by
         // cancelling (m = false), so only the two buttons close it.
         params.s = 0;
         params.u = false;
         builder.b(getString(com.veldevo.welvorix.android.R.string.decision_ok),
                 new ImageSaveClickListener(this, bitmap, copiedPath, name, sizeText, path, fileUri));
         builder.a(getString(com.veldevo.welvorix.android.R.string.decision_cancel),
                 new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 RoomActivity.this.dismissCurrentDialog();
             }
         });
         builder.a.m = false;
         (currentDialog = builder.a()).show();
     }
}
