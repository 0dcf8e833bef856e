package com.obnomex.util.download.zip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obnomex.p4p.P4PStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a process-wide queue of ZipDir downloads under the ".zips" folder; only the head of the
 * queue is started, one at a time.
 */
public class ZipDlManager {

	public static final int defaultState = 0;
	static ExecutorService executor = Executors.newSingleThreadExecutor();

	private static ZipDlManager instance = null;

	/**
	 * Initializes the DLManager. Must be called before any method is accessed
	 * @param context the used context, may not be null
	 * @param baseDirPath the base directory of the application, may not be null
	 */
	public static void init(Context context, File baseDirPath) {

		if(context == null) {
			throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		}
		if(baseDirPath == null) {
			throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");
		}

		// Any previous instance is dropped before the replacement is built, so getInstance()
		// returns null until line 54 runs.
		if(instance != null) {
			instance = null;
			System.gc();
		}

		ZipDlManager newInstance = new ZipDlManager();
		newInstance.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		newInstance.zipsDir = new File(baseDirPath,".zips");

		newInstance.loadDirs();


		// Published only after loadDirs(), so callers never see an instance whose queue is still
		// being built.
		instance = newInstance;

	}

	/**
	 * Initializes the ZIPDownloader from a P4PStorage instance
	 * The method initializes the inactive Dlmanager if the supplied storage is absent or not writable
	 * @param context the used context, may not be null
	 * @param storage a P4PStorage Object (see {@link P4PStorageManager})
	 */
	public static void initFromStorage(Context context, P4PStorageManager.Storage storage) {

		// An absent or read-only storage gets an InactiveZipDlManager, which has no zipsDir set.
		if(storage != null && storage.isWritable()) {
			init(context, storage.getDirectory());
		} else {
			if(instance != null) {
				instance = null;
				System.gc();
			}

			ZipDlManager newInstance = new InactiveZipDlManager();
			newInstance.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			instance = newInstance;

		}



	}

    /**
     * Files are deleted before their directory, because a non-empty directory cannot be deleted;
     * returns false for a missing path, a plain file, or any thrown error.
     */
    public static boolean deleteRecursively(File path){
        try {
            if (path.exists() && path.isDirectory()) {
                File[] files = path.listFiles();
                if(files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            deleteRecursively(files[i]);
                        } else {
                            files[i].delete();
                        }
                    }
                }
                return path.delete();
            }
        } catch(Throwable t) {
        } return false;
    }


	public static ZipDlManager getInstance() {
		return instance;
	}



	public static Executor getExecutor() {
		return executor;
	}

    public static boolean isIdle(){
        ZipDlManager current = instance;
        if(current == null){
            return true;
        }
        // Locks the instance read at line 115, yet reads the static field again, which init() may
        // have replaced in between.
        synchronized (current){
            return instance.activeDir == null;
        }

    }

	static boolean isExternalStorageMounted() {
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private ConnectivityManager connectivityManager;


	private File zipsDir;
	
	private LinkedList<ZipDir> zipDirs;
	/**
	 * Returns true only on failure, leaving zipDirs null; false means the queue is usable,
	 * including when it was already loaded.
	 */
	private synchronized boolean loadDirs() {
		
		// Reloads when the folder vanished after the first load, so a deleted ".zips" folder is
		// recreated and rescanned.
		if(zipDirs != null && zipsDir.exists()) {

			return false;

		}
		
		zipDirs = new LinkedList<>();
		
		if(!zipsDir.exists()) {
			zipsDir.mkdirs();
		}
		
		try {
			
			File[] zipDirFiles = zipsDir.listFiles();
			
			for(File zipDirFile : zipDirFiles) {
				
				if(zipDirFile.isDirectory()) {
					
					try {
						
						// A folder that cannot be read back as a ZipDir is deleted instead of left
						// to fail on every scan.
						ZipDir dir = new ZipDir(this, zipDirFile);
						
						// only directories in state 2 are queued again
						if(dir.getState() == 2) {
							zipDirs.add(dir);
						}
						
					} catch (Exception e) {
						deleteRecursively(zipDirFile);
					}
					
				}
				
			}
						
			
			Collections.sort(zipDirs, new Comparator<ZipDir>() {


				@Override
				public int compare(ZipDir lhs, ZipDir rhs) {
					// Compares sizes through their difference, so smaller downloads sort first and
					// run earliest, e.g. sizes 5 and 9 put 5 ahead.
					return (lhs.getSize() - rhs.getSize() < 0) ? -1 : (lhs.getSize() - rhs.getSize() > 0) ? 1 : 0;
				}
			});
			

			if(zipDirs.size() > 0) {
				zipDirs.getFirst().obtainDownload(true).tryStart();
			}
			
		} catch(Exception e) {
			zipDirs = null;
			return true;
		}
		
		return false;
		
	}
	
	private ZipDir findDir(String name) {
		
		for(ZipDir zipDir : zipDirs) {
			
			if(zipDir.getName().equals(name)) {
				return zipDir;
			}
			
		}
		
		return null;
		
	}

	/**
	 * Removing the finished dir frees the slot; heads that refuse to start are discarded until one
	 * starts or the queue is empty.
	 */
	synchronized void removeDownload(ZipDownload dlItem) {

		zipDirs.remove(((ZipDownloadTask)dlItem).getDir());

        if(activeDir == ((ZipDownloadTask)dlItem).getDir()){
            activeDir = null;
        }

        boolean ok = false;

        while(zipDirs.size() > 0 && !ok){
            ok = zipDirs.getFirst().obtainDownload(true).tryStart();
            if(!ok){
                zipDirs.pollFirst();
            }
        }

	}

	/**
	 * Rescans the disk on every call, so it also returns dirs that are not queued; unreadable
	 * folders are deleted as a side effect.
	 */
	public List<ZipDir> listDirs(){

		List<ZipDir> out = new ArrayList<>();

		try {
			for(File zipDirFile : this.zipsDir.listFiles()) {
				if(zipDirFile.isDirectory()) {
					try {
						out.add(new ZipDir(this, zipDirFile));
					} catch (Exception e) {
						deleteRecursively(zipDirFile);
					}

				}

			}
		} catch(Throwable t) {
		}


		return out;

	}
	

	/**
	 * Requests a download with the requested identifyer
	 * @param name the name of the requested download
	 * @param url the url of the zipped download
	 * @param token a unique token (eg. the last edit date or version) of the requested download
	 * @return the requested ZipDir (or NULL if there was an error)
	 */
	public ZipDir getDir(String name, String url, String token, long totalSize) {
		
		if(!loadDirs()) {
			
			if(this.activeDir != null && this.activeDir.getName().equals(name)) {
				return this.activeDir;
			}
			
			ZipDir dir = findDir(name);
			
			if(dir != null) {
				return dir;
			}
			
			File existingDir = new File(zipsDir,name);
			
			if(existingDir.exists()) {
				try {
					return new ZipDir(this, existingDir, url, token,totalSize);
				} catch(IllegalStateException e) {
					return null;
				} catch (Exception e) {
					deleteRecursively(existingDir);
				}
			}
			
			try {
				return new ZipDir(this, zipsDir, name, url, token,totalSize);
			} catch(Exception e) {
				return null;
			}
			
		} else {
			return null;
		}
		
	}


    /**
     * Same lookup order as getDir, for a download split over several URLs.
     */
    public ZipDir getDirForUrls(String name, String[] urls, String token, long totalSize) {

        if(!loadDirs()) {

            if(this.activeDir != null && this.activeDir.getName().equals(name)) {
                return this.activeDir;
            }

            ZipDir dir = findDir(name);

            if(dir != null) {
                return dir;
            }

            File existingDir = new File(zipsDir,name);

            if(existingDir.exists()) {
                try {
                    return new ZipDir(this, existingDir, urls, token,totalSize);
                } catch(IllegalStateException e) {
                    return null;
                } catch (Exception e) {
                    deleteRecursively(existingDir);
                }
            }

            try {
                return new ZipDir(this, zipsDir, name, urls, token,totalSize);
            } catch(Exception e) {
                return null;
            }

        } else {
            return null;
        }

    }


    boolean isNetworkAvailable() {
		
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
		
	}
	
	private ZipDir activeDir = null;
	
	synchronized int enqueue(ZipDir zipDir) {

		// drop the head of the queue if it is neither in state 1 nor 3 and start the next one
		if(zipDirs.size() > 0 && zipDirs.getFirst().getState() != 1 && zipDirs.getFirst().getState() != 3) {
			zipDirs.removeFirst();
            if(!zipDirs.isEmpty()) {
                zipDirs.getFirst().obtainDownload(true).tryStart();
            }
		}

		
		// The returned value is the zero-based queue position; an already queued dir keeps its
		// position instead of being added twice.
		int pos = zipDirs.size();
		
		if(pos > 0 && zipDirs.contains(zipDir)) {
			return zipDirs.indexOf(zipDir);
		}
		
		zipDirs.add(zipDir);
		
		return pos;
		
		
	}

	/**
	 * The previous active download is stopped before being replaced, so two dirs are never both
	 * marked active here.
	 */
	public synchronized void setActiveDir(ZipDir zipDir) {

        if(this.activeDir != null) {
            this.activeDir.obtainDownload(false).stop();
        }

        this.activeDir = zipDir;

	}

	/**
	 * Starts the head of the queue again when no download is active; heads that refuse to start
	 * are dropped, as in removeDownload.
	 */
	public synchronized void resumeDownloads() {

		if(zipDirs == null || activeDir != null) {
			return;
		}

		boolean ok = false;

		while(zipDirs.size() > 0 && !ok){
			ok = zipDirs.getFirst().obtainDownload(true).tryStart();
			if(!ok){
				zipDirs.pollFirst();
			}
		}

	}

	public synchronized void stopAll() {

        // failures are ignored so that the remaining downloads are still stopped
        if(this.activeDir != null) {
            try {
                this.activeDir.getCurrentDownload().stop();
            } catch(Throwable t) {}
        }

        // Empties the queue while stopping, so nothing restarts until dirs are enqueued again.
        while(zipDirs != null && !zipDirs.isEmpty()) {
            try {
                ZipDir dir = zipDirs.pollFirst();
                if(dir.getCurrentDownload() != null) {
                    dir.getCurrentDownload().stop();
                }
            } catch(Throwable t) {}
        }


    }


	
	
}
