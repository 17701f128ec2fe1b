package com.beltabex.bookplayer.download;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

public class DownloadUtils {
	/**
	 * Children are deleted before their directory because File.delete fails on a directory that is
	 * not empty. A missing path is ignored.
	 */
	public static void deletePath(String path) {
		deleteRecursively(new File(path));
	}
	
	private static void deleteRecursively(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				for (String child : file.list()) {
					deleteRecursively(new File(file, child));
				}
			}
			file.delete();
		}
	}

	/**
	 * Returns the free space of each external files directory; an entry is null where the directory is unavailable.
	 */
	public static StorageVolume[] getStorageVolumes(Context context) {
		File[] externalDirs = ContextCompat.getExternalFilesDirs(context, null);
		StorageVolume[] result = new StorageVolume[externalDirs.length];
		for (int i = 0; i < externalDirs.length; ++i) {
			if (externalDirs[i] != null) {
				result[i] = new StorageVolume();
				result[i].path = externalDirs[i].getAbsolutePath();
				StatFs statFs = new StatFs(result[i].path);
				// Use Long data type to avoid overflow
				result[i].freeBytes = statFs.getAvailableBlocks();
				result[i].freeBytes *= statFs.getBlockSize();
			} else {
				// Keeps indexes the same as getExternalFilesDirs, so callers can match volumes by
				// position.
				result[i] = null;
			}
		}
		return result;
	}

	/**
	 * Picks the last listed volume with more than minSize free bytes and builds the download's file path on it.
	 * Returns null if no volume has enough free space.
	 */
	public static String pickCachePath(Context context, DownloadProvider provider, String sourcePath, long importId, long minSize) {
		StorageVolume[] volumes = getStorageVolumes(context);

		// Search the volumes from the last one backwards.
		StorageVolume volume = null;
		for (int i = volumes.length - 1; i >= 0; --i) {
			if (volumes[i] != null) {
				// The free space must be strictly greater than minSize; an exact fit is rejected.
				if (volumes[i].freeBytes > minSize) {
					volume = volumes[i];
					break;
				}
			}
		}

		// Example: volume "/storage/x/files", type "dropbox", source "/Books/Tale", import 7 gives
		// "/storage/x/files/dropbox/Tale_7". The source's last '/' is kept as the separator.
		return (volume != null) ?
				new StringBuilder(volume.getPath())
				.append("/")
				.append(provider.getType())
				.append(sourcePath.substring(sourcePath.lastIndexOf('/')))
				.append("_")
				.append(importId)
				.toString() : null;
	}

	public static void sendLibraryBroadcast(Context context) {
		/* send a notification that the library has changed */
		Intent intent = new Intent("com.beltabex.booplayer.download.LIBRARY_BROADCAST");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void sendQueueBroadcast(Context context) {
		Intent intent = new Intent("com.beltabex.booplayer.download.QUEUE_BROADCAST");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void sendWaitForWifiBroadcast(Context context) {
		Intent intent = new Intent("com.beltabex.booplayer.download.WAIT_FOR_WIFI_BROADCAST");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
	
	/**
	 * freeBytes is set only by getStorageVolumes and has no getter.
	 */
	public static class StorageVolume {
		private String path;
		private long freeBytes;
		
		public String getPath() {
			return path;
		}
		
	}
}
