package csdk.v2.runner.filesystem;

import csdk.v2.api.filesystem.FileLockedException;
import csdk.v2.api.filesystem.IFileLock;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * A shared or exclusive lock on a local file, held until released. The system allows one lock
 * per file in a process, so shared locks taken here on the same file share it and count their
 * holders.
 */
public class CSDKLocalFileLock implements IFileLock {

	private static final Map<String, CSDKLocalFileLock> heldLocks = new HashMap<>();

	private final String path;
	private final RandomAccessFile randomFile;
	private final FileLock lock;
	private final CSDKLocalFileLock holder;
	private int holders;

	/**
	 * @throws FileLockedException when this or another process holds a conflicting lock.
	 */
	public CSDKLocalFileLock(File file, boolean shared, Window window) throws Exception {
		path = file.getCanonicalPath();
		synchronized (heldLocks) {
			final CSDKLocalFileLock held = heldLocks.get(path);
			if (held != null) {
				if (!shared || !held.lock.isShared()) {
					throw new FileLockedException("File is locked: " + path);
				}
				randomFile = null;
				lock = null;
				holder = held;
			} else {
				randomFile = new RandomAccessFile(file, shared ? "r" : "rw");
				lock = randomFile.getChannel().tryLock(0, Long.MAX_VALUE, shared);
				if (lock == null) {
					randomFile.close();
					throw new FileLockedException("File is locked: " + path);
				}
				holder = this;
				heldLocks.put(path, this);
			}
			holder.holders++;
		}
	}

	/**
	 * The file lock goes once its last holder releases it.
	 */
	@Override
	public void releaseLock() throws Exception {
		synchronized (heldLocks) {
			if (--holder.holders == 0) {
				heldLocks.remove(path);
				try {
					holder.lock.release();
				} finally {
					holder.randomFile.close();
				}
			}
		}
	}
}
