/*
 * Downloads one requested URL at a time to a file on the IntentService worker thread, and reports
 * each step as a local broadcast. onHandleIntent reads the URL, the destination and the options
 * from the intent extras, then downloadFile fetches the file through DownloadHelper. Progress and
 * the outcome (started, progress, done, error or cancelled) go out carrying a copy of the
 * request's extras. Cancel intents are handled in onStartCommand on the main thread. It sets the
 * volatile cancelled flags that the running download reads back through
 * DownloadProgress.onProgress, and it uses sourceUri and timestamp to match a cancel to the
 * current request.
 */
package com.brarovio.alluarjun.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
	 * the cancelled broadcast.
	 */
	private volatile boolean cancelled;

	LocalBroadcastManager broadcaster;
	/**
	 * Listener for the download in progress, replaced at the start of each download and reached by
	 * onStartCommand to stop it.
	 */
	volatile DownloadProgress progress;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every send method and
		// DownloadProgress use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the running copy loop, so a download in progress stops when
		// the service is destroyed.
		cancelled = true;
		if (progress != null) {
			progress.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * @return The file, or {@code null} in case of any errors.
	 */
	private File downloadFile(String fromSpec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, final Intent requestIntent) {
		// Missing arguments return null without sending any broadcast.
		if (fromSpec == null || toPath == null) {
			return null;
		}
		File destinationFile = new File(toPath);
		// When the target is a directory, the file name is guessed from the URL and the file is
		// placed inside that directory.
		if (destinationFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromSpec, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			destinationFile = new File(destinationFile, filename);
		}
		// An existing file is returned untouched, so the caller still broadcasts it as downloaded.
		if (!overwriteExisting && destinationFile.exists()) {
			return destinationFile;
		}
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// With reference counting off, a single release in the finally block frees the
				// lock however often it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String toUri = destinationFile.getAbsolutePath();
			{
				// Send download started broadcast.
				Intent intent = new Intent();
				intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					// The request extras are copied first, so the FROM_URI and TO_PATH values set
					// after them win on any key clash. The send methods below follow the same
					// order.
					intent.putExtras(requestIntent);
				}
				intent.putExtra(EXTRA_FROM_URI, fromSpec);
				intent.putExtra(EXTRA_TO_PATH, toUri);
				broadcaster.sendBroadcast(intent);
			}
			progress = new DownloadProgress(fromSpec, new Intent(requestIntent));
			HttpURLConnection connection = DownloadHelper.openConnection(fromSpec, acceptHeader, null, 30000, 60000);
			// If no connection is opened, nothing is saved but the method still returns
			// destinationFile.
			if (connection != null) {
				if (unacceptableMimeTypes != null && DownloadHelper.hasContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// FileNotFoundException is an IOException, so the catch below sends an error
					// broadcast and the method returns null.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				DownloadHelper.saveToFile(connection, destinationFile, progress);
			}
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromSpec, e.getMessage(), requestIntent);
			return null;
		} finally {
			// Runs on every path, including errors, so the lock never outlives the download.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return destinationFile;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents arrive here after onStartCommand has already acted on them.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp gives 0, and 0 matches any later cancel request.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (sourceUri != null && path != null) {
			File destinationFile = downloadFile(sourceUri, path, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
			// Checked before the result, so a cancelled download reports as cancelled even when a
			// file was returned.
			if (cancelled) {
				sendCancelled(sourceUri, intent);
			} else if (destinationFile != null) {
				sendDownloaded(sourceUri, destinationFile.getAbsolutePath(), intent);
			}
		} else {
			// sourceUri may be null in this error broadcast.
			sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private void sendDownloaded(String fromUri, String toUri, final Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toUri);
		broadcaster.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String errorMessage, final Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcaster.sendBroadcast(intent);
	}

	private void sendCancelled(String fromUri, final Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long t = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel request older than the current download does not apply to it.
				boolean isCurrent = t == 0 || timestamp == 0 || t >= timestamp;
				// A cancel without FROM_URI stops whatever is running, and an empty URI matches
				// nothing. For example, a cancel stamped 100 against a download stamped 200 gives
				// isCurrent false, so it is ignored.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isCurrent)) {
					cancelled = true;
					if (progress != null) {
						progress.cancelled = true;
					}
					sendCancelled(sourceUri, intent);
					// stopSelf is called only when the cancel matched the current download.
					stopSelf();
				}
			}
		}
		// Cancel intents still reach the base class and are queued, so the service stops once its
		// queue is empty; onHandleIntent skips them, as they are no download request.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Passed to DownloadHelper.saveToFile. It broadcasts progress and hands back the cancel flag
	 * on every progress call.
	 */
	final class DownloadProgress implements DownloadHelper.DownloadListener {

		private long totalBytes;
		private String sourceUri;
		private Intent requestIntent;
		volatile boolean cancelled;

		DownloadProgress(String sourceUri, Intent requestIntent) {
			this.sourceUri = sourceUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			// totalBytes stays 0 until this is called, which makes the buffer the 2MB floor.
			totalBytes = bytes;
		}

		/**
		 * For a 100MB file, 5% is 5,242,880 bytes, above the floor, so that size is used. For a
		 * 10MB file, 5% is 524,288 bytes, so the 2MB floor applies instead.
		 */
		@Override
		public final int getBufferSize() {
			// Use a buffer size that will trigger progress every 5% of file, at least 2MB.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytesCopied) {
			// Once cancelled, no more progress broadcasts are sent, and the true return value
			// tells the copy loop to stop.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(FileDownloader.BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					intent.putExtras(requestIntent);
				}
				intent.putExtra(EXTRA_FROM_URI, sourceUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, bytesCopied);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcaster.sendBroadcast(intent);
			}
			return cancelled;
		}

	}

	// Broadcast action names
	public static final String BROADCAST_DOWNLOADING = "com.brarovio.alluarjun.songs.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.brarovio.alluarjun.songs.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.brarovio.alluarjun.songs.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.brarovio.alluarjun.songs.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.brarovio.alluarjun.songs.FileDownloader.broadcast.CANCELLED";

	// Action names
	public static final String ACTION_CANCEL = "com.brarovio.alluarjun.songs.FileDownloader.action.CANCEL";

	// Extra names
	public static final String EXTRA_FROM_URI = "com.brarovio.alluarjun.songs.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.brarovio.alluarjun.songs.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.brarovio.alluarjun.songs.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brarovio.alluarjun.songs.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.brarovio.alluarjun.songs.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.brarovio.alluarjun.songs.extra.TIMESTAMP";
	public static final String EXTRA_ERROR_MESSAGE = "com.brarovio.alluarjun.songs.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.brarovio.alluarjun.songs.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.brarovio.alluarjun.songs.extra.TOTAL_BYTES";

}
