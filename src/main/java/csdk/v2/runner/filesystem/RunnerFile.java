package csdk.v2.runner.filesystem;

import csdk.v2.api.filesystem.FileLocationType;
import csdk.v2.api.filesystem.FileLockedException;
import csdk.v2.api.filesystem.IFile;
import csdk.v2.api.filesystem.IFileLock;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * File implementation to run over a local file system. 
 */
public class RunnerFile implements IFile {

	//***************************************************************************************************************//
	//---------------------------------------------CLASS METHODS-----------------------------------------------------//
	private static String getFileExtension(String path) {
		// Null or blank paths are rejected. getType passes the absolute path, which is never
		// empty.
		if (path == null) {
			throw new IllegalArgumentException("Internal error: null path not allowed.");
		}
		if (path.trim().equals("")) {
			throw new IllegalArgumentException("Internal error: empty path not allowed.");
		}

		// The last period anywhere in the path is used. "/a/Report.TXT" gives "txt", a trailing
		// period as in "/a/name." gives null, no period gives null, and "/a/.profile" gives
		// "profile".
		final int periodIndex = path.lastIndexOf(".");
		if ((periodIndex != -1) && (periodIndex != path.length() - 1)) {
			return path.substring(periodIndex + 1).toLowerCase();
		} else {
			return null;
		}
	}
	
	//***************************************************************************************************************//
	//--------------------------------------------------FIELDS-------------------------------------------------------//
	private File file;
	/**
	 * Non-null exactly while the file is open through open(boolean). position, read and write use
	 * it unchecked, so they require a prior open. moveTo and delete refuse while it is set.
	 */
	private RandomAccessFile randomFile;
	/**
	 * Null means getType derives the type from the extension on every call.
	 */
	private String type;
	
	//***************************************************************************************************************//
	//----------------------------------------------CLASS CONSTRUCTORS-----------------------------------------------//
	
	/**
	 * Instantiates a new file.
	 *
	 * @param file The java.io.File instance.
	 */
	public RunnerFile(File file) {
		// Type stays null here, so getType falls back to the file extension.
		this.file = file;
		randomFile = null;
	}

	/**
	 * Instantiates a new file.
	 *
	 * @param file The java.io.File instance.
	 * @param fileType The file type
	 */
	public RunnerFile(File file, String fileType) {
		this.file = file;
		this.randomFile = null;
		this.type = fileType;
	}
	
	//***************************************************************************************************************//
	//----------------------------------------------CLASS METHODS----------------------------------------------------//	
	/**
	 * Gets the underlying java.io.File.
	 *
	 * @return the java.io.File instance
	 */
	private File getFile() {
		return this.file;
	}
	

	/**
	 * Gets the file location type.
	 *
	 * @return the file location type
	 * @see csdk.v2.api.filesystem.IFile#getFileLocationType()
	 */
	@Override
	public FileLocationType getFileLocationType() {
		return FileLocationType.LOCAL;
	}

	/**
	 * Gets the children of a directory.
	 *
	 * @return the children
	 * @see csdk.v2.api.filesystem.IFile#getChildren()
	 */
	@Override
	public IFile[] getChildren() {
		// Returns null, not an empty array, for anything that is not a directory or cannot be
		// listed.
		if (!file.isDirectory()) {
			return null;
		}

		List<IFile> list = new ArrayList<IFile>();

		File[] childrenFiles = file.listFiles();
		if (childrenFiles == null) {
			return null;
		}
		for (File f : childrenFiles) {
			// Children are built without a type, so each derives its own type from its extension.
			list.add(new RunnerFile(f));
		}

		return list.toArray(new IFile[list.size()]);
	}

	/**
	 * Returns the java.io.File file path, split into one path element per string.
	 *
	 * @return The file path (never null)
	 * @see csdk.v2.api.filesystem.IFile#getPath()
	 */
	@Override
	public String[] getPath() {
		return FileUtils.splitPath(file.getPath());
	}

	/**
	 * Returns the java.io.File absolute file path.
	 * 
	 * @return The file path (never null)
	 * 
	 * @see csdk.v2.api.filesystem.IFile#getStringPath()
	 */
	@Override
	public String getStringPath() {
		return file.getAbsolutePath();
	}

	/**
	 * Returns the get file name.
	 * 
	 * @return The file name (never null)
	 * 
	 * @see csdk.v2.api.filesystem.IFile#getName()
	 */
	@Override
	public String getName() {
		return file.getName();
	}

	/**
	 * Gets the absolute file path.
	 * 
	 * @return The absolute file path (never null)
	 */
	public String getAbsolutePath() {
		return this.file.getAbsolutePath();
	}
	
	/**
	 * @see csdk.v2.api.filesystem.IFile#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * @see csdk.v2.api.filesystem.IFile#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	/**
	 * @see csdk.v2.api.filesystem.IFile#getParent()
	 */
	@Override
	public IFile getParent() {
		return new RunnerFile(file.getAbsoluteFile().getParentFile());
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 * @see csdk.v2.api.filesystem.IFile#size()
	 */
	@Override
	public long size() {
		return file.length();
	}


	/**
	 * Gets the modification date.
	 *
	 * @return the modification date
	 * @see csdk.v2.api.filesystem.IFile#getModificationDate()
	 */
	@Override
	public long getModificationDate() {
		return file.lastModified();
	}
	
	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 * @see csdk.v2.api.filesystem.IFile#getType()
	 */
	@Override
	public String getType() {

		// An explicit type always wins. Otherwise the extension is looked up, and "UNKNOWN" is
		// returned when there is no extension or it is not registered.
		if (this.type == null) {
			final String path = getAbsolutePath();
			final String ext = getFileExtension(path);

			if (ext == null) {
				return "UNKNOWN";
			}

			return getTypeFromExtension(ext);
		} else {

			return this.type;
		}

	}

	/**
	 * Gets the type from extension.
	 *
	 * @param extension the extension
	 * @return the type from extension
	 */
	private static String getTypeFromExtension(String extension) {
		FileType fileType = FileTypes.getFileTypeFromExtension(extension);
		if (fileType == null) {
			return "UNKNOWN";
		} else {
			return fileType.getName();
		}
	}

	/**
	 * Returns the whether the current java.io.File file represents a directory or not.
	 *
	 * @return true, if is directory
	 * 
	 * @see csdk.v2.api.filesystem.IFile#isDirectory()
	 */
	@Override
	public boolean isDirectory() {
		return this.file.isDirectory();
	}

	/**
	 * Gets the position.
	 *
	 * @return the position
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @see csdk.v2.api.filesystem.IFile#position()
	 */
	@Override
	public long position() throws IOException {
		return this.randomFile.getFilePointer();
	}

	/**
	 * Sets the position.
	 *
	 * @param newPosition the new position
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @see csdk.v2.api.filesystem.IFile#position(long)
	 */
	@Override
	public void position(long newPosition) throws IOException {
		this.randomFile.seek(newPosition);
	}

	/**
	 * Returns a value indicating whether the file is readable.
	 * 
	 * @return true if read is allowed. Otherwise, false.
	 * 
	 * @see csdk.v2.api.filesystem.IFile#canRead()
	 */
	@Override
	public boolean canRead() {
		return file.canRead();
	}

	/**
	 * Returns a value indicating whether the file is writable.
	 * 
	 * @return true if write is allowed. Otherwise, false.
	 * 
	 * @see csdk.v2.api.filesystem.IFile#canWrite()
	 */
	@Override
	public boolean canWrite() {
		return file.canWrite();
	}
	
	/**
	 * Checks if this file represents a hidden file.
	 *
	 * @return true, if is hidden
	 * @see csdk.v2.api.filesystem.IFile#isHidden()
	 */
	@Override
	public boolean isHidden() {
		return file.isHidden();
	}
	
	/**
	 * Returns whether the current java.io.File file exists or not.
	 * 
	 * @return true if exists. Otherwise, false
	 *
	 * @throws IOException In case of an I/O error
	 * 
	 * @see csdk.v2.api.filesystem.IFile#exists()
	 */
	@Override
	public boolean exists() throws IOException {
		return file.exists();
	}

	
	/**
	 * Close a file.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void close() throws IOException {
		// The no-argument close always forces.
		this.close(true);
	}
	
	/**
	 * Close a file.
	 *
	 * @param forceQuit the force quit
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public void close(boolean forceQuit) throws IOException {
		// With forceQuit the field is cleared before closing, so a failing close still leaves the
		// file counted as closed. Without it, a failing close keeps the field set, and move and
		// delete keep refusing.
		if (randomFile != null) {
			RandomAccessFile raf = randomFile;
			if (forceQuit) {
				randomFile = null;
			}
			raf.close();
			randomFile = null;
		}
	}

	/**
	 * Open a file for reading or writing. 
	 *
	 * @param readOnly Indicates whether open file as read only (true if readOnly)
	 * 
	 * @throws Exception In case of an I/O error
	 * 
	 * @see csdk.v2.api.filesystem.IFile#open(boolean)
	 */
	@Override
	public void open(boolean readOnly) throws Exception {
		if (file.isDirectory()) {
			throw new Exception("Directory cannot be opened!");
		}
		
		// "rws" writes content and metadata synchronously to storage on each update, and creates
		// the file if missing. "r" throws FileNotFoundException for a missing file.
		String mode = readOnly ? "r" : "rws";
		// Opening again closes the earlier handle first.
		this.close(true);
		this.randomFile = new RandomAccessFile(this.file, mode);
	}

	
	/**
	 * Reads from the specified file and stores them in the specified array
	 * starting from the specified position.
	 * 
	 * @param dst      the array into which the bytes are read.
	 * @param off      the offset in the array to start storing the data.
	 * @param len      the number of bytes to read.
	 * @param position the location where the data are read.
	 * 
	 * @return the number of bytes that were actually read.
	 *
	 * @throws Exception In case of an I/O error
	 * 
	 * @see csdk.v2.api.filesystem.IFile#read(byte[], int, int, long)
	 */
	@Override
	public int read(byte[] dst, int off, int len, long position) throws Exception {
		// Each read seeks first, so the file pointer moves. A position at or past the end makes
		// read return -1.
		this.randomFile.seek(position);
		return this.randomFile.read(dst, off, len);
	}
	
	/**
	 * Reads from the specified file and stores them in the specified array
	 * starting from the specified position.
	 * 
	 * @param dst      the array into which the bytes are read.
	 * @param position the location where the data are read.
	 * 
	 * @return the number of bytes that were actually read.
	 *
	 * @throws Exception In case of an I/O error
	 * 
	 * @see csdk.v2.api.filesystem.IFile#read(byte[], long)
	 */
	@Override
	public int read(byte[] dst, long position) throws Exception {
		this.randomFile.seek(position);
		return this.randomFile.read(dst);
	}

	/**
	 * Writes the bytes within the specified array to the current channel
	 * starting at the specified file position.
	 * 
	 * @param src the array from which the bytes are read.
	 * @param off the offset in the array to start reading the data.
	 * @param len the number of bytes to write.
	 * @param position the location the data are write.
	 * 
	 *
	 * @throws FileLockedException    in case of an exclusive lock is required.
	 * @throws IOException            In case of an I/O error
	 * 
	 * @see csdk.v2.api.filesystem.IFile#write(byte[], int, int, long)
	 */
	@Override
	public void write(byte[] src, int off, int len, long position) throws IOException, FileLockedException {
		// Seeking past the end and writing extends the file.
		this.randomFile.seek(position);
		this.randomFile.write(src, off, len);
	}	
	
	/**
	 * Writes the bytes within the specified array to the current channel
	 * starting at the specified file position.
	 * 
	 * @param src      the array from which the bytes are read.
	 * @param position the location the data are write.
	 * 
	 *
	 * @throws FileLockedException    in case of an exclusive lock is required.
	 * @throws IOException            In case of an I/O error
	 * 
	 * @see csdk.v2.api.filesystem.IFile#write(byte[], long)
	 */
	@Override
	public void write(byte[] src, long position) throws IOException, FileLockedException {
		this.randomFile.seek(position);
		this.randomFile.write(src);
	}
	
	
	/**
	 * Returns a value indicating whether the file is executable.
	 * 
	 * @return true if execution is allowed. Otherwise, false.
	 * 
	 * @see csdk.v2.api.filesystem.IFile#canExecute()
	 */
	@Override
	public boolean canExecute() {
		return file.canExecute();
	}

	
	/**
	 * Locks an exclusive file lock.
	 *
	 * @param window        the window
	 * @return the lock
	 * @throws Exception an exception is thrown in case of it is not possible acquire an exclusive lock
	 * @see csdk.v2.api.filesystem.IFile#acquireExclusiveLock(java.awt.Window)
	 */
	@Override
	public IFileLock acquireExclusiveLock(Window window) throws Exception {
		// The two lock methods differ only in this boolean, false here and true in
		// acquireSharedLock.
		return new CSDKLocalFileLock(this.file, false, window);
	}
	
	/**
	 * Locks a shared file lock.
	 *
	 * @param window        the window
	 * @return the lock
	 * @throws Exception an exception is thrown in case of it is not possible acquire a shared lock
	 * @see csdk.v2.api.filesystem.IFile#acquireSharedLock(java.awt.Window)
	 */
	@Override
	public IFileLock acquireSharedLock(Window window) throws Exception {
		return new CSDKLocalFileLock(this.file, true , window);
	}


	/**
	 * Gets a file child.
	 *
	 * @param name the child name
	 * @param window        the window
	 * @return The file child or null if the file does not contain any file with the specified name
	 * @throws Exception An exception is thrown in case this file is not a directory
	 * 
	 * @see csdk.v2.api.filesystem.IFile#getChild(java.lang.String, java.awt.Window)
	 */
	@Override
	public IFile getChild(String name, final Window window) throws Exception {
		String msg;
		// Blank names are rejected too, although the message mentions only null.
		if (name == null || name.trim().isEmpty()) {
			msg = "Child name cannot be null";
			throw new Exception(msg);
		}
		
		if (!this.isDirectory()) {
			msg = "File is not a directory: ";
			msg += this.file.getAbsolutePath();
			throw new Exception(msg);
		} else {
			// Exact, case-sensitive name match among direct children. A null array from listFiles,
			// or anything other than exactly one match, yields null.
			final File[] files = this.file.listFiles((File dir, String fileName) 
					-> dir.equals(RunnerFile.this.file) && name.equals(fileName));
			if (files != null && files.length == 1) {
				return new RunnerFile(files[0]);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Renames the current file.
	 *
	 * @param newName The new name
	 * @param window        the window
	 * @return true, if successful
	 * @throws Exception An exception is thrown in case the rename fails
	 * 
	 * @see csdk.v2.api.filesystem.IFile#rename(java.lang.String, java.awt.Window)
	 */
	@Override
	public boolean rename(String newName, Window window) throws Exception {
		// Renaming is a move into the current parent under the new name.
		return moveTo(getParent(), newName);
	}

	/**
	 * Moves the current file to a new folder.
	 *
	 * @param newParent The new parent
	 * @param window        the window
	 * @return true, if successful
	 * @throws Exception An exception is thrown in case the move fails
	 * 
	 * @see csdk.v2.api.filesystem.IFile#move(csdk.v2.api.filesystem.IFile, java.awt.Window)
	 */
	@Override
	public boolean move(IFile newParent, Window window) throws Exception {
		return moveTo(newParent, getName());
	}


	/**
	 * Copies the current file to a new folder.
	 *
	 * @param newParent The new parent
	 * @param window        the window
	 * @return The new child IFile
	 * @throws Exception An exception is thrown in case the copy operation fails
	 * @see csdk.v2.api.filesystem.IFile#copy(csdk.v2.api.filesystem.IFile, java.awt.Window)
	 */
	@Override
	public IFile copy(IFile newParent, Window window) throws Exception {
		String msg;
		if (newParent == null) {
			msg = "Parent cannot be null";
			throw new Exception(msg);
		}
		
		if (isDirectory()) {
			msg = "Cannot copy directory";
			throw new Exception(msg);
		}

		// Comparing location types first lets the cast below assume that a LOCAL parent is a
		// RunnerFile. Any other LOCAL implementation would throw ClassCastException there.
		if (!newParent.getFileLocationType().equals(getFileLocationType())) {
			msg = "Parent on different file system";
			throw new Exception(msg);
		}

		if (!newParent.isDirectory()) {
			msg = "Parent is not a directory: " + newParent.getStringPath();
			throw new Exception(msg);
		}

		if (!this.file.exists()) {
			msg = "File does not exist: " + this.file.getPath();
			throw new Exception(msg);
		}

		Path targetDir = ((RunnerFile)newParent).getFile().toPath();
		Path targetPath = targetDir.resolve(this.file.getName());

		// Without copy options this throws FileAlreadyExistsException when the target exists. The
		// result is a new RunnerFile with no explicit type, and this object still refers to the
		// source.
		Path copy = Files.copy(
				this.file.toPath(), 
				targetPath);
		
		return new RunnerFile(copy.toFile());
	}


	/**
	 * Moves the current file to a new folder and possibly rename it.
	 *
	 * @param newParent The new parent
	 * @param newName The new name
	 * @return true, if successful
	 * @throws Exception An exception is thrown in case the move fails
	 */
	private synchronized boolean moveTo(IFile newParent, String newName) throws Exception {
		String msg;
		
		// Refuses while open, so the RandomAccessFile never outlives the path it was opened on.
		if (this.randomFile != null) {
			msg = "Cannot move open file";
			throw new Exception(msg);
		}

		if (!this.file.exists()) {
			msg = "File does not exist: " + this.getStringPath();
			throw new Exception(msg);
		}
		
		if (newParent == null) {
			msg = "Parent cannot be null";
			throw new Exception(msg);
		}
		
		if (newName == null) {
			msg = "Name cannot be null";
			throw new Exception(msg);
		}
		
		if (isDirectory()) {
			msg = "Cannot move directory!";
			throw new Exception(msg);
		}

		if (!newParent.getFileLocationType().equals(this.getFileLocationType())) {
			msg = "Parent on different file system";
			throw new Exception(msg);
		}

		if (!newParent.isDirectory()) {
			msg = "Parent is not a directory: " + newParent.getStringPath();
			throw new Exception(msg);
		}

		Path path = this.file.toPath();
		// Built from the parent's absolute path, so the target is absolute regardless of how this
		// file was created.
		File dir = new File(newParent.getStringPath());
		Path target = dir.toPath().resolve(newName);
	    try {
	        // Without options the move fails when the target exists. Any failure here returns
	        // false instead of throwing, so only the checks above raise exceptions.
	        Path newPath = Files.move(path, target);
	        if (newPath == null) {
	        	return false;
	        }	        
	        // This object now follows the moved file. An explicit type set earlier is kept.
	        this.file = newPath.toFile();
	        return true;
	    } catch (Exception e) {
	    	return false;
	    }
	}
	
	
	/**
	 * Delete the current file.
	 *
	 * @param window        the window
	 * @return true, if successful
	 * @throws Exception An exception is thrown in case the file is open
	 * 
	 * @see csdk.v2.api.filesystem.IFile#delete(java.awt.Window)
	 */
	@Override
	public boolean delete(Window window) throws Exception {
		if (this.randomFile != null) {
			throw new Exception("Cannot delete open file");
		}

		// Failure is reported as false, not an exception. Non-empty directories are not removed.
		return this.file.delete();
	}
	
}
