/*
 * Works in three steps: a factory records source, target and type, prepare walks the source tree
 * into FCFile nodes pairing each source with its target path and filling the totals, and run
 * copies and/or deletes that tree. The node methods update shared counters and call notifyStatus,
 * which posts throttled progress arrays through EV that EventData unpacks. cancel may come from
 * another thread; it sets a flag and a state, nodes throw at their next checkCanceled, and run may
 * then revert a copy by deleting targets.
 */
package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A file operation (copy, move, delete) on a file tree that reports its progress via events.
 */
public class FileOp {

	public final static int DEFAULT_CLUSTERSIZE = 4096;

	public enum TYPE {
		STAT, COPY, MOVE, DELETE
	}

	public enum STATE {
		CALCULATING, COPY, DELETE, DONE,
		/**
		 * undoing the changes made so far
		 */
		REVERT,
		/**
		 * canceled without leftover changes
		 */
		CANCELED,
		/**
		 * canceled, changes may be left behind
		 */
		CANCELED_DIRTY, }

	/**
	 * Unpacks the array posted by notifyStatus into typed fields.
	 */
	public static class EventData {
		public Object[] data;
		public FileOp fileOp;
		public STATE state;
		public int totalFiles;
		public int filesCopied;
		public long totalSize;
		public long sizeProcessed;
		public boolean stateChanged;

		/**
		 * Index order must match notifyStatus: operation, state, total count, processed count,
		 * total size, processed size. A wrong type or short array is caught and returns false.
		 * stateChanged compares with the previous update, so one reused instance shows
		 * transitions.
		 */
		public boolean update(Object[] data) {
			try {
				this.data = data;
				this.fileOp = (FileOp) data[0];
				STATE oldState = state;
				this.state = (STATE) data[1];
				this.stateChanged = oldState != state;
				this.totalFiles = (Integer) data[2];
				this.filesCopied = (Integer) data[3];
				this.totalSize = (Long) data[4];
				this.sizeProcessed = (Long) data[5];
				return true;
			} catch (Throwable t) {
				return false;
			}
		}

		@Override
		public String toString() {
			return "EventData{" + "data=" + Arrays.toString(data) + ", fileOp=" + fileOp + ", state=" + state + ", totalFiles=" + totalFiles
					+ ", filesCopied=" + filesCopied + ", totalSize=" + totalSize + ", sizeProcessed=" + sizeProcessed + ", stateChanged="
					+ stateChanged + '}';
		}

		public EventData(Object[] d) {
			update(d);
		}
	}

	/**
	 * One tree node; construction recurses over the source directory, so the whole tree and all
	 * totals exist once the root constructor returns.
	 */
	private class FCFile {

		final File source;
		final File target;
		final boolean isDirectory;
		FCFile[] children;
		final FCFile parent;
		final long size;

		boolean sourceExists;
		boolean targetExists;

		protected FCFile(FCFile parent, File source, File target) throws IOException {
			checkCanceled();
			this.parent = parent;
			this.source = source;
			this.target = target;
			isDirectory = source.isDirectory();

			if (isDirectory) {

				File[] files = source.listFiles();

				children = new FCFile[files.length];

				for (int c = 0; c < files.length; c++) {
					File f = files[c];
					if (f.isDirectory()) {
						children[c] = new FCFile(this, f, new File(this.target, f.getName()));
					} else {
						children[c] = new FCFile(this, f, new File(this.target, f.getName()));
					}
				}
				// A directory is counted after all its children, then a progress event with the
				// totals so far is posted.
				this.size = DEFAULT_CLUSTERSIZE;
				totalDirs++;
				notifyStatus(getFileCount(), 0, getTotalSize(), 0);
			} else {
				this.size = source.length();
				totalSize += size;
				totalFiles++;
			}
		}

		/**
		 * Throws only after cancel; with cancelRootOnly set, nodes whose parent is not the root
		 * node keep working, so during run only the root's direct children abort.
		 */
		private void checkCanceled() throws IOException {
			if (!cancelRequested.get()) {
				return;
			}
			if (cancelRootOnly && parent != rootFile) {
				// cancelRootOnly does not throw any exception with children
			} else {
				throw new IOException("Canceled");
			}
		}

		/**
		 * Deletes targets bottom-up, children before their directory, since File.delete removes
		 * only an empty directory. Targets already missing still count as processed.
		 */
		public void revert() throws IOException {
			checkCanceled();
			if (isDirectory) {

				targetExists = target.exists();

				if (!targetExists) {
					dirsProcessed++;
					return;
				}

				for (int c = 0; c < children.length; c++) {
					children[c].revert();
				}
				if (deleteFile(target)) {
					targetExists = false;
					dirsProcessed++;
				}
				notifyStatus(getFileCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
			} else {

				targetExists = target.exists();
				if (!targetExists) {
					filesProcessed++;
					return;
				}
				long size = target.length();

				if (deleteFile(target)) {
					targetExists = false;
					filesProcessed++;
					bytesProcessed += size;
				}
				notifyStatus(getFileCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
			}
		}

		protected final boolean deleteFile(File f) {
			try {
				return f.delete();
			} catch (Throwable t) {
				return false;
			}
		}

		/**
		 * Same bottom-up order on the source side; unlike revert, a missing source is not counted.
		 */
		public void delete() throws IOException {
			checkCanceled();
			if (isDirectory) {

				sourceExists = source.exists();

				if (!sourceExists) {
					return;
				}

				for (int c = 0; c < children.length; c++) {
					children[c].delete();
				}
				if (deleteFile(source)) {
					sourceExists = false;
					dirsProcessed++;
				}
				notifyStatus(getFileCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
			} else {

				sourceExists = source.exists();

				if (!sourceExists) {
					return;
				}
				long size = source.length();

				if (deleteFile(source)) {
					sourceExists = false;
					filesProcessed++;
					bytesProcessed += size;
				}
				notifyStatus(getFileCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
			}
		}

		/**
		 * A directory is created before its children are copied; mkdir makes one level, so the
		 * parent target must exist. Any file-copy failure becomes an IOException that stops the
		 * walk and leaves written targets in place.
		 */
		public void copy() throws IOException {

			checkCanceled();
			if (isDirectory) {
				targetExists = target.exists();

				if (!targetExists) {
					targetExists = target.mkdir();
				}

				if (targetExists) {

					for (int c = 0; c < children.length; c++) {
						children[c].copy();
					}

				} else {
					throw new IOException("Unable to create: " + target.getAbsolutePath());
				}
				dirsProcessed++;
			} else {
				File source = this.source;
				File target = this.target;

				boolean success = false;
				OutputStream outputStream = null;
				InputStream inputStream = null;
				try {

					if (!target.exists()) {
						target.createNewFile();
					}
					outputStream = new FileOutputStream(target);
					inputStream = new FileInputStream(source);
					byte[] buffer = new byte[64 * 1024];
					int count = 0;
					do {
						count = readFully(inputStream, buffer);

						if (count <= 0) {
							// finished
							break;
						}
						outputStream.write(buffer, 0, count);
					} while (true);

					success = true;
				} catch (Throwable t) {
					success = false;
				} finally {
					try {
						inputStream.close();
					} catch (Throwable t) {

					}
					try {
						outputStream.flush();
					} catch (Throwable t) {

					}
					try {
						outputStream.close();
					} catch (Throwable t) {
					}
				}

				targetExists = success;

				if (success) {
					bytesProcessed += size;
					filesProcessed++;
				} else {
					throw new IOException("Unable to copy: " + this.source.getAbsolutePath() + " to " + this.target.getAbsolutePath());
				}
			}
			notifyStatus(getFileCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
		}

		/**
		 * Reads until b is full or the stream ends and returns the bytes held. With a 65536-byte
		 * buffer and reads of 40000 then 25536, 65536 is returned; if the stream ends after 40000,
		 * the next read gives -1, 40000 is returned, and the following call returns -1.
		 */
		protected int readFully(InputStream in, byte[] b) throws IOException {
			int destLen = b.length;
			int rest = destLen;
			int offset = 0;
			int read = in.read(b);

			if (read <= 0) {
				return read;
			}

			while (read > 0 && rest > 0) {
				offset += read;
				rest -= read;
				read = in.read(b, offset, rest);
			}
			return offset;
		}

	}

	protected TYPE type;
	protected File source, target;
	protected FCFile rootFile;

	protected int totalFiles = 0;
	/**
	 * directories count with DEFAULT_CLUSTERSIZE bytes each in the sizes
	 */
	protected int totalDirs = 0;

	protected int filesProcessed = 0;
	/**
	 * directories count with DEFAULT_CLUSTERSIZE bytes each in the sizes
	 */
	protected int dirsProcessed = 0;

	protected long totalSize = 0;
	protected long bytesProcessed = 0;

	protected STATE state;
	protected AtomicBoolean cancelRequested = new AtomicBoolean(false);

	/**
	 * true: only root-file will be canceled false: whole tree will be canceled
	 */
	protected boolean cancelRootOnly = false;

	protected FileOp(File source, File target, TYPE type) {
		this.source = source;
		this.target = target;
		this.type = type;
	}

	/**
	 * Returns null when the file is missing, so callers must check before prepare.
	 */
	public static FileOp delete(File file) {
		if (file.exists()) {
			return new FileOp(file, null, TYPE.DELETE);
		}
		return null;
	}

	public static FileOp move(File source, File target) {
		if (source.exists()) {
			return new FileOp(source, target, TYPE.MOVE);
		}
		return null;
	}

	/**
	 * Must precede run, which returns false while rootFile is null; failures, including a cancel
	 * during the scan, are printed and return false.
	 */
	public boolean prepare() {
		try {
			synchronized (this) {
				state = STATE.CALCULATING;
			}
			notifyStatus(0, 0, 0, 0);

			this.rootFile = new FCFile(null, source, target);

			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	private void resetCounters() {
		filesProcessed = 0;
		dirsProcessed = 0;
		bytesProcessed = 0;
	}

	/**
	 * Clears the progress counters and sets the cancel state for the phase: CALCULATING becomes
	 * CANCELED, COPY becomes REVERT when revert is true, otherwise COPY and DELETE become
	 * CANCELED_DIRTY. Returns false if already finished or canceled.
	 */
	public boolean cancel(boolean revert) {
		synchronized (this) {
			cancelRequested.set(true);

			resetCounters();

			switch (state) {
				case CALCULATING:
					state = STATE.CANCELED;
					return true;
				case COPY:
					if (revert) {
						state = STATE.REVERT;
						return true;
					}
					// fall through
				case DELETE:
					state = STATE.CANCELED_DIRTY;
					return true;
				case DONE:
				case REVERT:
				case CANCELED:
				case CANCELED_DIRTY:
					return false;
				default:
					return true;
			}
		}
	}

	/**
	 * MOVE runs copy then delete on the same tree, so the source is removed only after every copy
	 * succeeded; counters reset at each phase start.
	 */
	public boolean run() {

		if (type == TYPE.STAT || rootFile == null) {
			return false;
		}

		boolean success = true;

		try {
			if (type == TYPE.COPY || type == TYPE.MOVE) {

				synchronized (this) {
					state = STATE.COPY;
				}
				notifyStatus(getFileCount(), 0, getTotalSize(), 0);
				resetCounters();
				rootFile.copy();
			}

			if (type == TYPE.MOVE || type == TYPE.DELETE) {
				synchronized (this) {
					state = STATE.DELETE;
				}
				resetCounters();
				notifyStatus(getFileCount(), 0, getTotalSize(), 0);
				rootFile.delete();
			}
			synchronized (this) {
				// Only a still-running state becomes DONE, keeping a cancel state another thread
				// set meanwhile.
				if (state == STATE.COPY || state == STATE.DELETE) {
					state = STATE.DONE;
				}
			}
			notifyStatus(getFileCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
		} catch (Throwable t) {
			t.printStackTrace();
			success = false;
		}

		// A cancel(true) during copy leaves REVERT here; the flag is cleared first so revert's own
		// checkCanceled does not abort it. A failed revert leaves CANCELED_DIRTY, and either way
		// the result is false.
		if (state == STATE.REVERT) {
			try {
				resetCounters();
				cancelRequested.set(false);

				rootFile.revert();
				synchronized (this) {
					state = STATE.CANCELED;
				}
			} catch (Throwable t) {
				synchronized (this) {
					state = STATE.CANCELED_DIRTY;
				}
			}
			success = false;
		}

		return success;
	}

	public final int getProcessedCount() {
		return filesProcessed + dirsProcessed;
	}

	public synchronized STATE getState() {
		return state;
	}

	public final int getFileCount() {
		return totalFiles + totalDirs;
	}

	public final long getProcessedSize() {
		// Two directories and 10000 bytes give 10000 + 2 * 4096 = 18192.
		return bytesProcessed + dirsProcessed * DEFAULT_CLUSTERSIZE;
	}

	public final long getTotalSize() {
		return totalSize + totalDirs * DEFAULT_CLUSTERSIZE;
	}

	public TYPE getType() {
		return type;
	}

	public synchronized boolean isCanceled() {
		return cancelRequested.get();
	}

	/**
	 * Drops an update repeating the last posted state within 100 ms; a new state is posted
	 * whenever notifyStatus sees it, so phase changes are not lost to throttling.
	 */
	protected final void notifyStatus(int totalFiles, int filesProcessed, long totalSize, long sizeProcessed) {
		long now = System.currentTimeMillis();

		if (lastReportedState == state && (now - lastUpdateTime) <= 100) {
			return;
		}

		lastUpdateTime = now;
		lastReportedState = state;

		EV.post("eventFileCopyStatuUpdate", new Object[]{this, state, totalFiles, filesProcessed, totalSize, sizeProcessed});
	}

	long lastUpdateTime = 0;
	STATE lastReportedState = null;

	/**
	 * Read at each checkCanceled, so it must be set before cancel to limit the abort to the root's
	 * direct children.
	 */
	public void setCancelRootOnly(boolean cancelRootOnly) {
		this.cancelRootOnly = cancelRootOnly;
	}
}
