/*
 * Turns media Uris into local file paths, copying provider data into a video_cache folder under
 * the app cache when no usable file path comes back. Also formats millisecond durations as text,
 * splits file names at their last dot, shares a file through a FileProvider Uri, and reads a
 * video's duration from its metadata.
 */
package com.elvator.rmbread.video;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.elvator.rmbread.DMRMBApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoFileUtils {

	/**
	 * Copies the whole stream into video_cache/fileName and returns that file; a null stream
	 * returns null and writes nothing. The input stream is left open for the caller.
	 */
	private static File saveStreamToCache(InputStream inputStream,
			String fileName) throws IOException {
		File file = null;
		FileOutputStream fos = null;
		if (inputStream != null) {
			int count;
			byte[] buff = new byte[8192];
			File cacheDir = new File(getCacheDirPath() + File.separator
					+ "video_cache");
			file = new File(cacheDir.getPath() + File.separator + fileName);
			// Comparing canonical paths rejects names such as "../x" that would land outside
			// video_cache.
			String basePath = cacheDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			// Any earlier copy with the same name is replaced.
			file.delete();
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
			try {
				while ((count = inputStream.read(buff)) != -1) {
					fos.write(buff, 0, count);
				}
				fos.flush();
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	public static String getCacheDirPath() {
		String cachePath;
		// External cache is used while external storage is mounted, otherwise internal cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			cachePath = DMRMBApplication.getInstance()
					.getExternalCacheDir().getAbsolutePath();
		} else {
			cachePath = DMRMBApplication.getInstance().getCacheDir()
					.getAbsolutePath();
		}
		return cachePath;
	}

	/**
	 * 将毫秒数格式化输出：例如 1小时2分钟3秒
	 */
	public static String formatDuration(int duration) {
		// Example: 3723000 ms gives h 1, m 2, s 3. Zero parts are left out, so anything under one
		// second returns an empty string.
		int h = duration / (60 * 60 * 1000);
		int m = (duration - h * 60 * 60 * 1000) / (60 * 1000);
		int s = (duration - h * 60 * 60 * 1000 - m * 60 * 1000) / 1000;

		StringBuilder sb = new StringBuilder();
		if (h > 0) {
			sb.append(h).append("小时");
		}

		if (m > 0) {
			sb.append(m).append("分钟");
		}

		if (s > 0) {
			sb.append(s).append("秒");
		}

		return sb.toString();
	}

	/**
	 * Try to return the absolute file path from the given Uri
	 * 
	 * @return the file path or null
	 */
	public static String getPathFromUri(final Context context, final Uri uri) {
		if (uri == null) {
			return null;
		}

		final String scheme = uri.getScheme();
		String data = null;
		// A scheme-less or file Uri already carries the path; schemes other than file and content
		// return null.
		if (scheme == null) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String fileName = null;

			Cursor cursor = null;
			try {
				// Asks the provider for the stored file path and display name; any failure, such
				// as a missing column, is swallowed and leaves them null.
				String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA,
						OpenableColumns.DISPLAY_NAME };
				
				cursor = context.getContentResolver().query(uri, projection,
						null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					int index = cursor
							.getColumnIndex(projection[0]);
					data = cursor.getString(index);
					index = cursor.getColumnIndex(projection[1]);
					fileName = cursor.getString(index);
				}
			} catch (Exception e) {
				// Eat it
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}

			File dataFile = null;
			if (!TextUtils.isEmpty(data)) {
				dataFile = new File(data);
			}

			String path = uri.getPath();
			if (TextUtils.isEmpty(fileName) && null != path) {
				// The fallback name is the last path segment with its leading slash, e.g. "/42"
				// from ".../video/42"; the doubled separator in the cache path is collapsed by
				// File.
				fileName = path.substring(path.lastIndexOf("/"), path.length());
			}
			// The stored path is returned only if it names an existing non-empty file; otherwise
			// the content is copied and the cache path returned, or null on failure.
			if (dataFile == null || !dataFile.exists() || dataFile.length() <= 0
					|| TextUtils.isEmpty(data)) {
				return VideoFileUtils.copyUriToCache(context, uri, fileName);
			} else {
				return data;
			}
		}

		return data;
	}

	/**
	 * 把Uri的数据存储到本地cache中
	 */
	public static String copyUriToCache(final Context context,
			final Uri videoUri, String fileName) {
		String localPath = null;
		String authority = videoUri.getAuthority();
		// Without an authority nothing is copied; a failed open or copy, including a null stream,
		// also ends in null.
		if (authority != null) {
			InputStream is = null;
			try {
				is = context.getContentResolver().openInputStream(videoUri);
				File copyFile = saveStreamToCache(is, fileName);
				localPath = copyFile.getPath();
			} catch (final Exception exception) {
				exception.printStackTrace();
			} finally {
				try {
					if (null != is)
						is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return localPath;
	}

	public static String getFileNameWithoutExtension(final File file) {
		String fileName = file.getName();
		// The name must contain a dot; the part before the last one is returned.
		return fileName.substring(0, fileName.lastIndexOf("."));
	}

	public static String getFileNameWithoutExtension(final String path) {
		return getFileNameWithoutExtension(new File(path));
	}
	
	public static void shareFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file)
				.toString());
		String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(ext);
		intent.setType(mimeType);
		// The authority must match a FileProvider declared for this package; the read grant lets
		// the chosen app open the Uri.
		Uri uri = FileProvider.getUriForFile(context,
				context.getPackageName() + ".fileprovider", file);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, "分享"));
	}
	
	public static String getFileExtension(final File file) {
		return getFileExtension(file.getAbsolutePath());
	}
	
	public static String getFileExtension(final String path) {
		// Returns from the last dot in the whole path, dot included: "/a/b.mp4" gives ".mp4".
		return path.substring(path.lastIndexOf("."));
	}
	
	public static int getVideoDurationMs(final String videoPath) {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			// Missing duration metadata, an unreadable source or a non-numeric value all yield 0;
			// the retriever is released in every case.
			String time = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if(null == time) {
				return 0;
			}
			return Integer.parseInt(time);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e2) {

			}
		}

		return 0;
	}
}
