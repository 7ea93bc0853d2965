/*
 * Static helpers that fetch firmware archives and keep a small version file on the device.
 * downloadFirmware goes through every version the upgrader knows. For each one it downloads the
 * zip through CacheManager, checks the MD5 the upgrader recorded, and extracts it into the
 * upgrader's local folder, reporting the three stages as progress steps 0, 1 and 2. The first
 * version that fails ends the loop with a wrapped exception. The read and write helpers build
 * paths by plain concatenation, so directory arguments must end with a separator.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantDownloadFirmware;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.ExceptionMD5CheckFailed;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public final class FirmwareUpgraderTools {
  private static final String ZIPEXTENSION = ".zip";
  private static final String FIRMWAREVERSIONFILE = "version.fw";
  private static final int BUFFER = 1024;

  private FirmwareUpgraderTools() {
    super();
  }
  
  public static void downloadFirmware(IFirmwareUpgrader upgrader, ProgressIndicator exCtxt, String[] urlPath)
    throws ExceptionCantDownloadFirmware, ExceptionInterrupt {
    
    GalreTiaException ex = null;
    String firmwareFile, md5;
    
    // Versions are copied into an array once, and their order follows the upgrader's collection.
    String[] firmwareVersions = upgrader.getFirmwareVersions().toArray(new String[0]);
    
    for (int index = 0; index < firmwareVersions.length; index++) {
      String version = firmwareVersions[index];
      firmwareFile = upgrader.getFirmwareFileName(version) + ZIPEXTENSION;
      md5 = upgrader.getFirmwareFileMd5(version);
      
      try {
        downloadAndExtractZipFile(upgrader.getRemoteFolder(), upgrader.getLocalFolder(), 
          firmwareFile, md5, exCtxt, urlPath);
      } catch (ExceptionCantDownloadFile e) {
        ex = e;
      } catch (ExceptionMD5CheckFailed ex2) {
        ex = ex2;
      } catch (ExceptionCantDecompressZipFile ex3) {
        ex = ex3;
      }
  
      // The first failing version stops the whole run. Its cause is attached, handed to exCtxt,
      // then thrown. ExceptionInterrupt is not wrapped and escapes as it is.
      if (ex != null) {
        ExceptionCantDownloadFirmware e = new ExceptionCantDownloadFirmware();
        e.initCause(ex);
        exCtxt.addException(e);
        throw e;
      }
    }
  }

  private static void downloadAndExtractZipFile(String url, String destinationPath,
      String filename, String fileMD5, ProgressIndicator exCtxt, String[] urlPath)
    throws ExceptionCantDownloadFile, ExceptionInterrupt,
           ExceptionMD5CheckFailed, ExceptionCantDecompressZipFile {
    
    // Returns without error if any argument is empty, so the caller sees success with nothing
    // downloaded.
    if ( (url == null) || (url.length() == 0) ||
         (destinationPath == null) || (destinationPath.length() == 0) ||
         (filename == null) || (filename.length() == 0) ) {return;}
  
    String fwUrl = url + filename;
    // Records the URL being attempted so the caller can report it; the caller's array needs at
    // least one slot.
    urlPath[0] = fwUrl;
        
    String localFileName = destinationPath + filename;
  
    if (exCtxt != null) {
      exCtxt.progress(0, 0L, 1);
    }
    
    // STEP 1 - Firmware file download
    try {
      // A failed download deletes the partial file, while an interrupt leaves it in place.
      CacheManager.getInstance().download(fwUrl, localFileName, exCtxt, true, true);
      if (exCtxt != null) {
        exCtxt.progress(0, 100L, 5);
      }
    } catch (ExceptionCantDownloadFile e) {
      FileHelper.fileDelete(localFileName);
      e.printStackTrace();
      throw e;
    } catch (ExceptionInterrupt e1) {
      e1.printStackTrace();
      throw e1;
    }
  
    if (exCtxt != null) {
      exCtxt.progress(1, 0L, 1);
    }
  
    // STEP 2 - Firmware file md5 check
    try {
      String localMD5 = FileHelper.md5FromFile(localFileName, exCtxt);
  
      // The comparison ignores case, so hex digests in either case match; on a mismatch the file
      // is deleted so a bad archive is not left in the destination folder.
      if (!localMD5.equalsIgnoreCase(fileMD5)) {
        FileHelper.fileDelete(localFileName);
        ExceptionMD5CheckFailed e2 = new ExceptionMD5CheckFailed();
        e2.printStackTrace();
        throw e2;
      } else {
        if (exCtxt != null) {
          exCtxt.progress(1, 100L, 5);
        }
      }
    } catch (NoSuchAlgorithmException e) {
      // MD5 exception (shouldn't occur)
      e.printStackTrace();
      throw new ExceptionMD5CheckFailed();
    } catch (FileNotFoundException e1) {
      // fichier qui manque (shouldn't occur)
      e1.printStackTrace();
      // A file missing after download is reported as a download failure, not as a checksum
      // failure.
      throw new ExceptionCantDownloadFile();
    }
  
    // STEP 3 - Firmware file unzip
    if (exCtxt != null) {
      exCtxt.progress(2, 0L, 1);
    }
    try {
      // The archive is extracted into the same folder that holds the downloaded zip.
      FileHelper.extractZip(localFileName, destinationPath, exCtxt);
      if (exCtxt != null) {
        exCtxt.progress(2, 100L, 5);
      }
    } catch (ExceptionCantDecompressZipFile e) {
      // zipfile exception (shouldn't occur)
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Read the firmware version of the disk
   * 
   * @throws IOException
   *           In case of dysfonction.
   * @return
   *         The firmware version of the disk
   *         or null if not found
   */
  public static String readFirmwareVersionOnDisk(String diskDir) throws IOException {
    
    if ((diskDir != null)
        && (diskDir.length() > 0)
        && (FileHelper.fileExist(diskDir + FIRMWAREVERSIONFILE))) {
      
      FileInputStream in = null;
      try {
        in = new FileInputStream(diskDir + FIRMWAREVERSIONFILE);
  
        // A single read of at most 1024 bytes: a longer file is cut short, and the text is
        // returned as it is in the platform default charset, including any trailing newline.
        byte[] content = new byte[BUFFER];
        int read = in.read(content);
        if (read <= 0) {
          return null;
        }
        
        String result = new String(content, 0, read);
        if ((result == null) || (result.length() <= 0)) {
          return null;
        }
        
        return result;
      }
      catch (FileNotFoundException ex1) {
        ex1.printStackTrace();
        return null;
      }   
      finally {
        if (in != null) {
          in.close();
        }
      }
    }
    return null;
  }
  
  /**
   * Read the firmware version of the disk
   * 
   * @throws IOException
   *           In case of dysfonction.
   * @return
   *         The firmware version of the disk
   *         or null if not found
   */
  public static String readFirmwareVersionOnDisk(String diskDir, String versionFileName) throws IOException {
    
    if ((diskDir != null)
        && (diskDir.length() > 0)
        && (FileHelper.fileExist(diskDir + versionFileName))) {
      
      FileInputStream in = null;
      try {
        in = new FileInputStream(diskDir + versionFileName);
  
        byte[] content = new byte[BUFFER];
        // Same single-read rule as the other overload, so only the first 1024 bytes of
        // versionFileName are returned, untrimmed.
        int read = in.read(content);
        if (read <= 0) {
          return null;
        }
        
        String result = new String(content, 0, read);
        if ((result == null) || (result.length() <= 0)) {
          return null;
        }
        
        return result;
      }
      catch (FileNotFoundException ex1) {
        ex1.printStackTrace();
        return null;
      }   
      finally {
        if (in != null) {
          in.close();
        }
      }
    }
    return null;
  }

  /**
   * Write the firmware version in a file on the disk
   * 
   * @param path
   *        Device path to write data
   * @param  version
   *        The value to write
   * @throws ExceptionCantUpgradeFirmware 
   *        A firmware upgrade exception
   * @throws IOException 
   */
  public static void writeFirmwareVersion(String path, String version) throws ExceptionCantUpgradeFirmware, IOException {
    // Overwrites any existing version file, encoding the version with the platform default
    // charset. Open or write failures become ExceptionCantUpgradeFirmware, while an IOException
    // from close still escapes.
    File rc = new File(path + FIRMWAREVERSIONFILE);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(rc);
      if (fos != null) {
        fos.write(version.getBytes());
      }
    } catch (FileNotFoundException ex1) {
      ex1.printStackTrace();
      throw new ExceptionCantUpgradeFirmware();
    } catch (NumberFormatException ex2) {
      ex2.printStackTrace();
      throw new ExceptionCantUpgradeFirmware();
    } catch (IOException ex2) {
      ex2.printStackTrace();
      throw new ExceptionCantUpgradeFirmware();
    }
    finally {
      if (fos != null) {
        fos.close();
      }
    }
  }
}
