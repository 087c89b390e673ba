/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.filesystem;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file that applications read and write.
 */
public interface IFile {

	FileLocationType getFileLocationType();

	IFile[] getChildren();

	String[] getPath();

	String getStringPath();

	String getName();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	IFile getParent();

	long size();

	long getModificationDate();

	String getType();

	boolean isDirectory();

	long position() throws IOException;

	void position(long newPosition) throws IOException;

	boolean canRead();

	boolean canWrite();

	boolean canExecute();

	boolean isHidden();

	boolean exists() throws IOException;

	void open(boolean readOnly) throws Exception;

	void close(boolean forceQuit) throws IOException;

	int read(byte[] dst, int off, int len, long position) throws Exception;

	int read(byte[] dst, long position) throws Exception;

	void write(byte[] src, int off, int len, long position) throws IOException, FileLockedException;

	void write(byte[] src, long position) throws IOException, FileLockedException;

	IFileLock acquireExclusiveLock(Window window) throws Exception;

	IFileLock acquireSharedLock(Window window) throws Exception;

	IFile getChild(String name, Window window) throws Exception;

	boolean rename(String newName, Window window) throws Exception;

	boolean move(IFile newParent, Window window) throws Exception;

	IFile copy(IFile newParent, Window window) throws Exception;

	boolean delete(Window window) throws Exception;
}
