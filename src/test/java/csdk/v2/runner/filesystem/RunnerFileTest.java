/*
 * Checks RunnerFile against real files in a temporary directory. It covers positioned reads and
 * writes across open and close; navigation, copy, move, rename and delete, along with the cases
 * they refuse; type lookup by extension through FileTypes; and shared versus exclusive locks.
 */
package csdk.v2.runner.filesystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csdk.v2.api.filesystem.FileLockedException;
import csdk.v2.api.filesystem.IFile;
import csdk.v2.api.filesystem.IFileLock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunnerFileTest {

	@TempDir
	Path dir;

	@Test
	void readsAndWritesAtPositions() throws Exception {
		final RunnerFile file = new RunnerFile(dir.resolve("data.bin").toFile());
		file.open(false);
		file.write("hello world".getBytes(StandardCharsets.US_ASCII), 0);
		// Writes 1 byte from offset 1 of XYZ, which is Y, at position 20. This leaves a gap after
		// "hello world" and moves the position to 21.
		file.write("XYZ".getBytes(StandardCharsets.US_ASCII), 1, 1, 20);
		assertEquals(21, file.position());
		final byte[] read = new byte[5];
		assertEquals(5, file.read(read, 6));
		assertArrayEquals("world".getBytes(StandardCharsets.US_ASCII), read);
		// A read at position 21, the end of the file, gives -1.
		assertEquals(-1, file.read(read, 0, 5, 21));
		// Deleting while the file is open throws.
		assertThrows(Exception.class, () -> file.delete(null));
		file.close();

		file.open(true);
		file.position(20);
		assertEquals(1, file.read(read, 0, 5, file.position()));
		assertEquals('Y', read[0]);
		file.close(false);
		// The size is 21: the 11 bytes of "hello world" at 0 to 10, the gap from 11 to 19, and Y
		// at 20.
		assertEquals(21, file.size());
		// Opening a directory as a file throws.
		assertThrows(Exception.class, () -> new RunnerFile(dir.toFile()).open(true));
	}

	@Test
	void navigatesCopiesMovesRenamesAndDeletes() throws Exception {
		final File sub = dir.resolve("sub").toFile();
		assertTrue(sub.mkdir());
		Files.write(dir.resolve("a.txt"), "a".getBytes(StandardCharsets.US_ASCII));
		final RunnerFile root = new RunnerFile(dir.toFile());
		// The directory holds sub and a.txt. A plain file has no children, so getChildren gives
		// null.
		assertEquals(2, root.getChildren().length);
		assertNull(new RunnerFile(dir.resolve("a.txt").toFile()).getChildren());
		// A directory whose listing fails, as an unreadable one does for a user other than root
		assertNull(new RunnerFile(new File(sub.getPath()) {
			@Override
			public File[] listFiles() {
				return null;
			}
		}).getChildren());

		final IFile a = root.getChild("a.txt", null);
		final IFile target = root.getChild("sub", null);
		assertNull(root.getChild("none", null));
		assertThrows(Exception.class, () -> a.getChild("x", null));
		// A missing child gives null, but a blank name throws.
		assertThrows(Exception.class, () -> root.getChild(" ", null));

		final IFile copy = a.copy(target, null);
		assertEquals(new File(sub, "a.txt").getAbsolutePath(), copy.getStringPath());
		// Copying onto an existing file, or into a file rather than a directory, throws.
		assertThrows(Exception.class, () -> a.copy(target, null));
		assertThrows(Exception.class, () -> a.copy(a, null));

		assertTrue(copy.rename("b.txt", null));
		assertEquals("b.txt", copy.getName());
		// After the move, a refers to its new place inside sub.
		assertTrue(a.move(target, null));
		assertEquals(sub.getAbsolutePath(), a.getParent().getStringPath());
		Files.write(dir.resolve("a.txt"), "again".getBytes(StandardCharsets.US_ASCII));
		// A move that would overwrite sub/a.txt returns false instead of throwing.
		assertFalse(root.getChild("a.txt", null).move(target, null));
		assertTrue(copy.move(root, null));
		assertTrue(new File(dir.toFile(), "b.txt").exists());
		// Moving sub into the directory that already holds it throws.
		assertThrows(Exception.class, () -> target.move(root, null));

		assertTrue(copy.delete(null));
		assertFalse(copy.exists());
		// getPath splits the absolute path without its leading separator, so on a Unix-like system
		// /tmp/x/sub/a.txt gives tmp, x, sub and a.txt.
		assertArrayEquals(dir.resolve("sub").resolve("a.txt").toString().substring(1).split(File.separator), a.getPath());
	}

	@Test
	void typeComesFromTheExtension() {
		// The spaces around Rpt are trimmed and extensions are kept in lower case, so y.RPT and
		// the added RPX both map to REPORT.
		FileTypes.loadFileTypes(new ByteArrayInputStream("REPORT=rep, Rpt\nTEXT=txt\n".getBytes(StandardCharsets.ISO_8859_1)));
		FileTypes.getFileType("REPORT").addExtension("RPX");
		assertEquals("REPORT", new RunnerFile(new File("/x/y.RPT")).getType());
		assertEquals("REPORT", new RunnerFile(new File("y.rpx")).getType());
		assertEquals("TEXT", new RunnerFile(new File("y.txt")).getType());
		assertEquals("UNKNOWN", new RunnerFile(new File("y.none")).getType());
		// A name ending in a dot has an empty extension, which matches no type.
		assertEquals("UNKNOWN", new RunnerFile(new File("/x/y.")).getType());
		// A type passed to the constructor takes precedence over the extension.
		assertEquals("GIVEN", new RunnerFile(new File("y.txt"), "GIVEN").getType());
	}

	@Test
	void sharedLocksCoexistAndExclusiveOnesExcludeEveryOther() throws Exception {
		final Path path = dir.resolve("locked");
		Files.write(path, new byte[1]);
		final RunnerFile file = new RunnerFile(path.toFile());
		final IFileLock first = file.acquireSharedLock(null);
		final IFileLock second = new RunnerFile(path.toFile()).acquireSharedLock(null);
		// While any shared lock is held, even one taken through another RunnerFile on the same
		// path, an exclusive lock is refused.
		assertThrows(FileLockedException.class, () -> file.acquireExclusiveLock(null));
		first.releaseLock();
		// Releasing one of the two shared holders keeps the file lock in place.
		assertThrows(FileLockedException.class, () -> file.acquireExclusiveLock(null));
		second.releaseLock();

		final IFileLock exclusive = file.acquireExclusiveLock(null);
		assertThrows(FileLockedException.class, () -> file.acquireSharedLock(null));
		assertThrows(FileLockedException.class, () -> file.acquireExclusiveLock(null));
		exclusive.releaseLock();
		// Once the exclusive lock is released, a shared lock can be taken again.
		file.acquireSharedLock(null).releaseLock();
	}
}
