package com.obnomex.util.download.zip;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.events.EV;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the ZIP of one ZipDir into its pack file and unpacks it into the dir, on the manager's
 * executor. The dir states are 0 = none, 1 = downloading, 2 = waiting in the queue, 3 = ready.
 * Progress runs from 0 to PROGRESS_SCALE: the download fills the first 90%, and the full scale is
 * only reported once the dir is unpacked and ready. Listener callbacks run on the main
 * thread. Every state change and progress step is also posted as the dir's event
 * (ZipDir.getEventName()), the end as "evZipDirReady" or "evZipDirDlError"; the dir is then removed
 * from the manager's queue, which starts the next one.
 */
public class ZipDownloadTask implements ZipDownload, Runnable {

	/**
	 * Progress runs from 0 to this value. The download reaches at most 900; the full value is only
	 * reported from finish once the dir is ready.
	 */
	public static final int PROGRESS_SCALE = 1000;

	/** Share of the scale the download itself takes; the rest comes when the dir is ready. */
	private static final int DOWNLOAD_SHARE = 900;

	/** Marker the URL of a later source carries when the first source failed (see P4PTracking). */
	static final String FIRST_SOURCE_FAILED = "&AKAMAIFAILED=1";

	/**
	 * queued, running and finished are read and written only under this task's lock. The volatile
	 * fields are also polled by the download thread without it.
	 */
	private final ZipDlManager manager;
	private final ZipDir dir;
	private final boolean priority;

	private final CopyOnWriteArrayList<ZipDownloadListener> listeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ZipDownloadCompletedListener> completedListeners = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private boolean queued = false;
	private boolean running = false;
	private boolean finished = false;
	/**
	 * Polled by the download thread once per buffer, so a stop takes effect within one read.
	 */
	private volatile boolean stopRequested = false;
	private volatile boolean aborted = false;
	private volatile int progress = 0;
	/**
	 * Set only while a request is open, so stop and abort can cancel a blocking execute or read
	 * from another thread.
	 */
	private volatile Call currentCall;

	/**
	 * @param priority true runs the download thread at normal priority, false at background
	 *                 priority
	 */
	public ZipDownloadTask(ZipDlManager manager, ZipDir dir, boolean priority) {
		this.manager = manager;
		this.dir = dir;
		this.priority = priority;
	}

	/**
	 * Queues the dir with the manager; the head of the queue starts at once, the others wait in
	 * state 2 until the manager starts them. False when the dir is already complete, has no folder,
	 * or this task was stopped (the manager then drops it).
	 */
	@Override
	public boolean tryStart() {
		synchronized (this) {
			if (running) {
				return true;
			}
			// State 3 is a complete dir. A stopped or aborted task is never restarted; a fresh
			// task replaces it.
			if (stopRequested || aborted || dir.getDir() == null || dir.getState() == 3) {
				return false;
			}
			if (!queued) {
				// The info and pack files are written in state 0, so a dir interrupted on disk is
				// read back as not complete.
				if (dir.getCurrentFile() == null) {
					dir.selectFile(0);
				}
				dir.setState(0);
				dir.save();
				queued = true;
				finished = false;
				progress = 0;
			}
		}
		// State 1 before enqueue, so the manager does not take this dir for a stale queue head.
		dir.setState(1);
		// Position 0 is the head of the queue, which starts at once.
		int position = manager.enqueue(dir);
		if (position == 0) {
			startWorker();
		} else {
			boolean waiting;
			synchronized (this) {
				// The manager may already have started this task between enqueue and here. In that
				// case it must not be set back to waiting.
				waiting = !running;
			}
			if (waiting) {
				dir.setState(2);
				notifyState(2);
			}
		}
		return true;
	}

	private void startWorker() {
		synchronized (this) {
			if (running) {
				return;
			}
			// Set under the lock so a second caller cannot hand this task to the executor twice.
			running = true;
		}
		notifyState(1);
		ZipDlManager.getExecutor().execute(this);
	}

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		int oldPriority = thread.getPriority();
		// Executor threads are reused, so the old priority is restored in finally.
		thread.setPriority(priority ? Thread.NORM_PRIORITY : Thread.MIN_PRIORITY);
		Throwable error = null;
		try {
			manager.setActiveDir(dir);
			// A stop that comes before the thread runs still goes through finish and reports state
			// 0 without an error event.
			if (stopRequested) {
				return;
			}
			if (!manager.isNetworkAvailable()) {
				throw new IOException("no network");
			}
			downloadPack();
			// A stop during the download makes downloadPack return normally, so the stop is
			// checked again here before unpacking.
			if (!stopRequested) {
				unpack(dir.getPackFile(), dir.getDir());
			}
		} catch (Throwable t) {
			error = t;
		} finally {
			thread.setPriority(oldPriority);
			finish(error);
		}
	}

	/**
	 * Tries the dir's sources in order (a list dir: its file names, otherwise its current file).
	 * A partial pack from an earlier attempt is resumed with a Range request.
	 */
	private void downloadPack() throws Throwable {
		String[] sources = dir.getFileNames();
		if (sources == null) {
			sources = new String[]{dir.getCurrentFile()};
		}
		Throwable lastError = null;
		boolean earlierFailed = false;
		for (int i = 0; i < sources.length && !stopRequested; i++) {
			if (sources[i] == null) {
				continue;
			}
			if (dir.getFileNames() != null) {
				dir.selectFile(i);
			}
			// After a failed source, the URL of every later source carries FIRST_SOURCE_FAILED.
			String url = buildUrl(sources[i], earlierFailed);
			dir.setTitle(url);
			try {
				fetch(url, dir.getPackFile());
				return;
			} catch (Throwable t) {
				// A stop is not an error; lastError is left unset so that nothing is thrown.
				if (stopRequested) {
					return;
				}
				lastError = t;
				earlierFailed = true;
				// the next source starts from an empty pack
				truncate(dir.getPackFile());
			}
		}
		if (lastError != null) {
			throw lastError;
		}
	}

	/**
	 * A secure download goes over https and names the device, app and SSO ids, like the page
	 * downloads of PdfPPDService.
	 */
	private String buildUrl(String url, boolean earlierFailed) {
		if (!dir.secure) {
			return url;
		}
		url = url.replace("http://", "https://");
		Settings settings = Settings.getInstance();
		String ssoId = settings.getSsoId();
		// The separator depends on the query: "a" gives "a?UDID=", "a?" gives "a?UDID=", and
		// "a?x=1" gives "a?x=1&UDID=".
		if (!url.contains("?")) {
			url = url + "?UDID=";
		} else if (url.endsWith("?") || url.endsWith("&")) {
			url = url + "UDID=";
		} else {
			url = url + "&UDID=";
		}
		// A missing SSO id leaves SSOID empty.
		url = url + settings.getHashedAndroidId() + "&APPID=" + settings.getAppId() + "&SSOID=" + ((ssoId != null) ? ssoId : "");
		if (earlierFailed) {
			url = url + FIRST_SOURCE_FAILED;
		}
		return url;
	}

	private void fetch(String url, File pack) throws IOException {
		// Bytes already on disk. For example, 300000 saved bytes send "bytes=300000-".
		long saved = pack.exists() ? pack.length() : 0;
		Request.Builder builder = new Request.Builder().url(url);
		ClientConfig config = ClientConfig.instance;
		if (config != null) {
			builder.header("User-Agent", config.buildUserAgent());
		}
		if (saved > 0) {
			builder.header("Range", "bytes=" + saved + "-");
		}
		OkHttpClient client = config != null
				? HttpHelper.createClient(config.partnerId, config.partnerSecret)
				: HttpHelper.createDefaultClient();
		Call call = client.newCall(builder.build());
		currentCall = call;
		Response response = call.execute();
		try {
			int code = response.code();
			if (code >= 400) {
				throw new IOException("Bad HTTP response-" + code + " " + response.message());
			}
			// Only a 206 answer continues the saved bytes. Any other success code carries the
			// whole file, which overwrites the pack from zero.
			boolean append = code == 206 && saved > 0;
			if (!append) {
				saved = 0;
			}
			ResponseBody body = response.body();
			long length = body.contentLength();
			// contentLength is -1 when unknown; total is then -1, which turns off both progress
			// and the completeness check.
			long total = length >= 0 ? saved + length : -1;
			InputStream in = body.byteStream();
			OutputStream out = new FileOutputStream(pack, append);
			try {
				byte[] buffer = new byte[64 * 1024];
				long done = saved;
				int read;
				while ((read = in.read(buffer)) > 0) {
					if (stopRequested) {
						throw new IOException("stopped");
					}
					out.write(buffer, 0, read);
					done += read;
					if (total > 0) {
						// Computed in long to avoid overflow. For example, 450000 of 1000000 bytes
						// gives 405.
						setProgress((int) (done * DOWNLOAD_SHARE / total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A short body fails this source, and downloadPack then empties the pack.
			if (total > 0 && pack.length() < total) {
				throw new IOException("incomplete download " + pack.length() + "/" + total);
			}
		} finally {
			response.close();
			currentCall = null;
		}
	}

	private void unpack(File pack, File target) throws IOException {
		if (!FilesUtil.unzip(pack, target, false)) {
			throw new IOException("cannot unpack " + pack);
		}
		// a ZIP inside (an HTML5 media package) is unpacked into the issue folder, as
		// PdfPPDService does: "3.zip" becomes "3_zip"
		for (File file : target.listFiles()) {
			if (file.getName().endsWith(".zip")) {
				FilesUtil.unzip(file, new File(target, file.getName().replace('.', '_')), true);
			}
		}
	}

	/**
	 * Ends the run: ready (pack removed, state 3 saved), stopped (state 0, the partial pack stays)
	 * or failed (state 0, error text as the dir's subtitle). An aborted task reports nothing, the
	 * dir that aborted it removes itself.
	 */
	private void finish(Throwable error) {
		boolean ready = false;
		synchronized (this) {
			running = false;
			queued = false;
			// The aborting dir removes the task itself, so nothing is reported and removeDownload
			// is not called.
			if (aborted) {
				return;
			}
			if (error == null && !stopRequested) {
				dir.getPackFile().delete();
				dir.setState(3);
				try {
					dir.save();
				} catch (Throwable t) {
					// A failed save turns success into failure: state 0 and an error event.
					error = t;
				}
				ready = error == null;
			}
			if (!ready) {
				dir.setState(0);
			}
			// Only a ready task counts as finished, so a later stop() leaves it alone.
			finished = ready;
		}
		if (ready) {
			progress = PROGRESS_SCALE;
			notifyProgress();
			notifyState(3);
			EV.post("evZipDirReady", dir);
		} else {
			notifyState(0);
			if (!stopRequested) {
				dir.setSubtitle(error != null ? String.valueOf(error.getMessage()) : null);
				EV.post("evZipDirDlError", dir);
			}
		}
		manager.removeDownload(this);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ZipDownloadCompletedListener listener : completedListeners) {
					listener.onCompleted(ZipDownloadTask.this);
				}
			}
		});
	}

	private void setProgress(int value) {
		if (value == progress) {
			return;
		}
		// Notifies only when the tens digit changes, so 405 to 409 stays silent and 409 to 410
		// notifies. That is at most about 100 notifications per run.
		boolean step = value / 10 != progress / 10;
		progress = value;
		if (step) {
			notifyProgress();
		}
	}

	private void notifyProgress() {
		// Copied now, because the field may change before the posted runnable runs.
		final int current = progress;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ZipDownloadListener listener : listeners) {
					listener.onProgress(ZipDownloadTask.this, current, PROGRESS_SCALE);
				}
			}
		});
		EV.post(dir.getEventName(), dir);
	}

	private void notifyState(final int state) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ZipDownloadListener listener : listeners) {
					listener.onStateChanged(ZipDownloadTask.this, state);
				}
			}
		});
		EV.post(dir.getEventName(), dir);
	}

	private static void truncate(File file) {
		try {
			// Opening without append cuts the file to zero bytes. A failure leaves it as it is.
			new FileOutputStream(file, false).close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Stops a queued or running download; the partial pack stays, and ZipDir.obtainDownload
	 * replaces this task by a fresh one. A finished download is left alone.
	 */
	@Override
	public void stop() {
		boolean wasRunning;
		synchronized (this) {
			if (finished) {
				return;
			}
			stopRequested = true;
			wasRunning = running;
			queued = false;
		}
		cancelCall();
		// A running task reports state 0 from finish; a task that only waited in the queue reports
		// it here.
		if (!wasRunning && dir.getState() != 3) {
			dir.setState(0);
			notifyState(0);
		}
	}

	/**
	 * Stops the download without reporting anything; used by ZipDir.delete, which removes the
	 * download from the manager and deletes the folder itself.
	 */
	public void abort() {
		synchronized (this) {
			aborted = true;
			stopRequested = true;
			queued = false;
		}
		cancelCall();
		// The state is reset without any listener call or event.
		dir.setState(0);
	}

	private void cancelCall() {
		Call call = currentCall;
		if (call != null) {
			call.cancel();
		}
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * The dir this task downloads, which holds the download's state and stored info.
	 */
	public ZipDir getDownloadInfo() {
		return dir;
	}

	@Override
	public ZipDir getDir() {
		return dir;
	}

	@Override
	public void addCompletedListener(ZipDownloadCompletedListener listener) {
		if (!completedListeners.contains(listener)) {
			completedListeners.add(listener);
		}
	}

	/**
	 * The page-by-page download of a PPD issue; it starts its page service once this ZIP is
	 * complete.
	 */
	@Override
	public void addPartsDownload(PdfPPDService.PPDPartsDownload partsDownload) {
		addCompletedListener(partsDownload);
	}

	@Override
	public void setListener(ZipDownloadListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(ZipDownloadListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int getProgressScale() {
		return PROGRESS_SCALE;
	}

	@Override
	public int getProgress() {
		return progress;
	}
}
