/*
 * Runs a background Android service that downloads PDF pages as zip archives, unpacks them into
 * the PDF's directory and broadcasts which pages are ready. Callers send intents through the
 * static start helpers, and onStartCommand turns them into Task objects in a shared queue. One
 * WorkerThread at a time polls that queue, sorted by priority, and runs each task outside the
 * lock. A general task loads the page map and queues a download task for every page whose
 * thumbnail cannot yet be saved; a download task fetches, extracts and saves one page, retrying on
 * failure. After each task a broadcast goes out on an action built from the directory name, which
 * receivers from registerPageReceiver pick up, and the service stops itself once the queue is
 * empty.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.download.zip.ZipDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

public class PdfPPDService extends Service {

	/**
	 * Registers a receiver for the per-directory action from buildActionName, so the listener
	 * hears every broadcastResult for that directory; RECEIVER_NOT_EXPORTED keeps other apps from
	 * delivering to it. The caller holds the returned receiver to unregister it, and the receiver
	 * also unregisters itself once its listener is gone.
	 */
	public static PPDBroadcastReceiver registerPageReceiver(Context ctx, File pdfDir, PPDListener listener) {
		PPDBroadcastReceiver res = new PPDBroadcastReceiver(listener);
		ctx.registerReceiver(res, new IntentFilter(buildActionName(ctx, pdfDir)), Context.RECEIVER_NOT_EXPORTED);
		return res;
	}

	/**
	 * Drops every queued task, general or download, whose directory equals pdfDir, iterating over
	 * a copy so removal does not disturb the loop. A task the worker has already polled is no
	 * longer in the queue and still runs. An empty queue clears the worker reference, so the
	 * running worker exits at its next check, and stops the service.
	 */
	public synchronized void removeTasksFor(File pdfDir) {
		//remove all other task for this pdf
		for(Task task: new ArrayList<PdfPPDService.Task>(mTaskQueue)) {
			if(task.mPdfDir != null && pdfDir.equals(task.mPdfDir)) {
				mTaskQueue.remove(task);
			}
		}
		if(mTaskQueue.isEmpty()) {
			mWorkerThread = null;
			this.mPdfDir = null;
			stopSelf();
		}
	}

	@Override
 	public void onDestroy() {
		super.onDestroy();
		try {
			mWakeLock.release();
		} catch(Throwable t) {
		}
	}

	/**
	 * This method enqueues task and creates and starts a new WorkerThread if needed. This method should be synchronized.
	 * @param task task to execute
	 */
	public synchronized void enqueueTask(Task task) {
		// contains uses Task.equals (service, kind, directory, page and order), so an identical
		// request sent twice is queued only once.
		if(!mTaskQueue.contains(task)) mTaskQueue.add(task);
		// WorkerThread starts itself in its constructor, so creating it here is all that is needed
		// to begin processing.
		if(mWorkerThread == null && !mTaskQueue.isEmpty()) mWorkerThread = new WorkerThread();
	}

	/**
	 * This method pulls first task from queue.
	 * @return A <code>Task</code> object.
	 */
	public synchronized Task pollTask() {
		Task task = null;
		// An empty queue ends the run: clearing mWorkerThread and returning null makes the calling
		// worker stop, and the next enqueueTask starts a fresh one.
		if(mTaskQueue.isEmpty()) {
			mWorkerThread = null;
			mPdfDir = null;
			stopSelf();
		} else {
			// Sorting on every poll applies compareTo against the current mPdfDir, so a PDF marked
			// as opened after its tasks were queued still moves ahead. Example: two tasks for one
			// directory with orders -9999 and 3 put the -9999 task at index 0.
			if(mTaskQueue.size() > 1) Collections.sort(mTaskQueue);
			task = mTaskQueue.remove(0);
		}
		return task;
	}

	/**
	 * This method cancel all download tasks active in this (PdfPPDService) service
	 */
	public synchronized void cancelAllTasks() {
		// Removes every task through a copy of the queue; afterwards the queue is empty, so the
		// worker reference and current directory are cleared and the service stops.
		for(Task task: new ArrayList<PdfPPDService.Task>(mTaskQueue)) {
			mTaskQueue.remove(task);
		}
		if(mTaskQueue.isEmpty()) {
			mWorkerThread = null;
			mPdfDir = null;
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Any throw while reading extras or building tasks, such as a missing directory path,
		// returns START_NOT_STICKY before the wake lock is taken.
		try {

			//start from intent extras
			final String pdfDirPath = intent.getStringExtra(EXTRA_PPD_PDF_DIR_PATH);
			// The marker string that stop() sends in place of a path cancels all queued tasks.
			if(pdfDirPath.equals("CANCEL_ALL_TASKS")) {
				cancelAllTasks();
				return START_NOT_STICKY;
			}
			final File pdfDir = new File(pdfDirPath);
			//set mPdfDir
			final boolean flagIsOpened = intent.getBooleanExtra(EXTRA_PPD_FLAG_IS_OPENED, false);
			// Only starts with the opened flag make this directory current; a start without it
			// leaves the previous current directory in place.
			if(flagIsOpened) mPdfDir = pdfDir;
			final int[] currentPages = intent.getIntArrayExtra(EXTRA_PPD_CURRENT_PAGES);
			//cancel preparing if flagCancel is true
			final boolean flagCancel = intent.getBooleanExtra(EXTRA_PPD_FLAG_CANCEL, false);
			
			if(flagCancel) {
				//cancels queued tasks for this pdf, a running task still finishes
				removeTasksFor(pdfDir);
			} else if(currentPages != null) {
				//download the requested pages
				//check if worker thread has already enqueued tasks for this pdfDir
				Task task = null;
				// Reuses a queued task of the same directory as the base, so new download tasks
				// share its URL templates, secure flag and page map; otherwise a base is built
				// from the extras and is never queued itself.
				synchronized(this) {
					for(Task _task : mTaskQueue) {
						if(_task.mPdfDir != null && _task.mPdfDir.equals(pdfDir)) {
							task = _task;
							break;
						}
					}
				}
				if(task == null) {
					task = new Task(pdfDir, intent.getStringExtra(EXTRA_PPD_URL_TEMPLATE), intent.getStringExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE), intent.getBooleanExtra(EXTRA_PPD_SECURE_DOWNLOAD, false));
				}
				// Orders start at -10000 and rise in array order, so requested pages keep their
				// order among themselves and sort before tasks of this directory with larger
				// orders. Example: pages {7, 3} get orders -10000 and -9999; negative page numbers
				// are skipped.
				int order = 0;
				for(int page : currentPages) {
					if(page > -1) enqueueTask(new Task(task, page, order++ - 10000));
				}
			} else {
				//enqueue a general task which enqueues the missing pages
				enqueueTask(new Task(pdfDir, intent.getStringExtra(EXTRA_PPD_URL_TEMPLATE), intent.getStringExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE), intent.getBooleanExtra(EXTRA_PPD_SECURE_DOWNLOAD, false)));
			}

		} catch(Throwable t) {
			return START_NOT_STICKY;
		}

		try {
			//acquire wake lock so that worker thread can run even if device gets asleep
			if(mWakeLock == null) mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Without reference counting, acquiring again on each start does not stack, and a
			// single release frees the lock.
			mWakeLock.setReferenceCounted(false);
			// Each start renews the 30-minute timeout; once it elapses, the system releases the
			// lock even if tasks remain.
			mWakeLock.acquire( 30 * 60 * 1000L /*30 minutes*/);
		} catch(Throwable t) {
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Queues a general task for pdfDir, which later queues a download for each page still lacking
	 * a thumbnail. newFile becomes the opened flag, so true makes this PDF current. The optional
	 * template is added only when non-null, and the service then reads it as null. Failures are
	 * swallowed, so the caller gets no signal.
	 */
	public static void startPdfService(Context context, File pdfDir, String akamaiUrlTemplate, String urlTemplate,
									   boolean secureDownload, boolean newFile) {
		try {
			Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			intent.putExtra(EXTRA_PPD_PDF_DIR_PATH, pdfDir.getAbsolutePath());
			intent.putExtra(EXTRA_PPD_URL_TEMPLATE, urlTemplate);
			intent.putExtra(EXTRA_PPD_SECURE_DOWNLOAD, secureDownload);
			if(akamaiUrlTemplate != null) {
				intent.putExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE, akamaiUrlTemplate);
			}
			intent.putExtra(EXTRA_PPD_FLAG_IS_OPENED, newFile);
			intent.putExtra(EXTRA_PPD_FLAG_CANCEL, false);
			context.startService(intent);
		} catch(Throwable t) {
		}
	}

	/**
	 * Cancels every queued page download of every PDF; the service stops once its queue is empty.
	 * A page being downloaded still finishes.
	 */
	public static void stop(Context context) {
		try {
			Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			intent.putExtra(EXTRA_PPD_PDF_DIR_PATH, "CANCEL_ALL_TASKS");
			context.startService(intent);
		} catch(Throwable t) {
		}
	}

	/**
	 * Requests specific pages and always marks the PDF as opened, so its pages sort ahead of other
	 * PDFs. pageNumbers must not be null; an empty array sends nothing.
	 */
	public static void startDownloadPages(Context ctx, File pdfDir,  String akamaiUrlTemplate, String urlTemplate, boolean secureDownload, int[] pageNumbers) {
		if(pageNumbers.length != 0) {
			try {
				Intent intent = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
				intent.putExtra(EXTRA_PPD_PDF_DIR_PATH, pdfDir.getAbsolutePath());
				intent.putExtra(EXTRA_PPD_URL_TEMPLATE, urlTemplate);
				intent.putExtra(EXTRA_PPD_SECURE_DOWNLOAD, secureDownload);
				if(akamaiUrlTemplate != null) intent.putExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE, akamaiUrlTemplate);
				intent.putExtra(EXTRA_PPD_FLAG_IS_OPENED, true);
				intent.putExtra(EXTRA_PPD_FLAG_CANCEL, false);
				intent.putExtra(EXTRA_PPD_CURRENT_PAGES, pageNumbers);
				ctx.startService(intent);
			} catch(Throwable t) {
			}
		}
	}

	private static String buildActionName(Context context, File pdfDir) {
		// Uses only the directory's last name component, so directories sharing that name share
		// one action. Example: package "a.b" and directory ".../books/42" give "a.b.PPDaction.42".
		return context.getPackageName() + ".PPDaction." + pdfDir.getName();
	}

	/**
	 * Worker thread class that performs Task objects important in this service
	 * worker thread terminates when the task queue is empty
	 */
	private class WorkerThread extends Thread {
		/**
		 * The thread begins running as soon as enqueueTask constructs it.
		 */
		public WorkerThread() {
			start();
		}
		@Override
		public void run() {
			while(true) {
				// Catching Throwable per iteration keeps the loop alive when a task throws.
				try {
					Task task;
					synchronized(PdfPPDService.this) {
						// A worker that is no longer the current one stops here, so only one worker polls.
						if(mWorkerThread != this) break;
						task = pollTask();
					}
					// Null means the queue was empty and pollTask has already stopped the service.
					if(task == null) break;
					System.currentTimeMillis();
					// Runs outside the monitor, so new intents can enqueue tasks while a page
					// downloads.
					task.execute();
				} catch(Throwable t) {
				}
			}
		}
		
	}

	/**
	 * A task is either general (page -1, order -1) and scans the page map, or a download task for
	 * one page; compareTo sets its queue position and equals decides duplicates.
	 */
	private class Task implements Comparable<Task> {

		File mPdfDir;
		String mPPDAkamaiUrlTemplate;
		String mPPDUrlTemplate;
		int mRequestedPageNo;
		int mOrder;
		boolean mIsDownloadTask = false;
		boolean secureDownload;
		/**
		 * Shared by reference between a base task and the download tasks derived from it, and
		 * loaded lazily when still null.
		 */
		PPDPagesMap mPagesMap;

		/**
		 * Each failed attempt decrements this counter, and the task is queued again while it stays
		 * above zero, so one task object gets five attempts.
		 */
		int mDownloadTrialsLeft = 5;

		/**
		 * Constructs a general task (task for enqueueing other tasks)
		 * @param pdfDir
		 * @param PPDAkamaiUrlTemplate
		 */
		protected Task(File pdfDir, String PPDUrlTemplate, String PPDAkamaiUrlTemplate, boolean secureDownload) {
			mPdfDir = pdfDir;
			mPPDUrlTemplate = PPDUrlTemplate;
			mPPDAkamaiUrlTemplate = PPDAkamaiUrlTemplate;
			mRequestedPageNo = -1;
			mOrder = -1;
			this.secureDownload = secureDownload;
		}

		/**
		 * Constructs download task
		 * @param baseTask task from which we take pdfDir and pdfUrlTemplate
		 * @param requestedPageNo requested page
		 * @param order order of task regarding <code>baseTask</code>
		 */
		protected Task(Task baseTask, int requestedPageNo, int order) {
			// Copies the base's page map reference, so a map loaded by a general task is reused
			// rather than reloaded; the retry counter starts fresh at five.
			mIsDownloadTask = true;
			mPdfDir = baseTask.mPdfDir;
			mPPDUrlTemplate = baseTask.mPPDUrlTemplate;
			mPPDAkamaiUrlTemplate = baseTask.mPPDAkamaiUrlTemplate;
			mRequestedPageNo = requestedPageNo;
			mOrder = order;
			mPagesMap = baseTask.mPagesMap;
			secureDownload = baseTask.secureDownload;
		}

		protected boolean execute() {
			try {
				// Runs the kind of work this task holds, then broadcasts the page state to this
				// directory's receivers; any throw is absorbed and reported as false.
				boolean res = mIsDownloadTask ? downloadPage() : enqueuePages();
				broadcastResult();
				return res;
			} catch(Throwable th) {
			}
			return false;
		}

        private boolean downloadPage() {
            // A download task whose base had no map loads it here and, like enqueuePages, tries to
            // save thumbnails for every page.
            if(mPagesMap == null) {
                try {
                    mPagesMap = new PPDPagesMap(mPdfDir);
                } catch(Throwable th) {
                    mPagesMap = null;
                }
                if(mPagesMap == null) return false;
                for(int i = 0; i < mPagesMap.getPageCount(); i++) {
                    mPagesMap.getPage(i).saveThumbnail();
                }
            }
            PPDPagesMap.PPDPage page = mPagesMap.findPage(mRequestedPageNo);
            if(page == null) return false;
            // A page already rendered counts as success without any network use.
            if(page.isRendered()) return true;
            InputStream in = null;
            FileOutputStream out = null;
            byte[] buffer = new byte[128*1024]; //128KB
            boolean downloadFailed = false;
            try {
                // The archive is stored as "<page>.zip" inside the PDF directory; for example,
                // page 12 becomes "12.zip".
                File zipFile = new File(mPdfDir, mRequestedPageNo + EXTENSION_ZIP);
                //download and store page
                List<String> firstList = new ArrayList<String>();
                // Candidate URLs are the optional template first, then the main one, each
                // formatted with the page number; the loop stops at the first URL whose body is
                // read to the end.
                if(mPPDAkamaiUrlTemplate != null) {
                    firstList.add(String.format(mPPDAkamaiUrlTemplate, mRequestedPageNo));
                }
                firstList.add(String.format(mPPDUrlTemplate, mRequestedPageNo));
                boolean isAkamaiprefetched = false;
                long savedBytes = 0;
                loop: for(String url : firstList) {
                    try {
                        // A partial archive left by an earlier run is resumed from its length; a
                        // failed attempt deletes the file, so the next URL starts from zero.
                        savedBytes = zipFile.length();
                        if(!zipFile.exists()) zipFile.createNewFile();

                        // Opens in append mode so resumed bytes follow the saved prefix.
                        out = new FileOutputStream(zipFile, true);

                        // Secure mode forces https and appends device, app and SSO identity
                        // parameters.
                        if(secureDownload){
                            url = url.replace("http://", "https://");

                            String udid = Settings.getInstance().getHashedAndroidId();
                            String appId = Settings.getInstance().getAppId();
                            String ssoId = Settings.getInstance().getSsoId();

                            // Picks the separator: no '?' gives "?UDID=", a trailing '?' or '&'
                            // gives "UDID=", anything else "&UDID=". Example: "p.zip?a=1" becomes
                            // "p.zip?a=1&UDID=".
                            if (!url.contains("?"))
                                url = url + "?UDID=";
                            else if (url.endsWith("?") || url.endsWith("&"))
                                url = url + "UDID=";
                            else
                                url = url + "&UDID=";
                            url = url + udid + "&APPID=" + appId + "&SSOID=" + ((ssoId != null) ? ssoId : "");

                            // Marks requests made after an earlier URL answered with an HTTP
                            // error.
                            if (isAkamaiprefetched) {
                                url = url + "&AKAMAIFAILED=1";
                            }
                        }

                        Request.Builder builder = new Request.Builder();
                        builder.url(url);
                        builder.header("User-Agent", ClientConfig.instance.buildUserAgent());
                        // Example: 4096 bytes already saved sends "Range: bytes=4096-".
                        if (savedBytes > 0) {
                            builder.header("Range", "bytes=" + savedBytes + "-");
                        }
                        Request request = builder.build();

                        ClientConfig config = ClientConfig.instance;
                        // Builds a client per request from the partner credentials in
                        // ClientConfig.
                        Response urlConnection = HttpHelper.createClient(config.partnerId, config.partnerSecret)
                                .newCall(request).execute();

                        int responseCode = urlConnection.code();

                        // A status of 400 or above sets the flag and throws, so the catch deletes
                        // the file and the loop moves on to the next URL.
                        if(responseCode >= 400) {
                            isAkamaiprefetched = true;
                            throw new Exception("Bad HTTP response-" + responseCode + " " + urlConnection.message());
                        }

                        in = urlConnection.body().byteStream();
                        // Reads the first chunk with read and the rest with FilesUtil.readFully,
                        // stopping at a read of zero or less, with a 5 ms pause between chunks.
                        int read = in.read(buffer);
                        while(true) {
                            if(read <= 0) break;
                            out.write(buffer, 0, read);
                            try {
                                Thread.sleep(5);
                            } catch(Exception e) {
                            }
                            read = FilesUtil.readFully(in, buffer);
                        }

                        // Success clears the failure flag that an earlier URL in the list may have
                        // set.
                        downloadFailed = false;
                        break loop;

                    } catch(Exception e) {
                        try {
                            zipFile.delete();
                        } catch(Throwable th) {
                        }
                        downloadFailed = true;
                    } finally {
                        // Both streams are closed and nulled after every attempt, so the next URL
                        // opens fresh ones.
                        if(out != null) {
                            try {
                                out.close();
                            } catch(Exception e) {
                            }
                            out = null;
                        }
                        if(in != null) {
                            try {
                                in.close();
                            } catch(Exception e) {
                            }
                            in = null;
                        }
                    }
                }

                // Every URL failed: this same task object is queued again with its lowered
                // counter, and once the counter reaches zero the failure is tracked. Example: 5
                // drops to 4 after the first failure; the fifth failure reaches 0.
                if(downloadFailed) {
                    if(--mDownloadTrialsLeft > 0) {
                        enqueueTask(this);
                    } else {
                        App.getInstance().getTracking().trackDownloadFail(mPdfDir, mRequestedPageNo, "DOWNLOAD FAILED");
                    }
                    return false;
                }

                //if downloaded zip file is containing other zips, assumption is that our zip is package of zip packages
                boolean deepZip = false;
                Vector<String> deepTempZips = null;
                //extract zip
                ZipFile zip = null;
                try {
                    // This first pass only records the names of nested .zip entries; an archive
                    // holding any of them is handled as a package of archives.
                    zip = new ZipFile(zipFile);
                    Enumeration<?> zipEnum = zip.entries();
                    ZipEntry entry;
                    while(zipEnum.hasMoreElements()) {
                        entry = (ZipEntry) zipEnum.nextElement();
                        if(!entry.isDirectory()) {
                            if(entry.getName().endsWith(EXTENSION_ZIP)) {
                                if(deepTempZips == null) deepTempZips = new Vector<String>(5);
                                deepTempZips.add(entry.getName());
                                deepZip = true;
                            }
                            entry.getSize();
                        }
                    }

                    zipEnum = zip.entries();
                    File zipEntryFile = null;
                    FileOutputStream fos = null;
                    InputStream zin = null;
                    // extract pdfPage of this zip in pdfDir
                    while(zipEnum.hasMoreElements()) {
                        entry = (ZipEntry) zipEnum.nextElement();
                        if(!entry.isDirectory()) {
                            // Each entry path is resolved under pdfDir, and one whose canonical
                            // path does not start with pdfDir's canonical path aborts extraction
                            // through the catch below, counting as a failed unzip.
                            zipEntryFile = new File(mPdfDir, entry.getName());
                            String canonicalPath = zipEntryFile.getCanonicalPath();
                            if (!canonicalPath.startsWith(mPdfDir.getCanonicalPath())) {
                                throw new SecurityException("zt");
                            }
                            File zir = zipEntryFile.getParentFile();
                            // Creates parent folders for entries stored in subdirectories.
                            if(!zir.exists()) zir.mkdirs();
                            fos = new FileOutputStream(zipEntryFile);
                            zin = zip.getInputStream(entry);
                            int read = 0;
                            while((read = zin.read(buffer)) > 0) fos.write(buffer, 0, read);
                            fos.close();
                        }
                    }

                    zip.close();

                    // For a plain archive, deletes it and reports whether the page's thumbnail can
                    // now be saved.
                    if(!deepZip) {
                        zipFile.delete();
                        return mPagesMap.findPage(mRequestedPageNo).saveThumbnail();
                    }

                    // Opens each nested archive that the outer pass has just written into pdfDir.
                    Vector<ZipFile> zips = new Vector<ZipFile>(5);
                    File zFile = null;
                    for(String zname : deepTempZips) {
                        zFile = new File(mPdfDir, zname);
                        zip = new ZipFile(zFile);
                        zips.add(zip);
                        zipEnum = zip.entries();
                        while(zipEnum.hasMoreElements()) {
                            entry = (ZipEntry) zipEnum.nextElement();
                            if(!entry.isDirectory()) {
                                entry.getSize();
                            }
                        }
                    }
                    for(ZipFile z : zips) {
                        // extract files of this zip in pdfDir
                        zipEnum = z.entries();
                        while(zipEnum.hasMoreElements()) {
                            entry = (ZipEntry) zipEnum.nextElement();
                            if(!entry.isDirectory()) {
                                zipEntryFile = new File(mPdfDir, entry.getName());
                                String canonicalPath = zipEntryFile.getCanonicalPath();
                                if (!canonicalPath.startsWith(mPdfDir.getCanonicalPath())) {
                                    throw new SecurityException("zt");
                                }
                                File zir = zipEntryFile.getParentFile();
                                if(!zir.exists()) zir.mkdirs();
                                fos = new FileOutputStream(zipEntryFile);
                                zin = z.getInputStream(entry);
                                int read = 0;
                                while((read = zin.read(buffer)) > 0) fos.write(buffer, 0, read);
                                fos.close();

                                // A .zip found inside a nested archive is unpacked into a folder
                                // named after the file with dots replaced by underscores; for
                                // example, "a.b.zip" goes to "a_b_zip".
                                if(zipEntryFile.getName().endsWith(EXTENSION_ZIP)) {
                                    File outDir = new File(mPdfDir, zipEntryFile.getName().replace('.', '_'));
                                    FilesUtil.unzip(zipEntryFile, outDir, true);
                                }
                            }
                        }
                        z.close();
                    }
                    // Deletes the nested archives and the outer archive once all of them are
                    // extracted.
                    for(String zname : deepTempZips) {
                        zFile = new File(mPdfDir, zname);
                        zFile.delete();
                    }
                    zipFile.delete();

                    return mPagesMap.findPage(mRequestedPageNo).saveThumbnail();

                } catch(Throwable t) {
                }

                // Reached only when opening or extracting failed; deleting the archive makes the
                // next attempt download it afresh. The tracking tag is "UNZIP FILE" if a ZipFile
                // object was created, otherwise "OPEN ZIP FILE".
                zipFile.delete();
                if(--mDownloadTrialsLeft > 0) {
                    enqueueTask(this);
                } else {
                    App.getInstance().getTracking().trackDownloadFail(mPdfDir, mRequestedPageNo, zip != null ? "UNZIP FILE" : "OPEN ZIP FILE");
                }

            } catch(Throwable e) {
            }

            return false;
        }

		/**
		 * This method collects and enqueues the Task(s) for next pages with empty thumbnails
		 * @return true if collecting was successful
		 */
		private boolean enqueuePages() {
			try {
				// Always reloads the map, replacing any earlier one, and the download tasks it
				// creates inherit it.
				mPagesMap = new PPDPagesMap(mPdfDir);
			} catch(Throwable th) {
				mPagesMap = null;
			}
			if(mPagesMap == null) return false;

			for(int i = 0; i < mPagesMap.getPageCount(); i++) {
				PPDPagesMap.PPDPage page = mPagesMap.getPage(i);
				// A false from saveThumbnail means the page is not available yet, so a download
				// task is queued using the page number and getNumber() as its order.
				if(!page.saveThumbnail()) enqueueTask(new Task(this, page.getPageNumber(), page.getNumber()));
			}
			// Returns true once the map loads, even when no page needed queuing.
			return true;
		}

		protected void broadcastResult() {
			// setPackage limits delivery to this app. Download tasks add their page number;
			// general tasks send only the flags, so receivers read -1 as the new page.
			Intent intent = new Intent(buildActionName(getApplicationContext(), mPdfDir));
			intent.setPackage(getPackageName());
			if(mIsDownloadTask) intent.putExtra(EXTRA_PPD_NEW_PAGE_AVAILABLE, mRequestedPageNo);
			intent.putExtra(EXTRA_PPD_AVAILABLE_PAGES, mPagesMap.getPageFlags());
			getApplicationContext().sendBroadcast(intent);
		}

		@Override
		/**
		 * Compares two tasks by:
		 * 	1. mPdfDir.equals(task.mPdfDir) ? mOrder - task.mOrder : pdfDir being read is being downloaded faster than non-read pdfDir
		 * 	2. task for current pdf has greater priority than others when compared to others
		 */
		public int compareTo(Task another) {
			// Within one PDF the lower mOrder runs first. Across PDFs the opened one (mPdfDir)
			// wins, and other PDFs are ordered by their directory path.
			if(mPdfDir.equals(another.mPdfDir)) {
				return mOrder - another.mOrder;
			}
			boolean isPdfCurrentFirst = mPdfDir.equals(PdfPPDService.this.mPdfDir);
			boolean isPdfCurrentSecond = another.mPdfDir.equals(PdfPPDService.this.mPdfDir);
			if(isPdfCurrentFirst && !isPdfCurrentSecond) return -1;
			if(isPdfCurrentSecond && !isPdfCurrentFirst) return 1;
			// File.compareTo orders paths by their names, giving a stable order among PDFs that
			// are not current.
			return mPdfDir.compareTo(another.mPdfDir);
		}

		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(o == null) return false;
			if(getClass() != o.getClass()) return false;
			Task that = (Task) o;
			if(!PdfPPDService.this.equals(that.getOuter())) return false;
			if(mIsDownloadTask != that.mIsDownloadTask) return false;
			if(mPdfDir == null) {
				if(that.mPdfDir != null) return false;
			} else if(!mPdfDir.equals(that.mPdfDir)) return false;
			if(mRequestedPageNo != that.mRequestedPageNo) return false;
			if(mOrder != that.mOrder) return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + PdfPPDService.this.hashCode();
			result = prime * result + (mIsDownloadTask ? 1231 : 1237);
			result = prime * result + ((mPdfDir == null) ? 0 : mPdfDir.hashCode());
			result = prime * result + mRequestedPageNo;
			return result;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Task{");
			sb.append("mIsDownloadTask=").append(mIsDownloadTask);
			sb.append(", mDownloadTrialsLeft=").append(mDownloadTrialsLeft);
			sb.append(", mPdfDir=").append(mPdfDir);
			sb.append(", mPPDUrlTemplate='").append(mPPDUrlTemplate).append('\'');
			sb.append(", mPPDAkamaiUrlTemplate='").append(mPPDAkamaiUrlTemplate).append('\'');
			sb.append(", mRequestedPageNo=").append(mRequestedPageNo);
			sb.append(", mOrder=").append(mOrder);
			sb.append('}');
			return sb.toString();
		}

		/**
		 * Lets equals reach the enclosing service of the other task.
		 */
		private PdfPPDService getOuter() {
			return PdfPPDService.this;
		}
	}

	public interface PPDListener {
		/**
		 * newPage is -1 for broadcasts from general tasks; lastPageRead is always newPage minus
		 * one; pageFlags come from the page map's getPageFlags.
		 */
		public void onPageAvailable(int newPage, int lastPageRead, boolean[] pageFlags);
	}

	/**
	 * After a zip download completes with state 3, it queues a general task for the PDF without
	 * marking it as opened.
	 */
	public static class PPDPartsDownload implements ZipDownloadCompletedListener {
		private File pdfDir;
		private String akamaiUrlTemplate;
		private String urlTemplate;
		private boolean secureDownload;

		public PPDPartsDownload(File pdfDir, String akamaiUrlTemplate, String urlTemplate, boolean secureDownload, boolean flag) {
			super();
			this.pdfDir = pdfDir;
			this.akamaiUrlTemplate = akamaiUrlTemplate;
			this.urlTemplate = urlTemplate;
			this.secureDownload = secureDownload;
			
		}

		@Override
		public void onCompleted(ZipDownload download) {
			// The cast requires the completed download to be a ZipDownloadTask.
			ZipDownloadTask task = (ZipDownloadTask) download;
			if(task.getDownloadInfo().getState() == 3) {
				PdfPPDService.startPdfService(App.getInstance(), pdfDir, akamaiUrlTemplate, urlTemplate, secureDownload, false);
			}
		}
	}

	/**
	 * Created on the first start and reused by every later one.
	 */
	protected PowerManager.WakeLock mWakeLock;

	public static class PPDBroadcastReceiver extends BroadcastReceiver {

		/**
		 * A weak reference, so this receiver does not keep the listener alive.
		 */
		WeakReference<PPDListener> listenerRef;

		public PPDBroadcastReceiver(PPDListener listener) {
			if(listener != null) listenerRef = new WeakReference<PPDListener>(listener);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int newPage = intent.getIntExtra(EXTRA_PPD_NEW_PAGE_AVAILABLE, -1);
			// Example: newPage 8 gives lastPageRead 7; a general-task broadcast gives -1 and -2.
			int lastPageRead = newPage - 1;
			boolean[] pageFlags = intent.getBooleanArrayExtra(EXTRA_PPD_AVAILABLE_PAGES);

			if (listenerRef != null && listenerRef.get() != null) {
				try {
					listenerRef.get().onPageAvailable(newPage, lastPageRead, pageFlags);
					return;
				} catch(Throwable t) { }
			}
			// Reached when there is no listener, it has been collected, or it threw; the receiver
			// then unregisters itself.
			try { context.unregisterReceiver(this); } catch(Throwable t) { }
		}

	}

	/**
	 * Non-null while a worker is meant to run; a worker that finds a different value here stops at
	 * its next check.
	 */
	private WorkerThread mWorkerThread = null;

	//set when the service is started for the pdf that is currently opened in the app
	private File mPdfDir;

	/**
	 * Guarded by the service monitor in the synchronized methods, and sorted on each poll rather
	 * than on insert.
	 */
	private List<Task> mTaskQueue = new LinkedList<PdfPPDService.Task>();

	/**
	 * Also used as the wake lock tag.
	 */
	public static final String TAG = PdfPPDService.class.getSimpleName();

	private static PdfPPDPagesMapFactory PAGES_MAP_FACTORY = new PdfPPDPagesMapFactory();

	/**
	 * Intent extra keys shared by the start helpers, onStartCommand, broadcastResult and
	 * PPDBroadcastReceiver.
	 */
	private static final String EXTRA_PPD_PDF_DIR_PATH = "ppdPdfDirPath";
	private static final String EXTRA_PPD_URL_TEMPLATE = "ppdUrlTemplate";
	private static final String EXTRA_PPD_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
	private static final String EXTRA_PPD_SECURE_DOWNLOAD = "ppdSecureDownload";
	private static final String EXTRA_PPD_FLAG_IS_OPENED = "ppdFlagIsOpened";
	private static final String EXTRA_PPD_FLAG_CANCEL = "ppdFlagCancel";
	private static final String EXTRA_PPD_CURRENT_PAGES = "ppdCurrentPages";
	private static final String EXTRA_PPD_NEW_PAGE_AVAILABLE = "ppdNewPageAvailable";
	private static final String EXTRA_PPD_AVAILABLE_PAGES = "ppdAvailablePages";
	private static final String EXTENSION_ZIP = ".zip";
}
