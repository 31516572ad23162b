/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. CANCEL intents are
 * checked in onStartCommand on the main thread as they arrive, so they can raise the cancelled
 * flags while onHandleIntent is still inside a download. The volatile fields carry the current
 * URI, timestamp and cancel state between those two threads. ProgressListener turns downloader
 * callbacks into PROGRESS broadcasts and hands the cancel flag back to UrlDownloader on each
 * callback.
 */
package com.garnerix.djremixkawenimerry;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set in onCreate, so the send methods can only run after the service is created.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * The worker thread writes this in onHandleIntent, and the main thread reads it to decide
	 * whether a cancel matches.
	 */
	private volatile String downloadUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * A new listener is made for each download. Keeping it in a field lets a cancel or onDestroy
	 * reach the listener of the download that is running.
	 */
	ProgressListener progressListener;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the download still running on the worker thread, so its next progress callback
		// returns true.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.garnerix.djremixkawenimerry.FileDownloader.action.CANCEL")) {
					final String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
					final long timestamp = intent.getLongExtra("com.garnerix.djremixkawenimerry.extra.TIMESTAMP", 0l);
					// A cancel request older than the current download is ignored
					boolean matchAllowed = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
					// A cancel with no FROM_URI matches any download, and an empty one matches
					// none. With a current timestamp of 1000, a cancel stamped 900 is ignored,
					// while one stamped 0 or 1000 goes through.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.downloadUri) && matchAllowed)) {
						cancelled = true;
						if (progressListener != null) progressListener.cancelled = true;
						// Uses the field, so the broadcast names the running download even when
						// the cancel carried no URI.
						sendCancelledBroadcast(downloadUri, intent);
						stopSelf();
					}
				}
			}
		}
		// Cancels are still handed on and queued, which is why onHandleIntent has to skip them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// CANCEL was handled in onStartCommand; it only passes through the queue here.
		if ("com.garnerix.djremixkawenimerry.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// Saved in fields before the download starts, so cancels that arrive during it can be
		// matched.
		downloadUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.garnerix.djremixkawenimerry.extra.TIMESTAMP", 0l);
		String localFilename = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra("com.garnerix.djremixkawenimerry.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.OVERWRITE", true);
		if (downloadUri == null || localFilename == null) {
			sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// If the download was cancelled, CANCELLED is sent even when a file was returned. A null
		// result without a cancel means downloadFile has already sent ERROR.
		File destination = downloadFile(downloadUri, localFilename, acceptHeader, unacceptableMimes, overwrite, intent);
		if (cancelled) {
			sendCancelledBroadcast(downloadUri, intent);
			return;
		}
		if (destination != null) {
			sendDownloadedBroadcast(downloadUri, destination, intent);
			return;
		}
	}

	/**
	 * Returns the destination file, or null after an IOException. An unguessable name for a
	 * directory target throws out of onHandleIntent with no broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimes, boolean overwrite, Intent intent){
		if (fromUri == null || toPath == null) return null;
		File destinationFile = new File(toPath);
		// For a directory, the name is guessed from the URL. For example, "/sdcard/Music" with
		// ".../track.mp3" becomes "/sdcard/Music/track.mp3".
		if (destinationFile.isDirectory()) {
			String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFilename != null) {
				destinationFile = new File(destinationFile, guessedFilename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// An existing file is returned without downloading, and the caller then reports it as
		// DOWNLOADED.
		if (!overwrite && destinationFile.exists()) {
			return destinationFile;
		}
		WifiManager.WifiLock wifiLock = null;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Because the lock is not reference counted, the single release in finally frees
				// it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			sendDownloadingBroadcast(fromUri, destinationFile.getAbsolutePath(), intent);
			// The listener gets its own copy of the request, so PROGRESS broadcasts carry the
			// original extras.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			UrlDownloader.download(fromUri, destinationFile, acceptHeader, unacceptableMimes, progressListener);
			return destinationFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), intent);
		} finally {
			// Runs on success, on IOException and on any other exception that escapes.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request extras are copied first so receivers can match replies to requests. TO_PATH
		// is then replaced by the resolved absolute path.
		if (originalIntent != null) localIntent.putExtras(originalIntent.getExtras());
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendDownloadedBroadcast(String fromUri, File toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) localIntent.putExtras(originalIntent.getExtras());
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH", toPath.getAbsolutePath());
		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) localIntent.putExtras(originalIntent.getExtras());
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A CANCEL may carry no extras at all.
		if (originalIntent != null) localIntent.putExtras(originalIntent);
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) localIntent.putExtras(originalIntent.getExtras());
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PROGRESS_BYTES", progressBytes);
		localIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(localIntent);
	}


	/**
	 * Its cancelled flag is separate from the service's flag, and both are set together by cancel
	 * and onDestroy.
	 */
	final class ProgressListener implements UrlDownloader.DownloadListener {

		private long totalBytes;
		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until this is called totalBytes stays 0, so PROGRESS reports a total of 0 and the
			// buffer size stays at its floor.
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more PROGRESS broadcasts are sent.
			if (!cancelled) {
				sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total size, with a floor of 2 MiB. For example, 100 MiB
			// gives 5 MiB, while 10 MiB gives 512 KiB, which is raised to 2 MiB.
			return (int) Math.max((totalBytes * 0.05), (2 * 1024 * 1024));
		}
	}
}
