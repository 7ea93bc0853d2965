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

/**
 * Helper class to compress and decompress data.
 */
public final class ZipUtils {
  
  private static final int BUFFER_SIZE = 8192;
  
  private ZipUtils() {
  }
  
  /**
   * Adds the file, or the whole directory tree, to the archive.
   * 
   * @param zipOut the output stream
   * @param parentName the parent "folder" name
   * @param file the file to add into the archive.
   * @param length the total number of bytes to be put into the archive (to track progress).
   * @param accumulated the accumulated bytes thus far.  This is output so the caller may
   *    advance their count after finishing.
   * @param progress the progress indicator to update.
   * @throws IOException
   * @throws ExceptionInterrupt
   */
  private static void compressFile(ZipOutputStream zipOut, String parentName, File file, 
                                   long length, long accumulated[], ProgressIndicator progress) 
    throws IOException, ExceptionInterrupt {
    // Entry names are paths built from parent names. The top call passes "", so the source's own
    // name becomes the first segment, e.g. "docs/readme.txt".
    String fileKey = parentName + file.getName();

    // Make sure we can identify folders.
    if (file.isDirectory() && fileKey.length() > 0) {
      fileKey = fileKey + '/';
    }
    
    // Setup the CRC info.
    CRC32 crc = new CRC32();
    crc.reset();
    
    // Make sure we update the entry name to include the parents name.
    ZipEntry entry = new ZipEntry(fileKey);
    entry.setSize(file.length());
    entry.setTime(file.lastModified());

    // Start the entry in the archive.
    if (fileKey != null && fileKey.length() > 0) {
      // An empty key, such as a filesystem root's name, gets no entry of its own, and its children
      // are named without a prefix.
      zipOut.putNextEntry(entry);
    }
    
    if (file.isDirectory()) {
      // We have a directory so walk it for files.
      for (File check : file.listFiles()) {
        // Children are added in listFiles order. The interrupt check after each child stops a
        // large tree between entries as well.
        ZipUtils.compressFile(zipOut, fileKey.toString(), check, length, accumulated, progress);
        if (progress != null && progress.isInterrupted()) {
          throw new ExceptionInterrupt();
        }
      }    
    } else {
      // Cool it is just a file so write it out.
      InputStream readContent = new BufferedInputStream(new FileInputStream(file));
      try {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead = 0;
        // The loop also stops on interruption, and the check after it turns that into
        // ExceptionInterrupt. The entry's checksum is then never set.
        while (-1 != (bytesRead = readContent.read(buffer)) &&
               (progress == null || progress.isInterrupted() == false)) {
          // write out the bytes from the read buffer.
          crc.update(buffer, 0, bytesRead);
          zipOut.write(buffer, 0, bytesRead);
          // accumulated is a one-element array shared across the whole recursion, so the running
          // byte count survives between calls.
          accumulated[0] += bytesRead;
          
          // Update the progress indicator.
          if (progress != null) { 
            if (progress.isInterrupted()) {
              throw new ExceptionInterrupt();
            } else {
              // Percent of the total length, e.g. 4096 of 16384 bytes reports 25.
              progress.progress(entry.getName(), (long)(((double)accumulated[0] / (double)length) * 
                  100), 1);
            }
          }
        }
        
        if (progress != null && progress.isInterrupted()) {
          throw new ExceptionInterrupt();
        }
        
        entry.setCrc(crc.getValue());
      } finally {
        readContent.close();
      }
    }
  }

  /**
   * Compresses the source file into the destination zip archive.
   * 
   * @param source Source file.
   * @param archive The Destination Zip archive.
   * @param level The compression level from 0-9.
   * @param length The size of the source file in bytes (for progress tracking).
   * @param progress The progress indicator to inform of our progress tracking updates.
   * @throws IOException
   * @throws ExceptionInterrupt
   */
  public static void compress(File source, File archive, int level, long length, 
                              ProgressIndicator progress) 
    throws IOException, ExceptionInterrupt {
    // Setup the cannonical and output destinations.
    File canonicalSource = source.getCanonicalFile();
    ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(archive));
    
    zipOut.setMethod(ZipOutputStream.DEFLATED);
    zipOut.setLevel(level);
    
    long accumulated[] = new long[] { 0 };
    
    try {
      // The canonical source gives "." or ".." a real name for the top entry.
      ZipUtils.compressFile(zipOut, "", canonicalSource, length, accumulated, progress);
    } catch (IOException ioexception) {
      throw ioexception;
    } catch (ExceptionInterrupt interrupt) {
      throw interrupt;
    } finally {
      // Closing runs on every exit, so an interrupt or I/O error leaves a truncated archive file
      // behind.
      zipOut.close();
    }
  }
  
  /**
   * Decompress the source archive into the supplied destination.
   * 
   * @param source Archive to decompress.
   * @param destination Destination for all items from the archive.
   * @param deleteSource delete the source zip archive after we extract it?
   * @param progress An optional progress parameter.
   * @param resourcePath An optional name to report progress with instead of the entry names.
   * @throws IOException
   */
  public static void decompress(File source, File destination, boolean deleteSource, 
                                ProgressIndicator progress, String resourcePath) throws IOException {
    // ZipFile is used only to count entries for per-file progress. Entry data is read through
    // zipInput.
    ZipFile zipFile = new ZipFile(source);
    ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(
        new FileInputStream(source.getCanonicalFile())));
    
    double bytesRead = 0;
    double totalBytes = source.length();
    int filesRead = 0;
    boolean decompressPerFile = true;
    
    try {
      // Process each entry from the archive.
      ZipEntry entry = null;
      while (null != (entry = zipInput.getNextEntry())) {
        if (entry.getName() == null || entry.getName().length() == 0) {
          // Entries with an empty name are skipped and not counted in filesRead.
          continue;
        }
        
        // Switch to byte based progress once an entry has known compressed and uncompressed
        // sizes that differ.
        double perCentMultiplier = 1.0;
        // Once byte mode is chosen it stays for all later entries. ZipInputStream reports -1 for
        // sizes stored after the entry data, which keeps per-file mode. The multiplier scales
        // uncompressed bytes back to archive bytes, e.g. 300 compressed of 1000 gives 0.3.
        if (decompressPerFile != true ||
            (entry.getCompressedSize() != entry.getSize() &&
             entry.getCompressedSize() > 0 &&
             entry.getSize() > 0)) {
          decompressPerFile = false;
          perCentMultiplier = (double)entry.getCompressedSize() / (double)entry.getSize();
        }
          
        // Save off the entries contents to the output file.
        String destinationPath = destination.getCanonicalPath();
        File fileEntry = new File(destinationPath, entry.getName());
        
        // Refuse entries that would end up outside of the destination.
        if (!fileEntry.getCanonicalPath().startsWith(destinationPath + File.separator)) {
          // Canonical paths resolve ".." and links. So "../x" under /out becomes /x and fails the
          // prefix test. The appended separator also rejects a sibling such as /output and the
          // destination itself.
          throw new IOException("Entry is outside of the target directory: " + entry.getName());
        }
        
        // remove the file if we need to replace it.
        if (fileEntry.exists() == true) {
          // delete fails without error on a non-empty directory, which is then reused.
          fileEntry.delete();
        }
      
        // If the entry is actually a directory then we need to create it.
        if (entry.isDirectory()) {
          fileEntry.mkdirs();
          // Directory entries count toward filesRead but produce no progress report.
          ++filesRead;
          continue;
        }
        
        // Check to ensure that the parent folder for the file has been created.
        if (fileEntry.getParentFile() != null) {
          FileHelper.checkAndCreate(fileEntry.getParent());
        }

        // Open the output file.
        OutputStream output = new BufferedOutputStream(new FileOutputStream(fileEntry));
        
        // If we are doing file based progress do the update now.
        if (progress != null) {
          String filepath = entry.getName();
          // If we didn't get a filepath but instead got a resourcePath then display this instead.
          if (resourcePath != null && resourcePath.length() > 0) {
            filepath = resourcePath;
          }
          
          if (decompressPerFile) {
            // Set the max to zipfile.size() because that is the number of entries in the file so
            // the total number of entries.
            progress.setProgressMax(zipFile.size());
            progress.progress(filepath, filesRead, 2);
          }
          else {
            // Percent of the archive size consumed, e.g. 2048 scaled bytes of an 8192-byte archive
            // reports 25.
            progress.progress(filepath, (long)(((double)bytesRead / (double)totalBytes) * 100), 1);
          }
        }
        
        // Write the contents of the file.
        try {
          byte[] buffer = new byte[BUFFER_SIZE];
          int bytesReadNew = 0;
          while (-1 != (bytesReadNew = zipInput.read(buffer))) {
            output.write(buffer, 0, bytesReadNew);
            bytesRead += (perCentMultiplier * (double)bytesReadNew);
            
            // If we are not doing file by file progress then indicate the bytes read as a
            // per cent total.
            if (decompressPerFile != true && progress != null) {
              String filepath = entry.getName();
              // If we didn't get a filepath but instead got a resourcePath then display this instead.
              if (resourcePath != null && resourcePath.length() > 0) {
                filepath = resourcePath;
              }
              // The % of completion is the total bytes read out of the amount in the 
              // zip archive that need to be read.
              progress.progress(filepath, (long)(((double)bytesRead / (double)totalBytes) * 100), 
                                1);
            }
          }
        } catch (IOException ioexception) {
          // A failed write removes the partial output file before the error propagates.
          fileEntry.delete();
          throw ioexception;
        } finally {
          output.close();
        }
        
        // Divides by the entry count minus one, so with 5 entries the fifth (filesRead 4) reports
        // 100.
        if (decompressPerFile == true && progress != null) {
          String filepath = entry.getName();
          // If we didn't get a filepath but instead got a resourcePath then display this instead.
          if (resourcePath != null && resourcePath.length() > 0) {
            filepath = resourcePath;
          }

          // Report the per cent of entries processed so far.
          progress.progress(filepath, (long)(((double)filesRead / (double)(zipFile.size() - 1)) * 100),
                            1);
        }
        ++filesRead;
      }
    } finally {
      zipInput.close();
      zipFile.close();
    }
    
    // The source is removed only after a full extraction with both streams closed. Any exception
    // skips this.
    if (deleteSource) {
      source.delete();
    }
  }  
}
