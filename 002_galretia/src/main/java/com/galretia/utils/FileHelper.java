package com.galretia.utils;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantCreateZipFile;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.cdrip.CdRipTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Set of Helper method to used for file processing.
 */
public final class FileHelper {
	/** Maximum allowed length for a file name. */
	public static final int MAXFILENAMELENGTH = 30;

	private static final int    ADD256         = 256;                     // Just to use progress method "as usual"
	private static final int    BUFFERLENGTH   = 8192;
	private static final int    HEXABASE       = 16;
	private static final int    MINCHUNKSIZE   = 0x80000;                 // 512 ko
	/** Maximum number of bytes passed to a single <code>Channel.transferTo</code> call. */
	private static final long   MAX_TRANSFERTO_CHUNK_SIZE_BUG = 0xA00000; // 10 Mo
	private static final int    PERCENT        = 100;

	/**
	 * When true, every deletion attempt is written to the message stack.
	 */
	private static boolean deleteLog = true;
	/**
	 * When true, deletions are skipped while callers still log and return as if they had happened.
	 * In that case a non-wildcard fileDelete returns true.
	 */
	private static boolean disableDeleteDebug = false;
	/** Forbidden chars for file names. */

	private static final char[] FORBIDDENCHARS = {'/', '\\', ':', '*', '?', '\"', '<', '>', '|', '`', '%', '+' };

	private FileHelper() {
		if (disableDeleteDebug) { MessageStack.getInstance().addText("DEBUG info: delete disabled"); }
		if (deleteLog) { MessageStack.getInstance().addText("DEBUG info: delete logged"); }
	}

	/**
	 * This method change extension an existing file (or add one to it).
	 *
	 * @param fileName actual file name
	 * @param extension new extension
	 * @return <code>fileName</code> with the extension changed (and added if needed)
	 */
	public static String changeFileExtension(final String fileName, final String extension) {
		String nameNoExt;
		// Only the part after the last dot is replaced: ("a.b.mp3", "wav") gives "a.b.wav", and
		// "song" gives "song.wav".
		int dotPos = fileName.lastIndexOf('.');

		// Remove the old extension if needed !
		if (dotPos == -1) {
			nameNoExt = fileName;
		} else {
			nameNoExt = fileName.substring(0, dotPos);
		}

		// Add the new one
		return nameNoExt + "." + extension;
	}

	/**
	 * This method returns only the name of the file (without the complete path).
	 *
	 * @param fileFullPath full path to file
	 * @return <code>fileFullPath</code> but without the directories
	 */
	public static String getFileNameFromPath(final String fileFullPath) {
		if (fileFullPath == null) { return null; }
		// The scan stops before index 0, so a separator in first position is kept and "/a.mp3" is
		// returned whole. "C:\music\a.mp3" gives "a.mp3", a trailing separator gives "", and a
		// string without separators comes back unchanged.
		int i = fileFullPath.length() - 1;
		while (i > 0) {
			if (fileFullPath.charAt(i) == '\\' || fileFullPath.charAt(i) == '/') { i++; break; }
			i--;
		}
		return fileFullPath.substring(i);
	}

	/**
	 * Method intended to remove all noise around an input String, in order to build an appropriate filename. It keeps
	 * only the trailing sequence of letters and digits, cutting everything up to the last character which is neither a
	 * letter nor a digit.
	 *
	 * @param name the input string
	 * @return the trimmed string.
	 */
	public static String getFileNameFromName(final String name) {
		if (name == null) { return null; }

		// Backward search for the last character which is neither a letter nor a digit
		int i = name.length() - 1;
		// Index 0 is never tested. "Track 01" gives "01", but "-ab" is returned whole.
		while (i > 0) {
			if (!(Character.isLetter(name.charAt(i)) || Character.isDigit(name.charAt(i)))) {
				i++; break;
			}
			i--;
		}
		return name.substring(i);
	}

	/**
	 * Cleanup the given name to avoid invalid character in a file name. All non alphanumerics characters (excepted
	 * <code>-</code> and <code>.</code>) are replaced by a <code>_</code>. To Avoid a lot of <code>_</code> if several
	 * wrong chars are consecutive, only ONE <code>_</code> will replace a set of wrong consecutive chars.
	 *
	 * @param name the name to cleanup
	 * @param maxLen maximum length allowed for the result name (currently not applied)
	 * @return the cleaned file name
	 */
	public static String cleanupFileName(final String name, final int maxLen) {
		String res = "";
		// The flag starts true so leading invalid characters are dropped rather than turned into
		// "_". For example, "  My Song!!.mp3" gives "My_Song_.mp3".
		boolean lastAlreadyTransformedToUnderscore = true;
		for (int cpt = 0; cpt < name.length(); cpt++) {
			char c = name.charAt(cpt);
			if (Character.isLetter(c) || Character.isDigit(c) || c == '.' || c == '-') {
				res += name.charAt(cpt);
				lastAlreadyTransformedToUnderscore = false;
			} else if (!lastAlreadyTransformedToUnderscore)  {
				res += "_";
				lastAlreadyTransformedToUnderscore = true;
			}
		}
		// If the name end with dot, remove them
		String namenoTrailingDot = res;
		// Each trailing dot shortens the kept prefix by one, so "abc.." gives "abc". A trailing
		// "_" is kept.
		for (int cpt = res.length() - 1; cpt >= 0 && res.charAt(cpt) == '.'; cpt--) {
			namenoTrailingDot = res.substring(0, cpt);
		}
		return namenoTrailingDot;
	}

	/**
	 * Read entire content of a text file and return it as a String.
	 *
	 * @param fileName name of the file to read
	 * @return string containing text-only parts of the file
	 */
	public static String readTextFile(final String fileName) {
		StringBuffer result = new StringBuffer();
		FileReader fil = null;
		BufferedReader bfile = null;

		try {
			fil = new FileReader(fileName);
			bfile = new BufferedReader(fil);
			String line;
			// readLine strips the line terminator and each line gets '\n' back, including the
			// last. Windows line ends therefore come out as '\n', and a file without a final
			// newline gains one.
			while ((line = bfile.readLine()) != null) {
				result.append(line).append('\n');
			}
			bfile.close();
			fil.close();
		} catch (IOException e) {
			// Any I/O failure, including a missing file, gives null instead of an exception.
			return null;
		}

		return result.toString();
	}

	/**
	 * Removes the last element of a path, keeping the trailing separator of the remaining part.
	 *
	 * @param path the path to shorten
	 * @return the shortened path, or <code>null</code> if there is no separator
	 */
	public static String removeLastFolder(final String path) {
		// Starting at length-2 ignores a trailing separator, so "C:/a/b/" and "C:/a/b" both give
		// "C:/a/". A separator at index 0 is not seen, so "/abc" and "abc" both give null.
		int i = path.length() - 2;
		while (i > 0) {
			if (path.charAt(i) == '\\' || path.charAt(i) == '/') { i++; break; }
			i--;
		}
		if (i <= 0) { return null; }
		return path.substring(0, i);
	}

	/**
	 * Used to get the length of a specified file.
	 *
	 * @param path the path for the file
	 * @return the length (0 if the file doesn't exist)
	 */
	public static long getFileSize(final String path) {
		File file = new File(path);
		if (!file.exists()) { return 0L; }
		return file.length();
	}

	/**
	 * Method to make sure the given path exists and to create it if necessary.
	 *
	 * @param folderPath directory to create
	 * @return the complete path name, or <code>null</code> if it can't be created or accessed
	 */
	public static String checkAndCreate(final String folderPath) {
		File dir = new File(folderPath);
		String dirUp;
		if (!dir.exists()) {
			// mkdir creates only one level, so missing parents are created first by recursion.
			// Their result is ignored, and a parent failure shows up as the mkdir failure below.
			dirUp = removeLastFolder(folderPath);
			if (dirUp != null) { checkAndCreate(dirUp); }
			if (!dir.mkdir()) {
				final MessageInfo mess = new MessageInfo(2, "ERR-DD-DIR001", "$err.CantCreateDirectory", folderPath);
				MessageStack.getInstance().addMessage(mess);
				return null;
			}
		}
		// An existing folder without read or write access counts as a failure and has its own
		// message code.
		if (!dir.canRead() || !dir.canWrite()) {
			final MessageInfo mess = new MessageInfo(2, "ERR-DD-DIR002", "$err.CantAccessDirectory", folderPath);
			MessageStack.getInstance().addMessage(mess);
			return null;
		}
		return folderPath;
	}

	/**
	 * Checks if a file exist (wildcard supported).
	 *
	 * @param path the path
	 * @return <code>true</code> if the file exist (wildcard) or <code>false</code> if it doesn't exist or if the path is
	 *         not valid
	 */
	public static boolean fileExist(final String path) {
		if (isWildcard(path)) {
			String parentPath = removeLastFolder(path);
			File[] listFile = listFileWildcard(new File(parentPath), path.substring(parentPath.length()));
			return listFile != null && listFile.length > 0;
		} else {
			return new File(path).exists();
		}
	}

	/**
	 * Retrieve a file from the specified path (wildcard supported).
	 *
	 * @param path the path (wildcard supported)
	 * @return Return the file found if the path is correct and the file exist (wildcard) or null instead
	 */
	public static File[] findWildcardFile(final String path) {
		if (isWildcard(path)) {
			String parentPath = removeLastFolder(path);
			return listFileWildcard(new File(parentPath), path.substring(parentPath.length()));
		} else {
			return null;
		}
	}	

	/**
	 * Delete file from the hard disk (wildcard supported).
	 *
	 * @param path file to delete, the path can contain a wildcard
	 * @return with a wildcard, <code>true</code> if at least one file matched; otherwise the result of the deletion
	 */
	public static boolean fileDelete(final String path) {
		if (isWildcard(path)) {
			String parentPath = removeLastFolder(path);
			File[] listFile = listFileWildcard(new File(parentPath), path.substring(parentPath.length()));
			if (listFile != null && listFile.length > 0) {
				// Individual delete results are ignored, so true only means at least one file
				// matched.
				for (int i = 0; i < listFile.length; ++i) {
					if (!disableDeleteDebug) { listFile[i].delete(); }
				}
				return true;
			} else {
				return false;
			}
		} else {
			File file = new File(path);
			if (file != null && !disableDeleteDebug) {
				return file.delete();
			} else {
				return true;
			}
		}
	}

	/**
	 * Check if <code>path</code> is an existing folder.
	 *
	 * @param path path to verify
	 * @return <code>true</code> if and only if <code>path</code> exist and is a folder; <code>false</code> otherwise
	 */
	public static boolean folderExist(final String path) {
		final File file = new File(path);
		return file.exists() && file.isDirectory();
	}

	/**
	 * Check if <code>path</code> is an existing and emtpy folder.
	 *
	 * @param path path to verify
	 * @return <code>true</code> if and only if <code>path</code> exist, is empty and is a folder; <code>false</code>
	 *         otherwise
	 */
	public static boolean isFolderEmpty(final String path) {
		final File file = new File(path);
		if (file.exists() && file.isDirectory()) { return (file.listFiles().length == 0); }
		return false;
	}

	/**
	 * Return if the drive containing <code>path</code> is connected or not.
	 *
	 * @param path path to check
	 * @return <code>true</code> if the drive is connected; <code>false</code> otherwise
	 */
	public static boolean driveConnected(final String path) {
		File[] driveList = File.listRoots();
		File file = new File(path);
		for (int i = 0; i < driveList.length; ++i) {
			// The first root that prefixes the absolute path decides. The answer is whether that
			// root is writable, so a read-only root counts as not connected.
			if (file.getAbsolutePath().indexOf(driveList[i].getAbsolutePath()) == 0) {
				return driveList[i].canWrite();
			}
		}
		return false;
	}

	/**
	 * Generates a SHA1 String for the given String.
	 * @param key the key
	 * @return the key hashed by SHA1
	 */
	// SHA1
	public static String sha1FromString(final String key) {
		return hashFromString(key, "SHA-1");
	}

	/**
	 * Generates a MD5 String for the given String.
	 * @param key the key
	 * @return the key hashed by MD5
	 */
	// MD5
	public static String md5FromString(final String key) {
		return hashFromString(key, "MD5");
	}

	/**
	 * Generates a given algorithm String for the given String.
	 * @param key the key
	 * @param algorithm the algorithm for key generation
	 * @return the key hashed by the given algorithm
	 */
	private static String hashFromString(final String key, final String algorithm) {
		// The output is lowercase hex with two characters per digest byte: 40 for SHA-1 and 32 for
		// MD5.
		String result = "";
		int index;
		int val;
		try {

			// Get digest instance
			MessageDigest md = MessageDigest.getInstance(algorithm);

			// add key bytes to digest data
			md.update(key.getBytes());

			// Get result, as byte array
			byte[] b = md.digest();

			for (index = 0; index < b.length; index++) {
				// Java bytes are signed (-128..127). Adding 256 maps them to 0..255, so -1 becomes
				// 255 and prints as "ff".
				val = b[index];
				if (val < 0) { val += 256; }
				String valHex = Integer.toHexString(val);
				// toHexString drops leading zeros, so single digits are padded to keep two
				// characters per byte. For example, 10 gives "0a".
				if (valHex.length() == 1) { valHex = "0" + valHex; }
				result += valHex;
			}
		} catch (NoSuchAlgorithmException e) {
			MessageStack.getInstance().addException(e);
			// When the algorithm is unavailable, the key itself is returned unhashed after
			// logging.
			result = key;
		}
		return result;
	}

	/**
	 * Compute MD5 of file content.
	 * @param file path of the file
	 * @return the MD5 value for the file
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException 
	 */
	public static String md5FromFile(final String file) throws NoSuchAlgorithmException, FileNotFoundException {
		return FileHelper.md5FromFile(file, null);
	}

	/**
	 * Compute MD5 of file content, reporting progress if an indicator is given.
	 * @param file path of the file
	 * @param progressIndicator optional progress indicator
	 * @return the MD5 value for the file
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 */
	public static String md5FromFile(final String file, final ProgressIndicator progressIndicator)
			throws NoSuchAlgorithmException, FileNotFoundException {
		return FileHelper.hashFromFile(file, "MD5", progressIndicator);
	}

	/**
	 * Compute SHA1 of file content.
	 * 
	 * @param file the file
	 * @return the sha1 value for the file
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 */
	public static String sha1FromFile(final String file) throws NoSuchAlgorithmException, FileNotFoundException {
		return FileHelper.hashFromFile(file, "SHA-1");
	}

	/**
	 * Calculate the hash value of a file using the given algorithm, reporting progress if an indicator is given.
	 *
	 * @param file path name for the file
	 * @param algorithm algorithm chosen
	 * @param progressIndicator optional progress indicator
	 * @return the hash value as an hexadecimal string
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 */
	private static String hashFromFile(final String file, final String algorithm, final ProgressIndicator progressIndicator)
			throws NoSuchAlgorithmException, FileNotFoundException {
		// A missing file throws FileNotFoundException before the try, so no stream is open and the
		// final 100 percent report is not sent.
		MessageDigest md = MessageDigest.getInstance(algorithm);
		InputStream is = null;
		File f = new File(file);

		is = new FileInputStream(f);

		byte[] buffer = new byte[8192];
		int read = 0;
		long totalRead = 0;
		long fileSize = f.length();
		try {
			while ((read = is.read(buffer)) > 0) {
				md.update(buffer, 0, read);
				if (progressIndicator != null) {
					totalRead += read;
					// This is the percentage of bytes read, so 8,192 of 16,384 bytes gives 50. For
					// an empty file the loop body never runs, so a zero size is never divided by.
					progressIndicator.progress(FileHelper.ADD256, (long) ((double) totalRead / (double) fileSize * FileHelper.PERCENT), 1);
				}
			}
			byte[] md5 = md.digest();
			// Signum 1 reads the digest as unsigned. Without it, a first byte of 0x80 or more
			// would give a negative number with a '-' sign.
			BigInteger bi = new BigInteger(1, md5);
			String result = bi.toString(FileHelper.HEXABASE);
			// toString drops leading zeros, so padding restores the full width. MD5 gives 16
			// bytes, or 32 hex digits; a digest starting with byte 0x0a yields 31 digits and gets
			// one '0' in front.
			while (result.length() < md.getDigestLength() * 2) {
				result = "0" + result;
			}
			return result;
		} catch (IOException e) {
			// Read failures become unchecked exceptions, since the method only declares the lookup
			// and open failures.
			throw new RuntimeException("Unable to process file for " + algorithm, e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				throw new RuntimeException("Unable to close input stream for " + algorithm + " calculation", e);
			}
			// This runs on success and on read failure alike, so the indicator always ends at 100
			// once the file was opened.
			if (progressIndicator != null) { progressIndicator.progress(FileHelper.ADD256, FileHelper.PERCENT, 1); }
		}
	}

	/**
	 * Calculate the hash value using the given algorithm.
	 *
	 * @param file path name for the file
	 * @param algorithm algorithm chosen
	 * @return the hash value
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 */
	private static String hashFromFile(final String file, final String algorithm)
			throws NoSuchAlgorithmException, FileNotFoundException {
		return hashFromFile(file, algorithm, null);
	}

	/**
	 * CRC32 of file content.
	 */
	@SuppressWarnings("resource")
	public static long crc32FromFile(final String file) throws FileNotFoundException {
		File f = new File(file);
		// FileNotFoundException is thrown here, before the try, and reaches the caller. Later read
		// failures are logged instead.
		InputStream is = new FileInputStream(f);
		byte[] buffer = new byte[8192];
		int read;

		try {
			CRC32 crc32 = new CRC32();
			crc32.reset();
			while ((read = is.read(buffer)) > 0) { crc32.update(buffer, 0, read); }
			return crc32.getValue();
		} catch (IOException e) {
			MessageStack.getInstance().addException(e);
			// After a logged read failure the result is 0, which is also a possible CRC value.
			return 0L;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				MessageStack.getInstance().addException(e);
			}
		}
	}

	/**
	 * Copy the whole content of a channel into another one, by chunks.
	 * @param source channel to read from
	 * @param target channel to write to
	 * @throws IOException
	 */
	public static void copyChannel(FileChannel source, FileChannel target) throws IOException {
		long fileSize = source.size();
		// The size is read once before copying. Bytes appended to the source while the copy runs
		// are not copied.
		long chunkSize = fileSize;

		// Adjust chunkSize due to MAX_TRANSFERTO_CHUNK_SIZE_BUG
		if (chunkSize > MAX_TRANSFERTO_CHUNK_SIZE_BUG) { chunkSize = MAX_TRANSFERTO_CHUNK_SIZE_BUG; }

		long pos = 0;
		while (pos < fileSize) {
			// transferTo may move fewer bytes than asked, so the position advances by the count it
			// returns and the loop repeats until the whole size is copied. Each call asks for at
			// most MAX_TRANSFERTO_CHUNK_SIZE_BUG bytes, so a 25,000,000 byte file needs at least
			// three calls of 10,485,760 bytes. An empty source makes no call at all.
			pos += source.transferTo(pos, chunkSize, target);
		}
	}

	/**
	 * Append "from" to "to" file.
	 * @param from source file
	 * @param to target file
	 * @throws IOException
	 */
	public static void copyAppend(final String from, final String to) throws IOException {
		// In append mode the copied bytes go after the target's current end. A missing target is
		// created.
		FileOutputStream outstream = new FileOutputStream(to, true);
		FileChannel fromChannel = new FileInputStream(from).getChannel();
		FileChannel toChannel = outstream.getChannel();

		try {
			copyChannel(fromChannel, toChannel);
		} catch (IOException e) {
			throw e;
		} finally {
			if (fromChannel != null) { fromChannel.close(); }
			if (toChannel != null) { toChannel.close(); }
		}
	}

	/**
	 * Allow to copy a file to another.
	 * @param from source file
	 * @param to target file
	 * @throws IOException to signal a copy failure
	 */
	public static void copy(final String from, final String to) throws IOException {
		// Copying a file onto itself returns at once. Opening the target for output truncates it,
		// which would empty the source before anything is read.
		if (from != null && to != null && new File(from).equals(new File(to))) {
			return;
		}

		FileChannel fromChannel = null;
		FileChannel toChannel = null;

		try {
			fromChannel = new FileInputStream(from).getChannel();
			// An existing target is truncated before the copy starts.
			toChannel = new FileOutputStream(to).getChannel();
			copyChannel(fromChannel, toChannel);
		} catch (IOException e) {
			throw e;
		} finally {
			if (fromChannel != null) { fromChannel.close(); }
			if (toChannel != null) { toChannel.close(); }
		}
	}

	/**
	 * Allow to copy a file to another.
	 * @param from source file
	 * @param to target file
	 * @throws IOException to signal a copy failure
	 */
	@SuppressWarnings("resource")
	public static void copy(final File from, final File to) throws IOException {
		// This is the same early return as the String version, for the same truncation reason.
		if (from != null && to != null && from.equals(to)) {
			return;
		}

		FileChannel fromChannel = null;
		FileChannel toChannel = null;

		try {
			fromChannel = new FileInputStream(from).getChannel();
			toChannel = new FileOutputStream(to).getChannel();
			copyChannel(fromChannel, toChannel);
		} catch (IOException e) {
			throw e;
		} finally {
			if (fromChannel != null) { fromChannel.close(); }
			if (toChannel != null) { toChannel.close(); }
		}
	}

	/**
	 * Method implementing a copy without JNI code. It displays the progression if needed.
	 *
	 * @param from complete name of the file to copy
	 * @param to name of the destination file
	 * @param progressIndicator if not null, then the method display the progression of the copy (based on file size)
	 * @throws ExceptionCantCopyFile if an I/O error occurs during the copy
	 * @throws ExceptionInterrupt if the progress indicator has been interrupted
	 */
	@SuppressWarnings("resource")
	public static void standardCopy(final String from, final String to, final ProgressIndicator progressIndicator)
			throws ExceptionCantCopyFile, ExceptionInterrupt {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;

		try {
			fromChannel = new FileInputStream(from).getChannel();
			toChannel = new FileOutputStream(to).getChannel();

			long fileSize = fromChannel.size();

			// Set default chunkSize
			// we obtain fileSize/PERCENT chunks
			long chunkSize = FileHelper.MINCHUNKSIZE;
			// Chunks aim at one hundredth of the file, never below MINCHUNKSIZE nor above
			// MAX_TRANSFERTO_CHUNK_SIZE_BUG. For 200,000,000 bytes that gives 2,000,000 per chunk
			// and about 100 progress steps. A 10,000,000 byte file uses 524,288 byte chunks, about
			// 20 steps. A 2,000,000,000 byte file hits the cap of 10,485,760, about 191 steps.
			if (chunkSize < fileSize / FileHelper.PERCENT) {
				chunkSize = fileSize / FileHelper.PERCENT;
				// Adjust chunkSize due to MAX_TRANSFERTO_CHUNK_SIZE_BUG
				if (chunkSize > MAX_TRANSFERTO_CHUNK_SIZE_BUG) { chunkSize = MAX_TRANSFERTO_CHUNK_SIZE_BUG; }
			}

			long pos = 0;
			while (pos < fileSize) {
				pos += fromChannel.transferTo(pos, chunkSize, toChannel);
				if (progressIndicator != null) {
					// Interruption is only noticed after a chunk finishes, so the delay is at most
					// one chunk. The partly written target file is left in place.
					if (progressIndicator.isInterrupted()) { throw new ExceptionInterrupt(); }
					// The loop only runs when fileSize is above zero, so the divisor is never
					// zero. For example, pos 1,000,000 of 4,000,000 reports 25.
					progressIndicator.progress(1048576, (int) ((double) pos / (double) fileSize * FileHelper.PERCENT), 1);
				}
			}
		} catch (IOException e) {
			ExceptionCantCopyFile exp = new ExceptionCantCopyFile();
			exp.initCause(e).fillInStackTrace();
			throw exp;
		} finally {
			// Close failures are logged, not thrown, so they do not replace the copy or interrupt
			// exception already on its way out.
			if (fromChannel != null) {
				try {
					fromChannel.close();
				} catch (IOException e) {
					MessageStack.getInstance().addException(e);
				}
			}
			if (toChannel != null) {
				try {
					toChannel.close();
				} catch (IOException e) {
					MessageStack.getInstance().addException(e);
				}
			}
		}
	}

	/**
	 * Copy without JNI code, showing the progress of this file only when asked (otherwise the caller shows the progress of the whole set).
	 *
	 * @param from complete name of the file to copy
	 * @param to name of the destination file
	 * @param progressIndicator progress indicator, may be null
	 * @param progressFilePerFile true to show the progress of this file
	 * @throws ExceptionCantCopyFile if an I/O error occurs during the copy
	 * @throws ExceptionInterrupt if the progress indicator has been interrupted
	 */
	public static void standardCopy(final String from, final String to, final ProgressIndicator progressIndicator, boolean progressFilePerFile)
			throws ExceptionCantCopyFile, ExceptionInterrupt {
		// Interruption is checked here even when per-file progress is off, because passing null
		// below also turns off the per-chunk checks inside the copy.
		if (progressIndicator != null && progressIndicator.isInterrupted()) { throw new ExceptionInterrupt(); }
		standardCopy(from, to, progressFilePerFile ? progressIndicator : null);
	}

	/**
	 * Method implementing a copy without JNI code for CDRip. It allows to track progress from other threads if needed.
	 *
	 * @param itemIdentifier the ItemIdentifier (without extension) deriving from the original name of the file
	 * @param from complete name of the file to copy
	 * @param to name of the destination file
	 * @param taskProgress if not null, then the method update the current CDRip task progress
	 * @param line progress line of the current task
	 * @throws ExceptionCantCopyFile if an I/O error occurs during the copy
	 * @throws ExceptionInterrupt if the task has been interrupted
	 */
	@SuppressWarnings("resource")
	public static void standardCopyForCDRip(final ItemIdentifier itemIdentifier, final String from, final String to, final CdRipTask taskProgress, final int line)
			throws ExceptionCantCopyFile, ExceptionInterrupt {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;

		try {
			fromChannel = new FileInputStream(from).getChannel();
			toChannel = new FileOutputStream(to).getChannel();

			long fileSize = fromChannel.size();

			// Set default chunkSize
			// we obtain fileSize/PERCENT chunks
			long chunkSize = FileHelper.MINCHUNKSIZE;
			// This uses the same chunk sizing as standardCopy: one hundredth of the file, bounded
			// by MINCHUNKSIZE and MAX_TRANSFERTO_CHUNK_SIZE_BUG.
			if (chunkSize < fileSize / FileHelper.PERCENT) {
				chunkSize = fileSize / FileHelper.PERCENT;
				// Adjust chunkSize due to MAX_TRANSFERTO_CHUNK_SIZE_BUG
				if (chunkSize > MAX_TRANSFERTO_CHUNK_SIZE_BUG) { chunkSize = MAX_TRANSFERTO_CHUNK_SIZE_BUG; }
			}

			long pos = 0;
			while (pos < fileSize) {
				pos += fromChannel.transferTo(pos, chunkSize, toChannel);
				if (taskProgress != null) {
					// This is checked after each chunk, so an interrupt stops the copy at a chunk
					// boundary and leaves a partial target. Progress is reported against the given
					// item and line of the task.
					if (taskProgress.isInterrupted()) { throw new ExceptionInterrupt(); }
					taskProgress.progress(itemIdentifier, line, (int) ((double) pos / (double) fileSize * FileHelper.PERCENT), 1);
				}
			}
		} catch (IOException e) {
			ExceptionCantCopyFile exp = new ExceptionCantCopyFile();
			exp.initCause(e).fillInStackTrace();
			throw exp;
		} finally {
			if (fromChannel != null) {
				try {
					fromChannel.close();
				} catch (IOException e) {
					MessageStack.getInstance().addException(e);
				}
			}
			if (toChannel != null) {
				try {
					toChannel.close();
				} catch (IOException e) {
					MessageStack.getInstance().addException(e);
				}
			}
		}
	}

	/**
	 * Method implementing a copy with JNI code. It allows to display the progression if needed.
	 *
	 * @param from complete name of the file to copy
	 * @param to name of the destination file
	 * @param progress if not null, then the method display the progression of the copy (based on file size)
	 */
	public static void fastCopy(final String from, final String to, final JNIProgress progress)
			throws ExceptionCantCopyFile, ExceptionInterrupt {
		DiskProperties.copyFile(from, to, progress);
	}

	/**
	 * Method implementing a copy with JNI code. It allows to display the progression if needed.
	 *
	 * @param from complete name of the file to copy
	 * @param to name of the destination file
	 * @param progress if not null, then the method display the progression of the copy (based on file size)
	 */
	public static void fastCopy(final File from, final File to, final JNIProgress progress)
			throws ExceptionCantCopyFile, ExceptionInterrupt {
		DiskProperties.copyFile(from.getAbsolutePath(), to.getAbsolutePath(), progress);
	}

	/**
	 * Removes the drive name (everything up to the first ':') from a path.
	 *
	 * @param path the path to shorten.
	 * @return the shortened path.
	 */
	public static String removeDriveName(final String path) {
		int indexDriveSep = path.indexOf(':');
		// Index 0 is excluded, so a path starting with ':' is kept unchanged. "C:\music" gives
		// "\music".
		if (indexDriveSep > 0) { return path.substring(indexDriveSep + 1); }
		return path;
	}

	/**
	 * Allow to create a file name from an URL. If the url is empty, the return value is alternateName. If
	 * alternateName isn't provided, the name shall be from URL anyway.
	 *
	 * @param url initial URL whose content is to retrieve
	 * @param alternateName optional alternate name. Empty if not used.
	 * @return a correct name for file from the URL.
	 */
	public static String genFileNameFromURL(final String url, final String alternateName) {
		String fileName = alternateName;
		if (url != null && url.length() > 0) {
			fileName = getFileNameFromPath(url);
			// Prefer the alternate name when it is shorter than the name taken from the URL
			if (alternateName != null && alternateName.length() > 0 && fileName.length() > alternateName.length()) { fileName = alternateName; }
		}
		return FileHelper.cleanupFileName(fileName, FileHelper.MAXFILENAMELENGTH);
	}

	/**
	 * Delete recursively the content of a folder, either immediately or by setting the deleteOnExit flag for each file
	 * and folder.
	 *
	 * @param folder folder to clean
	 * @param deleteOnExit flag setting property of File deleteOnExit
	 * @param deleteProtection string which must be contained in <code>folder</code> to allow the deletion
	 */
	public static void cleanFolder(final String folder, final boolean deleteOnExit, final String deleteProtection) {
		// This is the same protection rule as cleanFolderOlderThan: the path must contain
		// deleteProtection, and it is checked again at each level.
		if (folder.indexOf(deleteProtection) < 0) {
			MessageStack.getInstance().addText("FileHelper.java:415cleanFolder error, dangerous attempt to delete folder " + folder + " (protection key: " + deleteProtection + ")");
			return;
		}

		File currentFolder = new File(folder);
		if (currentFolder != null && currentFolder.isDirectory()) {
			File[] files = currentFolder.listFiles();
			int size = files.length;

			for (int i = 0; i < size; i++) {
				// A subfolder is emptied before it is deleted, because File.delete fails on a
				// non-empty folder. The folder passed in is emptied but never deleted itself.
				if (files[i].isDirectory()) { FileHelper.cleanFolder(files[i].getAbsolutePath(), deleteOnExit, deleteProtection); }
				if (deleteOnExit) {
					if (!disableDeleteDebug) { files[i].deleteOnExit(); }
					// The log line is written whether the deletion succeeded, failed or was
					// disabled.
					if (deleteLog) { MessageStack.getInstance().addText("deleted " + files[i].getAbsolutePath()); }
				} else {
					if (!disableDeleteDebug) { files[i].delete(); }
					if (deleteLog) { MessageStack.getInstance().addText("deleted " + files[i].getAbsolutePath()); }
				}
			}
		}
	}

	/**
	 * Delete recursively the content of a folder which is older than expireTimestamp, either immediately or by setting
	 * the deleteOnExit flag for each file and folder.
	 *
	 * @param folder folder to clean
	 * @param expireTimestamp timestamp of the folders and files that are candidates for deletion.
	 * @param deleteOnExit flag setting property of File deleteOnExit
	 * @param deleteProtection string which must be contained in <code>folder</code> to allow the deletion
	 * @return <code>true</code> if every entry of the folder has been deleted
	 */
	public static boolean cleanFolderOlderThan(final String folder, long expireTimestamp, final boolean deleteOnExit, final String deleteProtection) {
		// The folder path must contain deleteProtection as a substring, otherwise nothing is
		// deleted and false is returned. The check is repeated with the same key at every
		// recursion level.
		if (folder.indexOf(deleteProtection) < 0) {
			MessageStack.getInstance().addText("FileHelper.java:455cleanFolderOlderThan error, dangerous attempt to delete folder " + folder + " (protection key: " + deleteProtection + ")");
			return false;
		}

		File currentFolder = new File(folder);
		if (currentFolder != null && currentFolder.isDirectory()) {
			File[] files = currentFolder.listFiles();
			int size = files.length;
			// An empty folder returns true (0 of 0), so its caller always removes an empty
			// subfolder, whatever its timestamp.
			int numberTimestampDeleted = 0;
			boolean subDeleted;

			for (int i = 0; i < size; i++) {
				subDeleted = false;
				// Subfolders are cleaned first because File.delete only removes empty folders. A
				// subfolder whose whole content was removed is then deleted even if its own
				// timestamp is recent.
				if (files[i].isDirectory()) { subDeleted = cleanFolderOlderThan(files[i].getAbsolutePath(), expireTimestamp, deleteOnExit, deleteProtection); }
				// lastModified and expireTimestamp are milliseconds since the epoch. An entry
				// whose time equals expireTimestamp exactly is kept.
				if (files[i].lastModified() < expireTimestamp || subDeleted) {
					if (deleteOnExit) {
						if (!disableDeleteDebug) { files[i].deleteOnExit(); }
						if (deleteLog) { MessageStack.getInstance().addText("deleted " + files[i].getAbsolutePath()); }
						// The count follows the attempt, not the outcome. A failed delete, or one
						// skipped by disableDeleteDebug, still counts.
						++numberTimestampDeleted;
					} else {
						if (!disableDeleteDebug) { files[i].delete(); }
						if (deleteLog) { MessageStack.getInstance().addText("deleted " + files[i].getAbsolutePath()); }
						++numberTimestampDeleted;
					}
				}
			}
			// It counts the number of folder/files deleted and compare to the number of folder/files expected to be
			// deleted
			return numberTimestampDeleted == size;
		}
		return false;
	}

	/**
	 * List a file or several file matching wildcard.
	 *
	 * @param dir the folder to list (without wildcard)
	 * @param wildcard the wildcard to match with each file name to add in the list
	 * @return the list
	 */
	private static File[] listFileWildcard(final File dir, final String wildcard) {
		final String sRegex = wildcardsToRegex(wildcard);
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matching is case-insensitive and directories never match. listFiles returns null
				// when the folder cannot be listed, and fileExist and fileDelete treat that as no
				// match.
				return name.matches("(?i)" + sRegex) && !new File(dir, name).isDirectory();
			}
		});
	}

	/**
	 * Just check if there is command to interpret with classic file management functions.
	 *
	 * @param path path
	 * @return <code>true</code> if a command can be here to interpret; <code>false</code> otherwise
	 */
	private static boolean isWildcard(String path) {
		return path.indexOf('*') >= 0 || path.indexOf('?') >= 0;
	}

	/**
	 * Method used to convert a input string containing wilcards into a regular expression String (usable to find a set
	 * of file matching a wilcard).
	 *
	 * @param wildcard input wildcard
	 * @return the converted string.
	 */
	private static String wildcardsToRegex(final String wildcard) {
		StringBuffer buffer = new StringBuffer();

		char[] chars = wildcard.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			// '*' becomes ".*" and '?' becomes ".", while other regex metacharacters are escaped
			// to match literally. For example, "*.mp3" gives ".*\.mp3".
			switch (chars[i]) {
				case '*':
					buffer.append(".*");
					break;
				case '?':
					buffer.append(".");
					break;
					// escape special regexp-characters
				default:
					if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1) {
						buffer.append('\\').append(chars[i]);
					} else {
						buffer.append(chars[i]);
					}
			}
		}
		return buffer.toString();
	}

	/**
	 * Allow to know if a file name corresponds to an audio file or not (from its extension).
	 *
	 * @param fileName the file name
	 * @return <code>true</code> if the file name is audio (according to its extension)
	 */
	public static boolean isAudio(String fileName) {
		String ext = "";
		// Without a dot, lastIndexOf gives -1 and the whole name is taken as the extension. For
		// "a.tar.gz" only "gz" is checked, and isVideo, isImage and isText follow the same rule.
		ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		return AllowedExtensions.containsAudio(ext, true);
	}

	/**
	 * Allow to know if a file name corresponds to a video file or not (from its extension).
	 *
	 * @param fileName the file name
	 * @return <code>true</code> if the file name is video (according to its extension)
	 */
	public static boolean isVideo(String fileName) {
		String ext = "";
		ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		return AllowedExtensions.containsVideo(ext, true);
	}

	/**
	 * Allow to know if a file name corresponds to an image file or not (from its extension).
	 *
	 * @param fileName the file name
	 * @return <code>true</code> if the file name is image (according to its extension)
	 */
	public static boolean isImage(String fileName) {
		String ext = "";
		ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		return AllowedExtensions.containsImage(ext, true);
	}

	/**
	 * Allow to know if a file name corresponds to a text file or not (from its extension).
	 *
	 * @param fileName the file name
	 * @return <code>true</code> if the file name is text (according to its extension)
	 */
	public static boolean isText(String fileName) {
		String ext = "";
		ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		return AllowedExtensions.containsText(ext, true);
	}

	// =======================================================
	// Implementation of File specific methods
	// =======================================================

	/**
	 * Returns the file system roots which match the searched type.
	 *
	 * @param disketteType
	 *        the device type to search for
	 * @return an array of <code>File</code> objects representing the file system roots
	 */
	public static File[] listRoots(int disketteType) {
		String[] typeDrives = DiskProperties.getDeviceByType(disketteType);
		// A null answer from DiskProperties becomes an empty array, so callers can always iterate.
		if (typeDrives != null) {
			File[] files = new File[typeDrives.length];
			int nbFiles = typeDrives.length;
			for (int i = 0; i < nbFiles; i++) { files[i] = new File(typeDrives[i]); }
			return files;
		} else {
			return new File[0];
		}
	}

	/** Permit to rename a file with relative path. */
	public static void rename(String fileNameFrom, String fileNameTo) {
		File fileFrom = new File(fileNameFrom);
		File fileTo = new File(fileNameTo);
		fileFrom.renameTo(fileTo);
	}

	/** Know if one file is the parent of another one. */
	public static boolean isParentFolder(File parent, File child) {
		String fileName_son = child.getAbsolutePath();
		String fileName_parent = parent.getAbsolutePath();
		if (fileName_son.compareTo(fileName_parent) == 0) {
			// It's the same!
			return true;
		}
		// if child is from a subfolder of parent...
		if (fileName_parent.charAt(fileName_parent.length() - 1) != File.separatorChar) {
			// The separator is appended so that "/music2" is not taken as inside "/music". The
			// comparison is on absolute path strings, case-sensitive and without resolving "..".
			fileName_parent += File.separatorChar;
		}
		return (fileName_son.indexOf(fileName_parent) == 0);
	}

	/**
	 * Ensure that the last char of the string fileName is the File.separator one
	 * useful for folder File.getAbsolutePathm
	 * 
	 * @param fileName
	 * @return String
	 */
	public static String ensureLastFSEP(String fileName) {
		int length = fileName == null ? 0 : fileName.length();
		// On Mac a backslash is an ordinary name character, so only there does a trailing
		// backslash still get a separator appended. Null and empty input are returned as they are.
		if (length > 0 && !fileName.endsWith(File.separator) && !fileName.endsWith("/") && (!fileName.endsWith("\\") || SystemProperties.isMac())) {
			fileName += File.separator;
		}
		return fileName;
	}

	/**
	 * Returns the name of the file. This is just the last name in the pathname's name sequence. If the name is empty
	 * (outside Mac), the whole path string is returned instead.
	 * 
	 * @param item the file
	 * @return the name of the file
	 */
	public static String getFileName(final java.io.File item) {
		String n = item.getName();
		// getName is empty for a root such as "C:\", so outside Mac the full path string is used
		// instead.
		if (!SystemProperties.isMac() && n.equals("")) { n = item.toString(); }
		return n;
	}

	/**
	 * Method to remove all wildcard (or suspicious) characters from a string; it returns a new string replacing the
	 * input string. The 'replacement' couldn't be a forbidden character.
	 *
	 * @param name input string
	 * @param replacement character replacing the forbidden characters
	 * @return output string containing none of the forbidden characters
	 */
	public static String antiWildcardString(final String name, final char replacement) {
		String result = name;
		if (result != null) {
			for (int i = 0; i < FORBIDDENCHARS.length; i++) { result = result.replace(FORBIDDENCHARS[i], replacement); }
		}
		return result;
	}

	/**
	 * Remove invalid characters from a file name (at begin or end).
	 *
	 * @param filename the name to filter
	 * @return the file name without invalid characters
	 */
	public static String trimFileName(final String filename) {
		String trimmedName = filename.trim();

		// Remove invalids chars "." at begin.
		while (trimmedName.startsWith(".")) {
			// Dots and spaces are trimmed alternately until neither is at an edge. " . .name. "
			// gives "name", and a name made only of dots gives "".
			trimmedName = trimmedName.substring(1).trim();
		}
		// Remove invalids chars "." at end
		while (trimmedName.endsWith(".")) {
			trimmedName = trimmedName.substring(0, trimmedName.length() - 1).trim();
		}
		return trimmedName;
	}

	/**
	 * Allow to extract a ZIP file.
	 *
	 * @param zipFile file to decompress
	 * @param destination folder for decompressed content
	 * @param progressIndicator optional progress indicator
	 * @throws ExceptionCantDecompressZipFile the zip file cannot be decompressed for one reason
	 */
	@SuppressWarnings("resource")
	public static void extractZip(String zipFile, String destination, ProgressIndicator progressIndicator) throws ExceptionCantDecompressZipFile {
		// A null or missing archive fails before any folder is touched.
		if (zipFile == null || !FileHelper.fileExist(zipFile)) {
			ExceptionCantDecompressZipFile exp = new ExceptionCantDecompressZipFile();
			exp.printStackTrace();
			throw exp;
		}

		try {
			byte[] buffer = new byte[FileHelper.BUFFERLENGTH];
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			if (zis == null) {
				ExceptionCantDecompressZipFile exp = new ExceptionCantDecompressZipFile();
				exp.printStackTrace();
				throw exp;
			}
			ZipEntry entry = zis.getNextEntry();

			while (entry != null) {
				// Reset progress for the new entry
				if (progressIndicator != null) {
					// Progress restarts at 0 for every entry and is set to 100 after each file
					// entry. The indicator therefore shows progress per entry, not for the whole
					// archive.
					progressIndicator.progress(FileHelper.ADD256, 0L, 1);
				}

				// Entry names are appended as given, so the destination must end with a separator
				// for entries to land inside the folder. Otherwise they land beside it with a
				// prefixed name.
				String entryPath = destination + entry.getName();
				// This is checked before anything is created for the entry. An entry outside the
				// destination aborts the whole extraction through the IOException handler, and
				// entries already written stay on disk.
				if (!isInsideDestination(destination, entryPath)) {
					throw new IOException("Zip entry outside of destination folder: " + entry.getName());
				}
				// Zip directory entries end with "/", and for those only the folder is created.
				// File entries get their parent folders created first, since an archive may hold
				// files without separate directory entries.
				if (!entryPath.endsWith("/") && !entryPath.endsWith("\\")) {
					// Open the destination file
					checkAndCreate(getParentFolderPath(entryPath));
					FileOutputStream fos = new FileOutputStream(entryPath);
					int len = 0;
					long totalRead = 0;
					long totalLen = entry.getSize();

					// decompress entry to the destination folder
					while ((len = zis.read(buffer, 0, FileHelper.BUFFERLENGTH)) > -1) {
						fos.write(buffer, 0, len);
						if (progressIndicator != null) {
							totalRead += len;
							progressIndicator.progress(FileHelper.ADD256, (long) ((double) totalRead / (double) totalLen * FileHelper.PERCENT), 1);
						}
					}
					fos.close();
					zis.closeEntry();
					// Process next entry
					entry = zis.getNextEntry();

					// Show that 100 per cent is reached
					if (progressIndicator != null) { progressIndicator.progress(FileHelper.ADD256, FileHelper.PERCENT, 1); }
				} else {
					checkAndCreate(entryPath);

					// Keep going sequentially through the Zip file
					zis.closeEntry();
					entry = zis.getNextEntry();
				}
			}
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ExceptionCantDecompressZipFile();
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException is reported as the same decompression failure as an I/O
			// error.
			e.printStackTrace();
			throw new ExceptionCantDecompressZipFile();
		}
	}

	/**
	 * Allow to extract a ZIP file, showing a label in the progress.
	 *
	 * @param zipFile file to decompress
	 * @param destination folder for decompressed content
	 * @param progressIndicator optional progress indicator
	 * @param label optional text shown in the progress
	 * @throws ExceptionCantDecompressZipFile the zip file cannot be decompressed for one reason
	 */
	public static void extractZip(String zipFile, String destination, ProgressIndicator progressIndicator, String label) throws ExceptionCantDecompressZipFile {
		// The label is shown once before extraction, and per-entry progress then starts from 0.
		if (progressIndicator != null && label != null) { progressIndicator.progress(label, 0L, 1); }
		extractZip(zipFile, destination, progressIndicator);
	}

	/**
	 * Allow to extract a File to a given destination directory (destination dir MUST exist before).
	 *
	 * @param zipFile file to decompress
	 * @param destination folder for decompressed content
	 * @throws ExceptionCantDecompressZipFile the zip file cannot be decompressed for one reason
	 */
	public static void extractZip(String zipFile, String destination) throws ExceptionCantDecompressZipFile {
		extractZip(zipFile, destination, null);
	}

	/**
	 * Check that a path built from the destination prefix resolves to a location within the destination folder.
	 *
	 * @param destination destination prefix used for the extraction
	 * @param entryPath path built from the destination prefix and the entry name
	 * @return <code>true</code> if <code>entryPath</code> stays within the destination folder
	 * @throws IOException if a canonical path cannot be computed
	 */
	private static boolean isInsideDestination(final String destination, final String entryPath) throws IOException {
		// Entry paths are built by plain concatenation, so a destination without a trailing
		// separator acts as a name prefix. For example, "/out/pre" with entry "a.txt" gives
		// "/out/prea.txt", and its enclosing folder "/out" is taken as the base. An empty
		// destination means the current directory.
		File base = new File(destination.length() == 0 ? "." : destination).getCanonicalFile();
		if (destination.length() > 0 && !destination.endsWith("/") && !destination.endsWith("\\") && base.getParentFile() != null) {
			base = base.getParentFile();
		}
		String basePath = base.getPath();
		// Canonical paths resolve ".." and links, so an entry named "../x" resolves outside the
		// base and is refused.
		String targetPath = new File(entryPath.length() == 0 ? "." : entryPath).getCanonicalPath();
		// An entry that resolves to the base folder itself is accepted.
		if (targetPath.equals(basePath)) { return true; }
		// The separator is appended before the prefix test so that a base "/out" does not accept
		// "/output/x".
		if (!basePath.endsWith(File.separator)) { basePath += File.separator; }
		return targetPath.startsWith(basePath);
	}

	/**
	 * This method removes the part of a String starting at the last occurrence of "untilThisString".
	 * @param originalString the string to cut
	 * @param untilThisString a one-character separator
	 * @return the string before the last separator, or the original string if it can't be cut
	 */
	public static String removeAfterLast(final String originalString, final String untilThisString) {
		// Only single-character separators are accepted, and any other length returns the input
		// unchanged.
		if (originalString == null || originalString.length() <= 0 || untilThisString == null || untilThisString.length() != 1) { return originalString; }
		// Searching from the last index covers the whole string, so ("a/b/c", "/") gives "a/b".
		int lastIndex = originalString.lastIndexOf(untilThisString, originalString.length() - 1);
		if (lastIndex > -1) {
			return originalString.substring(0, lastIndex);
		} else {
			return originalString;
		}
	}

	/**
	 * Check that a character is not one of the forbidden file name characters.
	 * @param c the character to check
	 * @return <code>true</code> if the character is allowed in a file name
	 */
	public static boolean isCharAllowedInFilename(char c) {
		for (int i = 0; i < FORBIDDENCHARS.length; i++) {
			if (FORBIDDENCHARS[i] == c) { return false; }
		}
		return true;
	}

	/**
	 * Check if a folder is the direct parent of a file.
	 * @param parent the supposed parent folder
	 * @param child the file to check
	 * @return <code>true</code> if the parent of <code>child</code> is <code>parent</code>
	 */
	public static boolean isDirectParentFolder(File parent, File child) {
		// Absolute paths are compared as strings. child must have a parent in its path, since
		// getParentFile is used directly.
		return (child.getParentFile().getAbsolutePath().equals(parent.getAbsolutePath()));
	}

	/**
	 * Read and return a file content in a byte[].
	 * @param path the path of the file
	 * @return the byte[] with all eligible data
	 * @throws IOException the file does not exist or can't be read
	 *
	 */
	public static byte[] readFile(final String path) throws IOException {
		File file = new File(path);
		FileInputStream inputStream = null;
		int length = 0;
		int totalRead = 0;

		// The buffer is sized once from the length at this moment. A missing file gives length 0,
		// and the FileInputStream below then throws FileNotFoundException.
		byte[] res = new byte[(int) file.length()];
		try {
			inputStream = new FileInputStream(file);
			do {
				// read may return fewer bytes than asked, so reading resumes at totalRead. When
				// the buffer is full the requested length is 0 and read returns 0, which ends the
				// loop. At end of file read returns -1, which also ends it. If the file shrank,
				// the result keeps trailing zero bytes.
				length = inputStream.read(res, totalRead, res.length - totalRead);
				totalRead += length;
			} while (length > 0);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (inputStream != null) { inputStream.close(); }
			} catch (IOException e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return res;
	}

	/**
	 * Write a byte[] to a file.
	 * @param path the file path
	 * @param data the byte[] to write into the file
	 * @throws IOException
	 */
    public static void writeFile(final String path, final byte[] data) throws IOException {
    	File file = new File(path);
    	FileOutputStream fos = null;

        //Writing
        try {
			// An existing file is overwritten from the start.
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (FileNotFoundException e1) {
			throw e1;
		} catch (IOException e2) {
			throw e2;
		} finally {
			try {
				// Flush and close failures are logged, not thrown to the caller.
				if (fos != null) { fos.flush(); fos.close(); }
			} catch (IOException e) {
				MessageStack.getInstance().addException(e);
			}
		}
    }

    /**
     * Read a crypted file and decrypt it using a {@link Crypter}.
     *
     * @param path to crypted file
     * @param crypter object used to decrypt the file
     * @return clear data
     * @throws IOException IO issue occured on crypted file
     */
    public static byte[] readCryptedFile(final String path, final Crypter crypter) throws IOException {
    	byte[] cryptedData = null;
    	byte[] clearData = null;

		try {
			cryptedData = readFile(path);
		} catch (IOException e) {
			throw e;
		}
		// Decryption runs only once the whole file is in memory, and read errors reach the caller
		// before the crypter is used.
		clearData = crypter.decryptageInByte(cryptedData);
        return clearData;
    }

    /**
     * Write a clear byte[] to a crypted file.
     *
     * @param path file destination
     * @param data clear data to crypt and write
     * @param crypter to use
     * @throws IOException
     */
    public static void writeCryptedFile(final String path, final byte[] data, final Crypter crypter) throws IOException {
    	// Encryption happens before the file is opened, so a crypter failure leaves an existing
    	// file untouched.
    	byte[] cryptedData = crypter.cryptageByte(data);
    	try {
			writeFile(path, cryptedData);
		} catch (IOException e) {
			throw e;
		}
    }

    /**
     * Return the file URI with scheme depending of the os
     * @param path the file path
     * @return the file URI
     */
    public static String getFileURI(String path) {
		String temp = path;

		if (SystemProperties.isWindows()) {
			String filenameBuff = temp.replace('\\', '/');
			temp = "/" + filenameBuff;
		}

		return "file://" + temp;    	
    }

    /**
     * Return the name of the parent folder
     * @param path the file path
     * @return the parent folder name
     */
    public static String getParentFolderName(final String path) {
    	File currentFile = new File(path);
		if (currentFile != null) {
            return currentFile.getParentFile().getName();
		}
    	return null;
    }

    /**
     * Return the complete path of the parent folder
     * @param path the file path
     * @return the parent folder path, or <code>null</code> if there is no parent
     */
    public static String getParentFolderPath(final String path) {
    	File currentFile = new File(path);
		if (currentFile != null) {
			File currentParentFile = currentFile.getParentFile();
	        if (currentParentFile != null) {
	        	return currentParentFile.getAbsolutePath();
	        }
		}
    	return null;
    }

	/**
	 * Base method allowing to move a file to another place.
	 * @param from source file
	 * @param to target file
	 * @throws IOException issue occurs during copy/move operation
	 */
	public static void move(File from, File to) throws IOException {
		// The source is deleted only if the copy returned without error, the target exists with
		// the same length and the two are different paths. Otherwise both files are kept. A failed
		// delete is only logged.
		FileHelper.copy(from, to);
		if (!disableDeleteDebug && to.exists() && to.length() == from.length() && !to.equals(from)) {
			if (!from.delete()) {
				MessageStack.getInstance().addText("FileHelper.move: Impossible to remove source file " + from.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Returns the extension of a filename.
	 *
	 * @param path the path
	 * @return the extension of the filename
	 */
	public static String getFileExtension(final String path) {
		int lastIndex = path.lastIndexOf('.');
		if (lastIndex == -1) {
			return "";
		} else {
			return (path.substring(lastIndex + 1));
		}
	}	

	/**
	 * Compress a folder to a zip file.
	 *
	 * @param zipFile the zip file to create
	 * @param source the folder to compress
	 * @param level compression level (0-9)
	 * @param totalSize total size of the content, for the progress
	 * @param progressIndicator progress of the compression, may be null
	 * @param contentOnly <code>true</code> to store the content of the folder without the folder itself
	 * @throws ExceptionCantCreateZipFile the zip file cannot be created
	 * @throws ExceptionInterrupt the compression was interrupted
	 */
	public static void createZip(String zipFile, String source, int level, long totalSize, ProgressIndicator progressIndicator, boolean contentOnly) throws ExceptionCantCreateZipFile, ExceptionInterrupt {
		try {
			ZipUtils.compress(new File(source), new File(zipFile), level, totalSize, progressIndicator, contentOnly);
		} catch (IOException e) {
			// The IOException message is added as detail and kept as cause, so both the user
			// message and the stack trace show the reason.
			ExceptionCantCreateZipFile exp = new ExceptionCantCreateZipFile();
			exp.setMessageInfo(new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", zipFile));
			exp.getMessageInfo().addDetail(e.getMessage());
			exp.initCause(e).fillInStackTrace();
			throw exp;
		}
	}
}
