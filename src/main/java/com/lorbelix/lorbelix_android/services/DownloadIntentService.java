/*
 * Downloads files over HTTP into app-private storage and deletes stale ones, running each request
 * on the IntentService worker thread. Callers use the static startDownload, startGarbageCollection
 * and deleteDownload methods and the query methods. These share the synchronized static
 * downloadQueue map with the worker, which reads it to detect cancellation and writes progress
 * into it. A download streams into a downloading directory and is then renamed into a downloaded
 * directory under the group's folder, with progress and final status posted on the default
 * EventBus. Ids and groups become file names through URL-safe Base64, and nameToId reverses that
 * when listing files.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.events.DownloadEvent;
import com.lorbelix.lorbelix_android.events.DownloadProgressEvent;
import com.lorbelix.lorbelix_android.models.FileInfo;
import com.lorbelix.lorbelix_android.utils.Pair;

import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadIntentService extends IntentService {
	/**
	 * Outcome carried by each DownloadEvent; Cancelled means the queue entry vanished during or
	 * right after the transfer.
	 */
	public enum Status {
		Success,
		Cancelled,
		Error
	}

	/**
	 * Sent through the intent as its ordinal, so reordering the constants changes how intents are
	 * dispatched.
	 */
	public enum Job {
		Download,
		GarbageCollect,
	}

	private static final String TAG = DownloadIntentService.class.getSimpleName();

	private static final String ROOT_DIR = "downloadService";

	private static final String DOWNLOADING_DIR = "downloading";
	private static final String DOWNLOADED_DIR = "downloaded";

	private static final String EXTRA_DOWNLOAD_URL = "url";
	private static final String EXTRA_DOWNLOAD_ID = "id";
	private static final String EXTRA_DOWNLOAD_GROUP = "group";
	private static final String EXTRA_JOB = "job";
	private static final String EXTRA_GARBAGE_COLLECT_KEEP_LIST = "keepList";
	/**
	 * Same key string as EXTRA_DOWNLOAD_GROUP; the two jobs read it from different intents.
	 */
	private static final String EXTRA_GARBAGE_COLLECT_GROUP = "group";

	/**
	 * Timeouts in milliseconds for the HttpURLConnection.
	 */
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Milliseconds of elapsedRealtime between progress events, and below it between cancellation
	 * checks.
	 */
	private static final long PROGRESS_INTERVAL = 100;
	private static final long CANCEL_CHECK_INTERVAL = 1000;

	// <group, id, current progress between 0 and 1>
	private static final Map<Pair<String, String>, Float> downloadQueue = new HashMap<>();

	/**
	 * Returns false without starting anything when the same group and id pair is already queued or
	 * running. The pair enters the queue at 0 before startService, so a second call made before
	 * the worker begins is still rejected. A null group or id is never queued and later ends as
	 * Error in executeDownload.
	 */
	public static boolean startDownload(Context context, String group, String id, String url) {
		if (isInDownloadQueue(group, id)) return false;
		Intent intent = new Intent(context, DownloadIntentService.class);
		addToDownloadQueue(group, id);
		intent.putExtra(EXTRA_JOB, Job.Download.ordinal());
		intent.putExtra(EXTRA_DOWNLOAD_ID, id);
		intent.putExtra(EXTRA_DOWNLOAD_GROUP, group);
		intent.putExtra(EXTRA_DOWNLOAD_URL, url);
		context.startService(intent);
		return true;
	}

	/**
	 * Runs after any intents already waiting, since the worker handles intents one at a time.
	 */
	public static void startGarbageCollection(Context context, String group, ArrayList<String> keepList) {
		Intent intent = new Intent(context, DownloadIntentService.class);
		intent.putExtra(EXTRA_JOB, Job.GarbageCollect.ordinal());
		intent.putExtra(EXTRA_GARBAGE_COLLECT_GROUP, group);
		intent.putStringArrayListExtra(EXTRA_GARBAGE_COLLECT_KEEP_LIST, keepList);
		context.startService(intent);
	}

	public DownloadIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		log("onHandleIntent %s", intent.toString());

		// A missing job extra falls back to Download; an ordinal outside the enum range throws
		// ArrayIndexOutOfBoundsException.
		Job job = Job.values()[intent.getIntExtra(EXTRA_JOB, Job.Download.ordinal())];
		switch (job) {
			case Download:
				download(intent);
				break;
			case GarbageCollect:
				garbageCollect(intent);
				break;
		}
	}

	private void download(Intent intent) {
		String id = intent.getStringExtra(EXTRA_DOWNLOAD_ID);
		String group = intent.getStringExtra(EXTRA_DOWNLOAD_GROUP);

		// executeDownload reports failures as a Status rather than throwing, so one DownloadEvent
		// is posted per download intent.
		Status status = executeDownload(intent);

		EventBus.getDefault().post(new DownloadEvent(Job.Download, status, group, id));
	}

	/**
	 * Deletes each file in the group's downloaded directory whose decoded id is absent from the
	 * keep list; a failed delete is only logged. A null keep list makes the HashSet constructor
	 * throw, and a name that is not valid Base64 makes nameToId throw. The downloading directory
	 * is not touched.
	 */
	public void garbageCollect(Intent intent) {
		String group = intent.getStringExtra(EXTRA_GARBAGE_COLLECT_GROUP);
		Set<String> keepIds = new HashSet<>(intent.getStringArrayListExtra(EXTRA_GARBAGE_COLLECT_KEEP_LIST));
		File dir = groupDir(getApplicationContext(), group, DOWNLOADED_DIR);
		// groupDir already tried to create the directory, so this returns only when that mkdirs
		// failed.
		if (!dir.exists()) return;
		File[] downloadedFiles = dir.listFiles();
		Set<String> deletedIds = new HashSet<>();
		for (File f : downloadedFiles) {
			String downloadId = nameToId(f.getName());
			if (!keepIds.contains(downloadId)) {
				if (!f.delete()) {
					log("garbageCollect: could not delete file with id %s and path %s", downloadId, f.getAbsolutePath());
				} else {
					deletedIds.add(downloadId);
				}
			}
		}
		log("garbageCollect: deleted file ids: %s", Utils.join(deletedIds, ", "));
	}

	/**
	 * Streams the URL into the temp file in 16 KB reads, throttling progress reports and
	 * cancellation checks, then renames it into the final path. Every exit runs the finally block,
	 * which drops the queue entry, closes streams and connection, and deletes any temp file left
	 * behind, so a cancelled or failed transfer leaves no partial file.
	 */
	private Status executeDownload(Intent intent) {
		File tempFile = null;
		File finalFile;
		OutputStream os = null;
		InputStream is = null;
		HttpURLConnection connection = null;

		String id = intent.getStringExtra(EXTRA_DOWNLOAD_ID);
		String group = intent.getStringExtra(EXTRA_DOWNLOAD_GROUP);
		String urlString = intent.getStringExtra(EXTRA_DOWNLOAD_URL);

		try {
			if (id == null) {
				throw new RuntimeException("no id provided");
			}

			if (group == null) {
				throw new RuntimeException("no group provided");
			}

			if (urlString == null) {
				throw new RuntimeException("no url provided");
			}

			URL url = new URL(urlString);

			tempFile = DownloadIntentService.file(this, group, id, DOWNLOADING_DIR);
			finalFile = DownloadIntentService.file(this, group, id, DOWNLOADED_DIR);

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.connect();

			// Any status other than 200 goes to the else branch and becomes Error.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int contentLength = connection.getContentLength();
				// getContentLength is -1 when the length is unknown, which logs 0 kb and disables
				// the periodic progress events below.
				log("file size: %d kb", contentLength / 1024);

				is = connection.getInputStream();
				os = new FileOutputStream(tempFile);

				byte data[] = new byte[16384];
				int count;
				long total = 0;
				long lastProgressUpdate = 0;
				// Both timestamps start at 0, so the first chunk triggers a progress event and a
				// cancellation check.
				long lastCancelCheck = 0;
				while ((count = is.read(data)) != -1) {
					long now = SystemClock.elapsedRealtime();

					total += count;

					if (contentLength > 0 && now - lastProgressUpdate > PROGRESS_INTERVAL) {
						// Example: 8192 of 32768 bytes read gives 0.25.
						float progress = total / (float) contentLength;
						setProgress(group, id, progress);
						EventBus.getDefault().post(new DownloadProgressEvent(Job.Download, group, id, progress));
						lastProgressUpdate = now;
					}

					// Cancellation is seen only through the shared queue: deleteDownload removes
					// the entry, and the next check returns Cancelled before the current chunk is
					// written.
					if (now - lastCancelCheck > CANCEL_CHECK_INTERVAL) {
						if (!isInDownloadQueue(group, id)) {
							return Status.Cancelled;
						}

						lastCancelCheck = now;
					}

					os.write(data, 0, count);
				}

				// Catches a cancellation that arrived within the last interval, before the file is
				// moved into place.
				if (!isInDownloadQueue(group, id)) {
					return Status.Cancelled;
				}

				setProgress(group, id, 1);
				EventBus.getDefault().post(new DownloadProgressEvent(Job.Download, group, id, 1));

				// Closed before the rename so all bytes reach the temp file; the second close in
				// finally swallows any error.
				close(os);

				// The two paths lie in different directories, so renameTo decides the result.
				boolean renameSuccess = finalFile.equals(tempFile) || tempFile.renameTo(finalFile);
				if (!renameSuccess) {
					throw new RuntimeException("could not move temp file to final path");
				}
			} else {
				throw new RuntimeException("server responded with " + connection.getResponseCode());
			}
		} catch (Throwable t) {
			logError("error:", t);
			return Status.Error;
		} finally {
			// Removing the entry even on success makes getDownloadProgress return null afterwards
			// and lets the pair be started again.
			removeFromDownloadQueue(group, id);

			close(os);
			close(is);
			if (connection != null) connection.disconnect();

			// After a successful rename the temp path no longer exists, so only leftovers from
			// errors or cancellation are deleted here.
			if (tempFile != null && tempFile.exists()) {
				if (!tempFile.delete()) {
					log("could not delete temp file %s", tempFile.getAbsolutePath());
				}
			}
		}

		return Status.Success;
	}

	/**
	 * Cancels a queued or running download, then removes the finished file; a running transfer
	 * notices at its next check and deletes its own temp file.
	 */
	public static void deleteDownload(Context context, String group, String id) {
		cancelDownload(group, id);

		File file = DownloadIntentService.file(context, group, id, DOWNLOADED_DIR);
		if (file.exists()) {
			if (!file.delete()) {
				log("could not delete downloaded file: %s:%s", group, id);
			}
		}
	}

	/**
	 * Null means the pair is neither queued nor running; 0 also covers a queued download or one
	 * with unknown length.
	 */
	public static synchronized Float getDownloadProgress(String group, String id) {
		if (group == null || id == null) return null;
		return downloadQueue.get(new Pair<>(group, id));
	}

	public static List<FileInfo> getDownloadedFiles(Context context, String group) {
		return DownloadIntentService.getFileInfo(context, group, DOWNLOADED_DIR);
	}

	/**
	 * Lists queued and running downloads of the group with a null path, taken from the in-memory
	 * queue rather than the disk.
	 */
	public static synchronized List<FileInfo> getDownloadingFiles(Context context, String group) {
		List<FileInfo> files = new ArrayList<>();
		for (Pair<String, String> item : downloadQueue.keySet()) {
			if (item.getLeft().equals(group)) {
				files.add(new FileInfo(item.getLeft(), item.getRight(), null));
			}
		}

		return files;
	}

	/**
	 * Checks only the downloaded directory, so a file still being written counts as not
	 * downloaded.
	 */
	public static boolean isDownloaded(Context context, String group, String id) {
		return file(context, group, id, DOWNLOADED_DIR).exists();
	}

	/**
	 * Decodes each file name in the group's subdirectory back into its id and pairs it with the
	 * absolute path.
	 */
	public static List<FileInfo> getFileInfo(Context context, String group, String relativeDir) {
		File dir = groupDir(context, group, relativeDir);
		File[] files = dir.listFiles();
		List<FileInfo> downloads = new ArrayList<>();
		for (File f : files) {
			downloads.add(new FileInfo(group, nameToId(f.getName()), f.getAbsolutePath()));
		}

		return downloads;
	}

	private static synchronized void cancelDownload(String group, String id) {
		removeFromDownloadQueue(group, id);
	}

	private static synchronized void addToDownloadQueue(String group, String id) {
		if (group == null || id == null) return;
		downloadQueue.put(new Pair<>(group, id), 0f);
	}

	/**
	 * Updates only pairs still queued, so a late progress report cannot bring back a cancelled
	 * entry.
	 */
	private static synchronized void setProgress(String group, String id, float progress) {
		Pair<String, String> pair = new Pair<>(group, id);
		if (group == null || id == null || !downloadQueue.containsKey(pair)) return;
		downloadQueue.put(pair, progress);
	}

	private static synchronized boolean isInDownloadQueue(String group, String id) {
		return group != null && id != null && downloadQueue.containsKey(new Pair<>(group, id));
	}

	private static synchronized void removeFromDownloadQueue(String group, String id) {
		if (group == null || id == null) return;
		downloadQueue.remove(new Pair<>(group, id));
	}

	private static File rootDir(Context context) {
		return new File(context.getFilesDir(), ROOT_DIR);
	}

	/**
	 * Every path lookup, including read-only queries, creates the directory as a side effect; a
	 * mkdirs failure is only logged.
	 */
	private static File groupDir(Context context, String group, String relativeDir) {
		File rootDir = rootDir(context);
		File groupDirInRoot = new File(rootDir, idToName(group));
		File dir = new File(groupDirInRoot, relativeDir);

		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				log("could not create directories for %s", dir.getAbsolutePath());
			}
		}

		return dir;
	}

	private static File file(Context context, String group, String id, String relativeDir) {
		File dir = groupDir(context, group, relativeDir);
		return new File(dir, idToName(id));
	}

	/**
	 * URL-safe Base64 without padding or line breaks keeps names free of slashes; for example "ab"
	 * becomes "YWI".
	 */
	private static String idToName(String id) {
		try {
			byte[] bytes = id.getBytes("UTF-8");
			return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Inverse of idToName; a name it cannot decode throws RuntimeException.
	 */
	private static String nameToId(String name) {
		try {
			byte[] bytes = Base64.decode(name, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
			return new String(bytes, "UTF-8");
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Ignores null and swallows any close failure, so it can be called twice on the same stream.
	 */
	private static void close(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (Throwable t) {
		}
	}

	protected static void log(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	protected static void logError(String s, Throwable t) {
		Log.d(TAG, s, t);
	}
}
