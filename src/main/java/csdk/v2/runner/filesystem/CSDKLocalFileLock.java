package csdk.v2.runner.filesystem;

import csdk.v2.api.filesystem.FileLockedException;
import csdk.v2.api.filesystem.IFileLock;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A shared or exclusive lock on a local file, held until released.
 */
public class CSDKLocalFileLock implements IFileLock {

	private final RandomAccessFile randomFile;
	private final FileLock lock;

	/**
	 * @throws FileLockedException when another holder keeps a conflicting lock.
	 */
	public CSDKLocalFileLock(File file, boolean shared, Window window) throws Exception {
		randomFile = new RandomAccessFile(file, shared ? "r" : "rw");
		FileLock fileLock;
		try {
			fileLock = randomFile.getChannel().tryLock(0, Long.MAX_VALUE, shared);
		} catch (OverlappingFileLockException e) {
			fileLock = null;
		}
		if (fileLock == null) {
			randomFile.close();
			throw new FileLockedException("File is locked: " + file.getAbsolutePath());
		}
		lock = fileLock;
	}

	@Override
	public void releaseLock() throws Exception {
		try {
			lock.release();
		} finally {
			randomFile.close();
		}
	}
}
