/*
 * Builds and extracts zip archives on disk, reporting to an optional ProgressIndicator and
 * stopping when it reports an interrupt. compress opens the output stream and passes either the
 * root itself or each of its direct children to compressFile. compressFile recurses through
 * directories, writing one entry per file or folder, and adds the bytes it reads to a shared
 * one-element counter that gives a percentage of the caller's total. decompress reads entries in
 * order from a ZipInputStream, while a separate ZipFile on the same archive supplies the entry
 * count. It rejects entries whose canonical path leaves the target directory, and it reports
 * progress either by entry index or by approximate compressed bytes.
 */
package com.galretia.utils;

import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

	private static final int BUFFER_SIZE = 8192;

	private ZipUtils() {}
	
	public static void compressFile(ZipOutputStream zip, String parentRN, File content, long totalSize, long[] count, ProgressIndicator progress) throws IOException, ExceptionInterrupt {
		
		String relativeName = parentRN;
		relativeName += content.getName();
		if(content.isDirectory() && relativeName.length() > 0) relativeName += '/';
		InputStream in = null;
		
		CRC32 crc = new CRC32();
		crc.reset();
	    
	    ZipEntry zipEntry = new ZipEntry(relativeName);
	    zipEntry.setSize(content.length());
	    zipEntry.setTime(content.lastModified());
	    if(relativeName != null && relativeName.length() > 0) zip.putNextEntry(zipEntry);
	    
	    if(content.isDirectory()) {
	    	File[] children = content.listFiles();
	    	if(children != null) for(File child : children) {
	    		compressFile(zip, relativeName.toString(), child, totalSize, count, progress);
	    		if(progress != null && progress.isInterrupted()) throw new ExceptionInterrupt();		
	    	}
	    } else {
	    	in = new BufferedInputStream(new FileInputStream(content));
	  	    try {
		    	byte[] data = new byte[BUFFER_SIZE];
			    int readed = 0;
			    // An interrupt seen here ends the loop early, and the check after the loop then
			    // throws.
			    while(-1 != (readed = in.read(data)) && (progress == null || !progress.isInterrupted())) {
					crc.update(data, 0, readed);
					zip.write(data, 0, readed);
					count[0] += readed;
					if(progress != null) {		
						if(progress.isInterrupted()) throw new ExceptionInterrupt();
						// The percentage is bytes so far over the caller's total, so 4096 of 16384
						// bytes gives 25.
						progress.progress(zipEntry.getName(), (long) ((double) count[0]/(double) totalSize * 100), 1);
					}
				}
				if(progress != null && progress.isInterrupted()) throw new ExceptionInterrupt();
				zipEntry.setCrc(crc.getValue());
	  	    } finally {
	  	    	in.close();
	  	    }
	    }
	}
	
	public static void compress(File path, File zipFile, int level, long totalSize, ProgressIndicator progress, boolean contentOnly) throws IOException, ExceptionInterrupt {
		File root = path.getCanonicalFile();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		zip.setMethod(ZipOutputStream.DEFLATED);
		zip.setLevel(level);
		// A one-element array lets every recursive call update the same running byte count.
		long[] count = {0};
		try {
			if(!contentOnly)
				compressFile(zip, "", root, totalSize, count, progress);
			else {
				// With contentOnly, the root folder gets no entry, and each child is named
				// relative to it.
				File[] list = root.listFiles();
				if(list != null && list.length > 0)
					for(int i = 0; i < list.length; i++) compressFile(zip, "", list[i], totalSize, count, progress);
			}
		} catch (IOException e) {
			throw e;
		} catch (ExceptionInterrupt e) {
			throw e;
		} finally {
			zip.close();
		}
	}
	
	public static void decompress(File zipFile, File path, boolean deleteFile, ProgressIndicator progress, String downloadEntry) throws IOException {
		
		ZipFile zipRef = new ZipFile(zipFile);
		ZipInputStream zipFileStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile.getCanonicalFile())));
		OutputStream content = null;
		double totalSize = zipFile.length();
		double readed = 0;
		double ratio;
		// progress is reported by entry count until an entry with usable sizes is found
		boolean bySize = true;
		
		try {		
			// i counts directory and file entries. Entries with an empty name are skipped without
			// counting.
			for(int i = 0; ; ) {
				
				ZipEntry entry = zipFileStream.getNextEntry();
				if(entry == null || (progress != null && progress.isInterrupted())) break;
				if(entry.getName() == null || entry.getName().length() == 0) continue;
				
				ratio = 1;
				// Because && binds tighter than ||, mode switches once an entry has different
				// positive compressed and uncompressed sizes, and it never switches back. The
				// ratio converts uncompressed bytes into compressed bytes. For example, 500
				// compressed bytes over 2000 gives 0.25, so 8192 bytes read add 2048 toward the
				// archive length.
				if(!bySize || entry.getCompressedSize() != entry.getSize() && entry.getCompressedSize() > 0 && entry.getSize() > 0) {
					bySize = false;
					ratio = (double) entry.getCompressedSize() / (double) entry.getSize();
				}
				
				String targetPath = path.getCanonicalPath();
				File out = new File(targetPath, entry.getName());
				// Adding the separator stops a sibling such as "out2" from passing the prefix test
				// for "out".
				if(!out.getCanonicalPath().startsWith(targetPath + File.separator)) throw new IOException("Entry outside target directory: " + entry.getName());
				if(out.exists()) out.delete();
				
				if(entry.isDirectory()) {
					out.mkdirs();
					i++;
					continue;
				} else
					if(out.getParentFile() != null) FileHelper.checkAndCreate(out.getParent());			
				content = new BufferedOutputStream(new FileOutputStream(out));
				int mBufferSize = BUFFER_SIZE;
				byte buffer[] = new byte[mBufferSize];
				int count;
				
				if(progress != null) {
					String shortName = entry.getName();
					if(downloadEntry != null && downloadEntry.length() > 0) shortName = downloadEntry;
					
					if(bySize) {
						// In count mode the maximum is the number of entries, and the value
						// reported is the current index.
						progress.setProgressMax(zipRef.size());
						progress.progress(shortName, i, 2);
					} else
						progress.progress(shortName, (long) (readed/totalSize * 100), 1);
				}
				
				try {
					while(-1 != (count = zipFileStream.read(buffer))) {
						content.write(buffer, 0, count);
						readed += count * ratio;
						if(!bySize && progress != null) {
							String shortName = entry.getName();
							if(downloadEntry != null && downloadEntry.length() > 0) shortName = downloadEntry;
							progress.progress(shortName, (long) (readed/totalSize * 100), 1);
						}
					}
				} catch (IOException e) {
					// A partly written file is removed before the error is passed on.
					out.delete();
					throw e;
				} finally {
					content.close();
				}
				
				if(bySize && progress != null) {
					String shortName = entry.getName();
					if(downloadEntry != null && downloadEntry.length() > 0) shortName = downloadEntry;
					// Index 3 of 5 entries gives 3/4*100 = 75, so the last entry reaches 100.
					progress.progress(shortName, (long) ((double) i/(double) (zipRef.size() - 1) * 100), 1);
				}
				i++;
			}
		} finally {
			zipFileStream.close();
			zipRef.close();
		}	
		// The archive is deleted only when extraction was not interrupted.
		if(deleteFile && (progress == null || !progress.isInterrupted())) zipFile.delete();
	}
}
