/*
 * Keeps a singleton that describes the app's main external storage and the user-selected primary
 * storage, whose path persists in the preferences. Lookups with checkmounted set post unmount
 * events through EV. ActivityStorageMonitor receives those events and shows alerts, and when
 * enabled it starts the download manager and posts evAppInitDone. A storage change runs through
 * PrimaryStorageMigrationLogic: start asks how to treat the old data, runMigration stops PDF and
 * download work and queues the task, and doInBackground makes the target primary, moves or deletes
 * the old .zips directory and restores the old storage on cancel or low space. FileOp status
 * events drive a MigrationProgressDialog, and onPostExecute shows the outcome and posts
 * evAppInitDone.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.InactiveZipDlManager;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.lang.ref.WeakReference;

/*
 * Manages the main application storage and the selectable primary storage
 * that holds the app data (.zips directory), including the migration between storages.
 */
public class P4PStorageManager {
	/**
	 * Describes one storage location by its app files directory, an optional cache directory on
	 * the same volume and a display name; as an inner class, each instance needs an enclosing
	 * P4PStorageManager.
	 */
	public class Storage{
		File dir;
		File cacheDir;
		String name;

		protected Storage(File dir, String name){
			this.dir = dir;
			this.name = name;
		}

		//Two storages are equal if they point to the same directory
		@Override
		public boolean equals(Object obj){
			if (this == obj)
				return true;
			if (obj == null || Storage.class !=obj.getClass())
				return false;
			Storage other = (Storage)obj;
			// Two distinct storages with null directories compare unequal; only the identity check
			// above can match them, which stays consistent with hashCode returning 0 for both.
			if (dir!=null && other.dir!=null && dir.equals(other.dir))
				return true;
			return false;
		}

		//Hash of the directory
		@Override
		public int hashCode() {
			if(dir==null)
				return 0;
			else
				return dir.hashCode();
		}

		public File getDirectory(){
			return dir;
		}

		public boolean isMounted(){
			if(dir==null)
				return false;
			// Asks Android for the state of the volume holding this directory; only MEDIA_MOUNTED
			// counts, so a read-only mount reports false.
			if(Environment.getExternalStorageState(dir).equals(Environment.MEDIA_MOUNTED))
				return true;
			else
				return false;
		}

		/**
		 * checks if the app has READ & WRITE access to the specified storage
		 */
		public boolean isWritable(){
			if(dir==null)	return false;
			if(dir.canRead() && dir.canWrite())
				return true;
			else
				return false;
		}


		public long getAvailableBytes(){
			// -1 signals failure: any throwable, for example from a null directory or a path
			// StatFs cannot stat, is swallowed and leaves this value.
			long result = -1;
			try {
				StatFs stats = new StatFs(dir.getAbsolutePath());
				long blockSize = stats.getBlockSizeLong();
				long availableBlocks = stats.getAvailableBlocksLong();
				// Bytes free for apps, e.g. 1000 available blocks of 4096 bytes give 4,096,000.
				result = availableBlocks*blockSize;
			} catch (Throwable e) {}
			return result;
		}
	}

	/**
	 * Backs the storage chooser dialog: it inflates the options layout, tracks the Storage tag of
	 * the checked radio button in newStorage and keeps OK disabled while that equals the storage
	 * in use. The code that builds the AlertDialog must assign the dialog field before showing it,
	 * because onShow reads it.
	 */
	public class StdSorageOptionsDialogView implements  DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener{
		protected Context context;
		protected View mainview;
		protected RadioGroup radiogroup;
		protected AlertDialog dialog;
		protected Button okButton;
		protected Storage newStorage;
		protected Storage curstorage;
		public StdSorageOptionsDialogView(Context context) {
			this.context = context;
			// Inflating against a throwaway FrameLayout with attachToRoot false resolves layout
			// params without attaching the view; the tag lets code holding only the view reach
			// this controller.
			mainview = LayoutInflater.from(context).inflate(R.layout.p4pstorage_manager_options_dialog,new FrameLayout(context),false);
			mainview.setTag(this);
			radiogroup = (RadioGroup)mainview.findViewById(R.id.p4pstorageDialogRadioGroup);
			// Both start at the current primary storage without a mount check, so no unmount event
			// is posted while the dialog is built; the value is null if a saved path matches no
			// mounted storage.
			curstorage = newStorage  = getPrimaryStorage(false);

		}

		//Check if okButton can be enabled (is not the same as the preselected one)
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// find which radio button is selected
			for (int i = 0; i < group.getChildCount(); i++) {
				// Expects every child of the group to be a RadioButton tagged with a Storage; if
				// several were checked, the last one would win.
				RadioButton rb = (RadioButton) group.getChildAt(i);
				if (rb.isChecked()) {
					newStorage = (Storage) rb.getTag();
				}
			}

			// OK is enabled when the choice differs from the current storage or when there is no
			// current storage; a null newStorage against a non-null current also enables it.
			if(curstorage!=null && curstorage.equals(newStorage))
				okButton.setEnabled(false);
			else
				okButton.setEnabled(true);
		}

		@Override
		public void onShow(DialogInterface dialog) {
			 // The positive button is fetched once the dialog is shown; onCheckedChanged uses
			 // okButton, so check changes are expected only after this.
			 okButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			 okButton.setEnabled(false);
		}
	}

	//Creates a monitor that reacts on unmounted storages for the given activity
	public static ActivityStorageMonitor createActivityMonitor(Activity activity){
		return new ActivityStorageMonitor(activity);
	}

	protected static P4PStorageManager instance = null;

	/**
	 * Created on first use without locking; the constructor builds the main storage descriptor at
	 * once.
	 */
	public static P4PStorageManager getInstance(){
		if(instance==null){
			instance = new P4PStorageManager();
		}
		return instance;
	}

	protected P4PStorageManager(){
		//Initialize the main storage
		getMainStorage(false);
	}

	/** Get a descriptor for the main application storage directory.
	 * Returns null if checkmounted is set and the main storage is not mounted.
	 */
	public Storage getMainStorage(boolean checkmounted){
		// With checkmounted, the state of Android's primary shared storage is checked and an
		// unmount event is posted for listeners such as ActivityStorageMonitor, even when
		// mainStorage is already cached.
		if(checkmounted) {
			boolean unusable = false;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				EV.post("evP4PStorageMainStorageUnmounted", null);
				unusable = true;
			}
			if (unusable)
				return null;
		}

		// Cached after the first build; the directories are not read again on later calls.
		if(mainStorage!=null)
			return mainStorage;

		//Otherwise create the new Storage
		File dir = App.getInstance().getExternalFilesDir(null);//Get the files directory of the app
		File cacheDir = App.getInstance().getExternalCacheDir();//Get the application Cache Directory
		String storagename;
		// The display name depends on whether Android's primary external storage is removable; the
		// external-card name is formatted with index 0 and trimmed.
		if(Environment.isExternalStorageRemovable()){
			storagename = App.getInstance().getString(R.string.p4pstorageExternalSdcardName,0).trim();
		}else{
			storagename = App.getInstance().getString(R.string.p4pstorageInternalSdcardName);
		}

		mainStorage = new Storage(dir, storagename);
		// The constructor takes only the directory and the name, so the cache directory is set
		// afterwards.
		mainStorage.cacheDir = cacheDir;

		return mainStorage;
	}
	/**
	 * Filled and cached by getMainStorage.
	 */
	protected Storage mainStorage = null;
	/**
	 * Cached by getPrimaryStorage and replaced by setPrimaryStorage; null until a saved path has
	 * been resolved.
	 */
	protected Storage primaryStorage = null;

	/** Get the storage that is used as the primary app-data storage (.zips directory)
	 * Without a saved primary storage path the main storage is returned.
	 * Returns null if the primary storage is unmounted (when checkmounted is set) or not found among the available storages.
	 */
	public Storage getPrimaryStorage(boolean checkmounted){

		//Get from the prefs and check if available, else return main storage
		String path = App.getPreferences().getString("prefP4PStoragePrimaryStoragePath",null);
		// A saved path takes precedence; without one the main storage serves as primary storage.
		if (path != null) {
			File dirPri = new File(path);

			// The mount check uses the saved path itself, so an unmounted primary storage is
			// reported even when a descriptor is cached.
			if (checkmounted) {
				boolean unusable = false;
				if (!Environment.getExternalStorageState(dirPri).equals(Environment.MEDIA_MOUNTED)) {
					EV.post("evP4PStoragePrimaryStorageUnmounted", null);
					unusable = true;
				}
				if (unusable)
					return null;
			}

			//If this was requested previously, return the primaryStorage
			if (primaryStorage != null)
				return primaryStorage;

			//Get the available storages:
			Storage[] stor = getStorages(checkmounted);
			//Loop and compare the directories
			for (int i = 0; i < stor.length; i++) {
				Storage candidate = stor[i];
				if (candidate != null) {
					File dirCan = candidate.getDirectory();
					// A candidate matches only if it is mounted and its files directory equals the
					// saved path; File.equals compares the path names, not resolved locations.
					if (candidate.isMounted() && dirCan.equals(dirPri)) {
						primaryStorage = candidate;
						return primaryStorage;
					}
				}
			}
			// primaryStorage was null when the search started, so without a match callers get null
			// rather than the main storage.
			return primaryStorage;
		}
		//Without a saved path the main storage is used
		return getMainStorage(checkmounted);
	}

	/** Set the storage that is used as the primary app-data storage (.zips directory)
	 */
	public boolean setPrimaryStorage(Storage newStorage){
		//Must not be null and the storage must be mounted & writeable
		if(newStorage!=null && newStorage.isMounted()&& newStorage.isWritable()){
			// The cache is updated first, then the path is persisted with commit, which writes
			// synchronously.
			primaryStorage = newStorage;
			String path = primaryStorage.dir.getPath();

			//Save in the prefs
			App.getPreferencesEditor().putString("prefP4PStoragePrimaryStoragePath",path).commit();

			return true;
		}
		return false;
	}

	//Get a list of all available external storages available detected by Android
	public Storage[] getStorages(boolean tmpAllowGetWoutCheck){
		// Android returns one entry per external volume in both arrays, and an entry can be null
		// for a volume that is not currently available.
		File[] cachedirs = App.getInstance().getExternalCacheDirs();//Application-specific cache directories on all external storage devices
		File[] storagedirs = App.getInstance().getExternalFilesDirs(null);//Application-specific files directories on all external storage devices

		// One slot per files directory in the same order, so a null entry still becomes a Storage
		// with a null directory.
		Storage[] result = new Storage[storagedirs.length];

		// The flag is passed on as checkmounted, so true also runs the main storage mount check
		// and may post its event.
		Storage main = getMainStorage(tmpAllowGetWoutCheck);
		File mainroot = main.dir;

		for(int i=0; i<storagedirs.length; i++){
			String name = "";

			// The entry equal to the main directory keeps the main name; every other entry gets
			// the external-card name formatted with its index, e.g. 1 for the second volume.
			if(mainroot.equals(storagedirs[i])){
				//The main storage keeps its own name
				name = main.name;
			}else{
				name = App.getInstance().getString(R.string.p4pstorageExternalSdcardName, i).trim();
			}
			result[i] = new Storage(storagedirs[i], name);

			//Find the cache directory on the same storage device
			File storageRoot = result[i].dir==null? null : result[i].dir.getParentFile();
			if(storageRoot != null){
				for(int c=0; c<cachedirs.length; c++){
					File cacheRoot = cachedirs[c];
					if(cacheRoot != null) {
						if(cacheRoot.getParentFile() != null){
							if (cacheRoot.getParentFile().equals(storageRoot)) {
								result[i].cacheDir = cacheRoot;
								// The first matching cache directory wins; with no match cacheDir
								// stays null.
								break;
							}
						}
					}
				}
			}else{
				// Reached for a null files directory or one without a parent; such an entry
				// borrows the main storage's cache directory.
				result[i].cacheDir = getMainStorage(false).cacheDir;
			}

		}
		return result;
	}

	/** This is required to see if the app may start:
	 * both the main storage and the primary storage must be mounted and writable.
	 * @return boolean
	 */
	public static boolean isStorageUsable(){
		// The main check may post evP4PStorageMainStorageUnmounted; the primary check, which may
		// post its own event, runs only after the main storage passes.
		P4PStorageManager sm = P4PStorageManager.getInstance();
		Storage mainStorage = sm.getMainStorage(true);

		if(mainStorage==null || !mainStorage.isMounted() || !mainStorage.isWritable()){
			return false;
		}
		// The variable is reused for the primary storage; without a saved path this resolves to
		// the main storage again.
		mainStorage = getInstance().getPrimaryStorage(true);

		if(mainStorage==null || !mainStorage.isMounted() || !mainStorage.isWritable()){
			return false;
		}
		return true;

	}

	/**
	 * Wraps the AlertDialog that shows migration progress as a description, a file counter and a
	 * progress bar. Back key and outside touches cannot close it; only with cancelable set does a
	 * positive button appear, and it cancels logic.fileOp.
	 */
	static class MigrationProgressDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener{
		protected PrimaryStorageMigrationLogic logic;
		protected TextView descriptionView;
		protected TextView filesView;
		protected ProgressBar progressBar;
		protected String message;
		protected AlertDialog dialog;
		protected Button positiveButton;
		protected boolean cancelable;

		protected MigrationProgressDialog(PrimaryStorageMigrationLogic logic, String message, boolean cancelable){
			this.logic = logic;
			this.message = message;
			this.cancelable = cancelable;
			buildDialog();
		}

		protected void buildDialog(){
			Activity activity  = logic.getActivity();
			// Inflating needs a live activity from the logic; its weak reference is cleared when
			// that activity stops.
			View contentView = LayoutInflater.from(activity).inflate(R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(activity),false);
			descriptionView = (TextView) contentView.findViewById(R.id.p4pstorageMigrationDialogDescription);
			descriptionView.setText(this.message);
			progressBar = (ProgressBar) contentView.findViewById(R.id.p4pstorageMigrationDialogProgress);

			filesView = (TextView) contentView.findViewById(R.id.p4pstorageMigrationDialogFiles);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(logic.getActivity());
			dialogBuilder.setView(contentView);
			dialogBuilder.setTitle(R.string.p4pstorageMigrationScreenTitle);
			dialogBuilder.setCancelable(false);
			if(cancelable) {
				dialogBuilder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
			}
			dialogBuilder.setOnDismissListener(this);
			dialog = dialogBuilder.create();
			dialog.setOnShowListener(this);
			dialog.setCanceledOnTouchOutside(false);
		}

		/**
		 * The file text is a format resource filled with the copied and total counts.
		 */
		public void setFileProgress(int copied, int total){
			filesView.setText(filesView.getContext().getString(R.string.p4pstorageMigrationProgressFile,copied,total));
		}

		public void setProgress(int copied, int total){
			// The max is set before the progress so the value is not clamped against an old max;
			// leaving indeterminate mode shows the numbers.
			progressBar.setMax(total);
			progressBar.setProgress(copied);
			progressBar.setIndeterminate(false);
			if(progressBar.getVisibility()!=View.VISIBLE)
				progressBar.setVisibility(View.VISIBLE);
		}


		@Override
		public void onShow(DialogInterface dialog) {
			// The positive button can only be fetched once the dialog is shown; the delete step of
			// onEvent enables or disables it through this field.
			positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		}

		/**
		 * Does nothing while already showing; after onActivityResumed has dropped the dialog, it
		 * is rebuilt from the stored message first.
		 */
		public void show() {
			if(dialog!=null){
				if(dialog.isShowing())
					return;
			}else{
				buildDialog();
			}
			dialog.show();
		}

		public void setIndeterminate() {
			progressBar.setIndeterminate(true);
			if(progressBar.getVisibility() != View.VISIBLE)
				progressBar.setVisibility(View.VISIBLE);
		}


		@Override
		public void onDismiss(DialogInterface dialog) {
		}

		//Cancels the running file operation
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// Synchronized on the logic object; an exception, such as from a file operation
				// not yet created, is ignored.
				synchronized (logic) {
					try {
						logic.fileOp.cancel(true);
					} catch (Throwable t) {

					}
				}
			}
		}

	}

	/**
	 * Listens for the two unmount events on behalf of one activity, held weakly so the monitor
	 * does not keep it alive, and while enabled hands an alert to AlertDialogPresenter on the UI
	 * thread.
	 */
	public static class ActivityStorageMonitor implements EvReceiver{
		protected boolean enabled;
		protected WeakReference<Activity> activityRef;
		protected ActivityStorageMonitor(Activity activity){
			activityRef = new WeakReference<Activity>(activity);
		}

		public void enable(){
			// Receivers are registered before the usability check below, because that check can
			// itself post the unmount events and trigger an alert.
			enabled = true;
			EV.register("evP4PStorageMainStorageUnmounted", this);
			EV.register("evP4PStoragePrimaryStorageUnmounted", this);

			if (P4PStorageManager.isStorageUsable()) {
				//If the download manager wasn't initialized yet, start it here
				if (ZipDlManager.getInstance() instanceof InactiveZipDlManager){
					Storage storage = P4PStorageManager.getInstance().getPrimaryStorage(true);
					ZipDlManager.initFromStorage(App.getInstance().getApplicationContext(), storage);
					AppState result = App.getInstance().getAppState();
					if (result != null) {
						EV.post("evAppInitDone",
								result);
					}
				}

				// Dismisses any alert held in the shared static field now that storage is usable.
				if(alertDialog!=null){
					alertDialog.dismiss();
				}
			} else {
				//Inform the rest of the app that the app is running but cannot be used at the moment
				ZipDlManager.initFromStorage(App.getInstance().getApplicationContext(),null);
				AppState result = App.getInstance().getAppState();
				if(result != null) {
					EV.post("evAppInitDone",
							result);
				}
			}
		}


		/**
		 * Only clears the flag; the receiver stays registered with EV and onEvent then returns
		 * false.
		 */
		public void disable(){
			enabled = false;
		}


		@Override
		public boolean onEvent(String evType, Object data) {
			if(!enabled)
				return false;

			if (evType.equals("evP4PStorageMainStorageUnmounted")) {
				final Activity activity = activityRef.get();
				// Once the activity is gone, the event is not handled.
				if(activity==null)
					return false;
				String msg = activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
				String positiveText = activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
				// The main-storage alert offers only the close choice, passing null as the second
				// label; the primary-storage alert below also offers changing the storage.
				activity.runOnUiThread(new AlertDialogPresenter(activity, msg, positiveText, null));
			}else if (evType.equals("evP4PStoragePrimaryStorageUnmounted")) {
				final Activity activity = activityRef.get();
				if(activity==null)
					return false;
				String msg = activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
				String positiveText = activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
				String negativeText = activity.getString(R.string.p4pstorageUnmountedChangeStorage);
				activity.runOnUiThread(new AlertDialogPresenter(activity, msg, positiveText, negativeText));
				return enabled;
			}
			// Returns true while enabled, also for event types not handled above.
			return enabled;
		}

	}

	/**
	 * Current migration, replaced by MigrationChoiceListener each time a new storage is confirmed.
	 */
	protected static PrimaryStorageMigrationLogic migrationLogic;

	/**
	 * How the old primary storage's .zips directory is treated when the storage changes.
	 */
	enum MIGRATION_MODE{
		LEAVE_OLD_UNTOUCHED,
		MOVE_OLD_TO_NEW,
		DELETE_OLD
	}
	/**
	 * Outcome returned by doInBackground; onPostExecute maps each value to a title and message,
	 * and the two canceled values mirror FileOp.STATE.CANCELED and CANCELED_DIRTY.
	 */
	enum MIGRATION_STATUS{
		MOVE_OK,
		DELETE_OK,
		LEAVE_OK,
		NEW_STORAGE_COULD_NOT_BE_SELECTED,
		MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,

		CANCELED_CLEAN,
		CANCELED_DIRTY,
	}
	static AlertDialog alertDialog;
	
	/**
	 * Runs one storage change as a background task. It follows the current activity through
	 * lifecycle callbacks registered in start and removed in onPostExecute, and receives FileOp
	 * status events to update the progress dialog.
	 */
	public static class PrimaryStorageMigrationLogic extends P4PAsyncTask  implements EvReceiver, Application.ActivityLifecycleCallbacks{
		protected Storage source;
		protected Storage target;
		private WeakReference<Activity> activityRef;

		protected MigrationProgressDialog progressDialog;
		/**
		 * Volatile since onPostExecute writes it and onEvent reads it, possibly on different
		 * threads; non-null means the migration has finished.
		 */
		protected volatile MIGRATION_STATUS status= null;
		/**
		 * bytesTotal and fileCount are filled after prepare and fed into every step and result
		 * message.
		 */
		protected long bytesTotal=0;
		protected int fileCount=0;

		protected FileOp fileOp;
		protected FileOp.EventData eventData;

		@Override
		protected Object doInBackground(Object[] params) {
			// runMigration passes the mode as a one-element MIGRATION_MODE array.
			MIGRATION_MODE mode = ((MIGRATION_MODE[]) params)[0];

			MIGRATION_STATUS result;
			//First set the new target storage
			if(P4PStorageManager.getInstance().setPrimaryStorage(target)){
				//Try migrating
				result = migrate(source, target, mode);
				switch (result){
					case CANCELED_CLEAN:
					case CANCELED_DIRTY:
					case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:{
						//Restore the old storage
						P4PStorageManager.getInstance().setPrimaryStorage(source);
					}break;

					case MOVE_OK:
					case LEAVE_OK:
					case DELETE_OK:{
						// On success the download manager is reinitialized on the new directory
						// before the change event is posted.
						ZipDlManager.init(App.getInstance().getApplicationContext(),target.dir);
						EV.post("evP4PStoragePrimaryStorageChanged", target);
					}
				}
			}else {
				result = MIGRATION_STATUS.NEW_STORAGE_COULD_NOT_BE_SELECTED;
			}
			return result;
		}

		@Override
		public boolean onEvent(String eventType, Object data) {
			// Once status is set by onPostExecute, later updates are refused.
			if(eventType.equals("eventFileCopyStatuUpdate")){
				if(status !=null)
					return false;//The logic has  finished

				Activity activity = activityRef.get();
				// Without an activity the update is taken but no UI is touched; onActivityResumed
				// later replays the last stored data.
				if(activity==null)
					return true;
				// The first update creates the EventData; only a true result from update leads to
				// UI changes.
				if(eventData==null){
					eventData = new FileOp.EventData((Object[])data);
				}
				if(eventData.update((Object[]) data)){
					// Switches on the ordinal of the FileOp state, so the cases depend on the
					// order of that enum's constants; ordinal 3 and any other unlisted ordinal end
					// in return false.
					switch (eventData.state.ordinal()){
						case 0:{
							progressDialog.show();
							if(eventData.stateChanged)
								progressDialog.setIndeterminate();
							progressDialog.setFileProgress((int)eventData.totalSize, eventData.totalFiles);
							return true;
						}

						case 1:{
							progressDialog.show();
							if(eventData.stateChanged)
								setStatusText(getStepMessage(R.string.p4pstorageMigrationStepCopyingFiles));

							progressDialog.setFileProgress(eventData.filesCopied, eventData.totalFiles);
							// Sizes are shifted right by 10 into KiB to fit the int progress
							// range: 3 GiB is 3,145,728 KiB, whereas 3,221,225,472 bytes exceeds
							// Integer.MAX_VALUE.
							progressDialog.setProgress((int)(eventData.sizeProcessed>>10), (int)(eventData.totalSize>>10));
							return true;
						}

						case 2:{
							progressDialog.show();
							if(eventData.stateChanged) {
								setStatusText(getStepMessage(R.string.p4pstorageMigrationStepDelete));
								// In this step the cancel button is enabled only when the running
								// operation is a delete.
								progressDialog.positiveButton.setEnabled(eventData.fileOp.getType() == FileOp.TYPE.DELETE);
							}
							progressDialog.setFileProgress(eventData.filesCopied, eventData.totalFiles);
							progressDialog.setProgress((int) (eventData.sizeProcessed >> 10), (int) (eventData.totalSize >> 10));
							return true;
						}

						case 4:{
							//Progress is shown as the number of remaining files
							if(eventData.stateChanged)
								showProgressDialog(getStepMessage(R.string.p4pstorageMigrationStepCopyingFiles), false);
							// This state rebuilds the dialog without a cancel button and counts
							// down: with 40 files and 10 copied it shows 30 of 40.
							int totalFiles = eventData.totalFiles;
							progressDialog.setFileProgress(totalFiles - eventData.filesCopied, totalFiles);
							progressDialog.setProgress(totalFiles - eventData.filesCopied, totalFiles);
							return true;
						}
					}
				}
			}
			return false;
		}

		protected String getStepMessage(int id){
			long size = bytesTotal;
			// The string resource is used as a format pattern; target is read without a null
			// check, so start must have set it.
			String sstorage = App.getInstance().getString(id);
			// Format arguments are the source name, target name, total size and file count. They
			// are still zero before prepare has run. A primary storage that was gone when the
			// choice was offered has no source.
			return String.format(sstorage, source != null ? source.name : "", target.name, TextUtils.formatByteSize(size), fileCount);
		}

		private void setStatusText(final String text){
			// Posted to the UI thread because migrate calls this from the background; without an
			// activity the text is dropped.
			Activity activity = getActivity();
			if(activity==null){
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					progressDialog.descriptionView.setText(text);
				}
			});
		}

		protected void showProgressDialog(final String message, final boolean cancelable){
			Activity activity = getActivity();
			if(activity==null){
				return;
			}
			// progressDialog is assigned inside the runnable, so it changes only once the UI
			// thread has run it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = new MigrationProgressDialog(PrimaryStorageMigrationLogic.this, message ,cancelable);
					progressDialog.show();
				}
			});
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Object[] params) {
			// Values come from publishProgress: -1 hides the bar, 0 switches to indeterminate, and
			// any other value is shown against values[1] as maximum, e.g. {25, 100}; errors such
			// as a missing dialog are ignored.
			Integer[] values = (Integer[]) params;
			int progress =values[0];

			try{
				if(progress==-1)
					progressDialog.progressBar.setVisibility(View.GONE);
				else{
					if(progress==0){
						progressDialog.setIndeterminate();
					}else{
						int max = values[1];
						progressDialog.setProgress(progress, max);
					}
				}
			}catch (Throwable t){}
		}


		/**
		 * Called once per instance before the task runs: it stores both storages and the activity
		 * and registers the lifecycle callbacks that onPostExecute removes.
		 */
		protected void start(final Activity activity, final Storage source, final Storage target){
			this.source = source;
			this.target = target;

			activityRef = new WeakReference<Activity>(activity);
			App.getInstance().registerActivityLifecycleCallbacks(this);

			// With no mounted source there is no old data to move or delete, so the migration
			// starts at once in leave mode without asking.
			if(source==null || !source.isMounted()){
				runMigration(MIGRATION_MODE.LEAVE_OLD_UNTOUCHED);
			}else{
				//Let the user choose what happens with the old data
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(App.getInstance().getString(R.string.p4pstorageChooseMigrationMode));
						// The description is an HTML string formatted with the source and target
						// names.
						builder.setMessage(Html.fromHtml(String.format(App.getInstance().getString(R.string.p4pstorageChooseMigrationModeDescription), source.name, target.name)));
						builder.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								runMigration(MIGRATION_MODE.MOVE_OLD_TO_NEW);
								// runMigration runs before the choice dialog closes, so for move
								// and delete the progress dialog is already requested.
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								runMigration(MIGRATION_MODE.DELETE_OLD);
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								runMigration(MIGRATION_MODE.LEAVE_OLD_UNTOUCHED);
								dialog.dismiss();
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}

		protected void runMigration(MIGRATION_MODE mode){
			// Only modes that touch files get a cancelable progress dialog; leave mode goes
			// straight to the task and the result dialog.
			if(mode == MIGRATION_MODE.MOVE_OLD_TO_NEW || mode == MIGRATION_MODE.DELETE_OLD){
				showProgressDialog(getStepMessage(R.string.p4pstorageMigrationStepPrepare), true);
			}
			//Stop the running PDF and download tasks before the storage changes
			PdfPPDService.stop(App.getInstance().getApplicationContext());
			ZipDlManager.getInstance().stopAll();

			// Receivers get this logic object as data before the task is queued.
			EV.post("evP4PStoragePrimaryStorageWillChange", PrimaryStorageMigrationLogic.this);
			// The task runs on ZipDlManager's executor rather than a default one.
			executeOnExecutor(ZipDlManager.getExecutor(), new MIGRATION_MODE[]{mode});

		}

		protected Activity getActivity(){
			return activityRef.get();
		}

		public MIGRATION_STATUS migrate(Storage source, Storage target, MIGRATION_MODE mode){
			//If the migration mode is leave old untouched, just return now
			if(mode == MIGRATION_MODE.LEAVE_OLD_UNTOUCHED){
				return MIGRATION_STATUS.LEAVE_OK;
			}
			//Start migration
			publishProgress(new Integer[]{0});
			setStatusText(getStepMessage(R.string.p4pstorageMigrationStepPrepare));
			//Get file operation instance
			long sizeLimitForProceed;
			if(mode == MIGRATION_MODE.MOVE_OLD_TO_NEW){
				File fromDir = new File(source.dir,".zips");
				File toDir = new File(target.dir,".zips");
				toDir.mkdirs();
				fileOp = FileOp.move(fromDir, toDir);

				// Registered before prepare and run so their status events reach onEvent.
				EV.register("eventFileCopyStatuUpdate", this);
				//Keep 10 MB free on the target
				sizeLimitForProceed = this.target.getAvailableBytes() - 1024*1024*10;

				boolean prepareResult = fileOp.prepare();
				bytesTotal = fileOp.getTotalSize();
				fileCount = fileOp.getFileCount();
				// A failed prepare that was canceled maps to one of the two canceled statuses; any
				// other failed prepare is reported as low space below.
				if(!prepareResult && fileOp.isCanceled()){
					//If prepare failed and was canceled
					if (fileOp.getState() == FileOp.STATE.CANCELED) {
						return MIGRATION_STATUS.CANCELED_CLEAN;
					}else if (fileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
						return MIGRATION_STATUS.CANCELED_DIRTY;
					}
				}

				//Check if the target has enough space
				if(!prepareResult || sizeLimitForProceed<fileOp.getTotalSize()){
					MIGRATION_STATUS status = MIGRATION_STATUS.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
					return status;
				}
				//Run the task
				fileOp.setCancelRootOnly(false);
				if(fileOp.run()) {
					return MIGRATION_STATUS.MOVE_OK;
				}else{
					//Check for cancel success or progress/revert failure
					if(fileOp.getState() == FileOp.STATE.CANCELED){
						return MIGRATION_STATUS.CANCELED_CLEAN;
					}else if(fileOp.getState() == FileOp.STATE.CANCELED_DIRTY){
						return MIGRATION_STATUS.CANCELED_DIRTY;
					}
				}
				// A failed run that ended in neither canceled state is also reported as low space.
				return MIGRATION_STATUS.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;

			}else if(mode == MIGRATION_MODE.DELETE_OLD){
				//Get directory to delete
				File sourceDir = new File(source.dir,".zips");
				fileOp = FileOp.delete(sourceDir);

				EV.register("eventFileCopyStatuUpdate", this);
				// Unlike the move branch, a failed prepare that was not canceled still goes on to
				// run the delete.
				if(!fileOp.prepare()){
					if (fileOp.isCanceled()) {
						//If prepare failed and was canceled
						if (fileOp.getState() == FileOp.STATE.CANCELED) {
							return MIGRATION_STATUS.CANCELED_CLEAN;
						}else if (fileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
							return MIGRATION_STATUS.CANCELED_DIRTY;
						}
					}

				}
				bytesTotal = fileOp.getTotalSize();
				fileCount =fileOp.getFileCount();

				fileOp.setCancelRootOnly(true);
				if(fileOp.run()) {
					return MIGRATION_STATUS.DELETE_OK;
				}else{
					if(fileOp.getState() == FileOp.STATE.CANCELED){
						return MIGRATION_STATUS.CANCELED_CLEAN;
					}else if(fileOp.getState() == FileOp.STATE.CANCELED_DIRTY){
						return MIGRATION_STATUS.CANCELED_DIRTY;
					}
				}
				// A failed run left in the DELETE state reports CANCELED_DIRTY; any other
				// failed-run state falls through to LEAVE_OK below.
				if(fileOp.getState() == FileOp.STATE.DELETE)
					return MIGRATION_STATUS.CANCELED_DIRTY;
			}

			return MIGRATION_STATUS.LEAVE_OK;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Only the tracked activity matters: its progress dialog is closed and the reference
			// cleared, so UI updates stop until onActivityResumed supplies a new activity.
			if(activity==activityRef.get()){
				if(progressDialog!=null){
					if(progressDialog.dialog!=null && progressDialog.dialog.isShowing())
						progressDialog.dialog.dismiss();
				}
				activityRef.clear();
			}
		}

		@Override
		public void onActivityStarted(Activity activity) { }

		@Override
		public void onActivityResumed(Activity activity) {
			// Any resumed activity becomes the new target of UI updates.
			activityRef =new WeakReference<Activity>(activity);
			if(eventData==null)
				return;
			//Reinit the progress dialog
			Object[] data = eventData.data;
			eventData = null;
			if(progressDialog!=null && progressDialog.dialog!=null && !progressDialog.dialog.isShowing())
				progressDialog.dialog = null;
			onEvent("eventFileCopyStatuUpdate",data);
		}

		@Override
		public void onActivityPaused(Activity activity) { }

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

		@Override
		protected void onPostExecute(Object result) {
			final MIGRATION_STATUS finalResult = (MIGRATION_STATUS) result;

			// Setting status here makes onEvent ignore any later file events.
			App.getInstance().unregisterActivityLifecycleCallbacks(this);
			this.status  = finalResult;
			Activity activity = getActivity();
			// Without an activity no result dialog is shown, but evAppInitDone is still posted.
			if(activity==null){
				EV.post("evAppInitDone",App.getInstance().getAppState());
				return;
			}
			//Show the result of the migration
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(progressDialog!=null){
						if(progressDialog.dialog!=null && progressDialog.dialog.isShowing())
							progressDialog.dialog.dismiss();
					}
					// getActivity is read again inside the runnable; with setCancelable false the
					// dialog closes only through its Ok button.
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setCancelable(false);
					// Each status gets a title and a message formatted with the same names, size
					// and count as the step messages.
					switch (finalResult){
						case CANCELED_CLEAN:{
							dialog.setTitle(R.string.p4pstorageCanceledDialogTitle);
							dialog.setMessage(getStepMessage(R.string.p4pstorageMigrationCANCELED_CLEAN));
						}break;

						case LEAVE_OK:{
							dialog.setTitle(R.string.p4pstorageSuccessDialogTitle);
							dialog.setMessage(getStepMessage(R.string.p4pstorageMigrationLEAVE_OK));
						}break;

						case MOVE_OK:{
							dialog.setTitle(R.string.p4pstorageSuccessDialogTitle);
							dialog.setMessage(getStepMessage(R.string.p4pstorageMigrationMOVE_OK));
						}break;

						case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:{
							dialog.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
							dialog.setMessage(getStepMessage(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
						}break;
						case NEW_STORAGE_COULD_NOT_BE_SELECTED:{
							dialog.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
							dialog.setMessage(getStepMessage(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
						}break;
						case DELETE_OK:{
							dialog.setTitle(R.string.p4pstorageSuccessDialogTitle);
							dialog.setMessage(getStepMessage(R.string.p4pstorageMigrationDELETE_OK));
						}break;
						case CANCELED_DIRTY:{
							dialog.setTitle(R.string.p4pstorageCanceledDialogTitle);
							dialog.setMessage(getStepMessage(R.string.p4pstorageMigrationCANCELED_DIRTY));
						}break;
					}

					dialog.setPositiveButton("Ok", null);

					AlertDialog alertDialog = dialog.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();

				}
			});

			//Inform the rest of the app
			EV.post("evAppInitDone",App.getInstance().getAppState());
		}

	}
}
