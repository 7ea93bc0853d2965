package com.galretia.datadispatcher;

import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;


/**
 * JavaFile wraps the java.io.File object, implementing the IFile interface
 */
public  final class JavaFile    implements  IFile
{
  private File   pFile;                                                                                 // used to delegate calls to the java file object.
  private static char   separatorChar = File.separatorChar;                                             // the separator char of the current platform
  private String name = null;                                                                           // optional name returned instead of the file name
  private String[] hiddenPaths;
  
  private FileFilter filesAndFoldersFilter  = new FileFilter()  { public boolean accept(final File pathname) { return filesAndFoldersFilterAccept(pathname); } };
  private FileFilter filesOnlyFilter        = new FileFilter()  { public boolean accept(final File pathname) { return filesOnlyFilterAccept(pathname); } };
  private FileFilter foldersFilter          = new FileFilter()  { public boolean accept(final File pathname) { return foldersFilterAccept(pathname); } };

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * empty constructor.
   */
  public JavaFile()
  {
  }

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * @param path 
   */
  public  JavaFile(String path)
  {
    pFile =  new File(path);
  }

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * @param data
   */
  private JavaFile(final File data)
  {
    pFile = data;
  }

  //-----------------------------------------------------------------------------------------------------------------

  public JavaFile[] listFiles()
  {
      return list(filesAndFoldersFilter);
  }

  //-----------------------------------------------------------------------------------------------------------------

  public JavaFile[] listOnlyFiles()
  {
      return list(filesOnlyFilter);
  }
  //-----------------------------------------------------------------------------------------------------------------

  public JavaFile[] listFolders()
  {
      return list(foldersFilter);
  }

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * Lists the content of this folder, the children inheriting the hidden paths.
   * @param filter : the filter that will be applied to the list of files, or null for all of them
   * @return a JavaFile array or NULL if there are no resources.
   */
  private JavaFile[] list(final FileFilter filter)
  {
    File lst[] = null;

    if(filter == null)
      lst = pFile.listFiles();
    else
      lst = pFile.listFiles(filter);


    if ((lst != null) && (lst.length > 0))
    {
      final JavaFile res[] = new JavaFile[lst.length];

      for(int i = 0 ; i < lst.length ; i++)
      {
        res[i] = new JavaFile(lst[i]);
        res[i].setHiddenPaths(hiddenPaths);
      }

      return res;
    }

    return null;
  }

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * @return this object as a java.io.File
   */
  public File   getData()
  {
    return pFile;
  }

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * @return the char used to separate both folder and file names on the current plateform
   */
  public static char getSeparatorChar()
  {
    return separatorChar;
  }
  //-----------------------------------------------------------------------------------------------------------------

  public boolean isDirectory()
  {
    return pFile.isDirectory();
  }

  //-----------------------------------------------------------------------------------------------------------------

  public boolean isHidden()
  {
    return pFile.isHidden();
  }

  //-----------------------------------------------------------------------------------------------------------------

  public String getAbsolutePath()
  {
    return pFile.getAbsolutePath();
  }

  //-----------------------------------------------------------------------------------------------------------------

  public String getName()
  {
		if (name == null)
      return pFile.getName();    // if we haven't been told otherwise.
    else
      return name;
  }

  //-----------------------------------------------------------------------------------------------------------------

  public long length()
  {
    return pFile.length();
  }

  //-----------------------------------------------------------------------------------------------------------------

  public Date lastModified()
  {
    return new Date(pFile.lastModified());
  }

  //-----------------------------------------------------------------------------------------------------------------

  public boolean rename(String name)
  {
    boolean   ok = false;
    String    s  = pFile.getAbsolutePath();
    s            = s.substring(0, s.lastIndexOf(separatorChar) + 1);
    File f       = new File(s + name);

    if ((f != null) && pFile.renameTo(f))
    {
      pFile = f;
      ok    = true;
    }

    return ok;
  }

  //-----------------------------------------------------------------------------------------------------------------

  public boolean delete(final AbstractFilesTask filesTask)
  {
    boolean   ok = false;

    // the content of a folder is deleted recursively first.
    if (pFile.isDirectory())
    {
      delete(pFile.listFiles(),filesTask);
    }

    // progression is notified for the root element too.
    if (filesTask != null)
    {
      filesTask.progress(pFile.getName(),filesTask.getIndexCurrentFile(),2);
      filesTask.incIndexCurrentFile();
    }

    ok = pFile.delete();

    return ok;
  }

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * this is called recursively.
   * @param fileArray : array of files that will be deleted.
   */
  private void  delete(final File[] fileArray,AbstractFilesTask filesTask)
  {
    if (fileArray != null)
    {
      for(int i = 0; i < fileArray.length ; i++)
      {
        if (fileArray[i].isDirectory())
        {
          delete(fileArray[i].listFiles(),filesTask);
        }
        
        // in any case we push the notification/
        if (filesTask != null)
        {
          filesTask.progress(fileArray[i].getName(),filesTask.getIndexCurrentFile(),2);
          filesTask.incIndexCurrentFile();
        }

        // then delete can proceed further.
        fileArray[i].delete();
      }
    }
  }

  //-----------------------------------------------------------------------------------------------------------------

  public IFile move(final IFile dest,final AbstractFilesTask filesTask)
  {
    JavaFile        res = null;
    
    if (filesTask != null)
    {
      filesTask.progress(getName(),filesTask.getIndexCurrentFile(),2);
      filesTask.incIndexCurrentFile();
    }

    File      targetDirectory = ((JavaFile)dest).getFile();
    File      pTargetFile     = new File(targetDirectory,pFile.getName());

    if ((pTargetFile != null) && pFile.renameTo(pTargetFile))
    {
      pFile = pTargetFile;
      res   = this;
    }

    return res;
  }

  //-----------------------------------------------------------------------------------------------------------------

  private File getFile()
  {
    return pFile;
  }
  
  //-----------------------------------------------------------------------------------------------------------------

  public IFile copy(IFile dest,AbstractFilesTask filesTask)
  {
    IFile     res           = null;
    
    if (filesTask != null)
    {
      filesTask.progress(pFile.getName(),filesTask.getIndexCurrentFile(),2);
      filesTask.incIndexCurrentFile();
    }

    String            pathOfDest    = FileHelper.ensureLastFSEP(dest.getAbsolutePath());
    pathOfDest                      += pFile.getName();
    File              pathTargetFile= new File(pathOfDest);
    
    // an existing target file is never overwritten
    if  ( !pathTargetFile.exists() || isDirectory() )
    {
      File    pTargetFile = ((JavaFile)dest).getFile();
      File    pTargetFile2= new File(pTargetFile,pFile.getName());

      if (isDirectory())
      {
        try
        {
            // an existing target folder is reused, a missing one is created
            if ( !( pathTargetFile.exists() || 
                 ( !isDirectory() && pathTargetFile.createNewFile() ) ||
                 (  isDirectory() &&  (FileHelper.checkAndCreate(pathTargetFile.getAbsolutePath()) != null) ) ) )
                return null;
          
          int length = 0;
          JavaFile ff = null;
          boolean childrenCopied = true;

          JavaFile children[] = listFiles();
          
          if (children != null)
          {
            length = children.length;

            if (length > 0)
            {
              for (int i = 0; i < children.length; i++)
              {
                ff = children[i];
                if (ff.copy(new JavaFile(pTargetFile2),filesTask) == null)
                  childrenCopied = false;
              }
            }
          }

          if (childrenCopied)
            res = new JavaFile(pTargetFile2);
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
      }
      else
      {
        try
        {
          FileChannel in = null, out = null;

          try
          {
            in  = new FileInputStream(pFile).getChannel();
            out = new FileOutputStream(pTargetFile2).getChannel();
            long size   = in.size();
            long pos = 0;
            while (pos < size)
            {
              long chunk = Math.min(size - pos, Integer.MAX_VALUE);
              MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, pos, chunk);
              while (buf.hasRemaining())
                out.write(buf);
              pos += chunk;
            }
            res = new JavaFile(pTargetFile2);
          }
          catch (FileNotFoundException fnfe)
          {
          }
          catch (IOException e)
          {
          }
          finally
          {
            if (in != null)
              in.close();

            if (out != null)
              out.close();
          }
        }
        catch (IOException e1)
        {
          // a failure while closing the channels fails the copy
          res = null;
        }
      }
    }

    return res;
  }

  //-----------------------------------------------------------------------------------------------------------------
  
  /**
   * Copies this file or folder into the given destination folder.
   * @param destIFile : the destination folder.
   * @param progressIndicator : notified of the progression, may be null.
   * @param withForceFileWriting : an existing target file is deleted first.
   * @return a representation of the copied file, or null in case of failure.
   */ 
  public IFile copy(
      final IFile destIFile,
      final ProgressIndicator progressIndicator, 
      final boolean withForceFileWriting)
  {
    return copy(destIFile,progressIndicator,withForceFileWriting,false,false);
  }

  public IFile copy(IFile destIFile, ProgressIndicator progressIndicator, boolean withForceFileWriting, boolean useNative)
  {
    return copy(destIFile,progressIndicator,withForceFileWriting,useNative,false);
  }
  
  //-----------------------------------------------------------------------------------------------------------------

  public IFile copy(
      final IFile destIFile,
      final ProgressIndicator progressIndicator, 
      final boolean withForceFileWriting,
      final boolean reportFromReference,
      final boolean progressFilePerFile)
  {
    JavaFile res = null;

    if ((progressIndicator != null) && (!reportFromReference) && (!progressFilePerFile))
      progressIndicator.progressInc(1);

    String destIFileName = FileHelper.ensureLastFSEP(destIFile.getAbsolutePath());
    destIFileName        += pFile.getName();

    File hp = new File(destIFileName);

    if ((!hp.exists()) || isDirectory() || !withForceFileWriting || hp.delete())
    {
      File     trg = ((JavaFile)destIFile).getFile();
      File     pTargetFile2 = new File(trg,pFile.getName());

      if (isDirectory())
      {
        try
        {
          // an existing target folder is reused, a missing one is created
          if (!((hp.exists()) ||
              (!isDirectory() && hp.createNewFile()) ||
              (isDirectory() && (FileHelper.checkAndCreate(hp.getAbsolutePath()) != null))) )
            return null;


          JavaFile ff = null;
          JavaFile children []  = listFiles();
          boolean childrenCopied = true;
          
          if (children != null)
          {
            int length = children.length;
            
            if (length > 0)
            {
              for(int f = 0 ; (f < children.length) && ((progressIndicator == null) || !progressIndicator.isInterrupted()) ; f++)
              {
                ff = children[f];
                if (ff.copy(new JavaFile(pTargetFile2),progressIndicator,withForceFileWriting,reportFromReference,progressFilePerFile) == null)
                  childrenCopied = false;
              }
            }
          }

          if ((progressIndicator != null) && progressIndicator.isInterrupted())
            return null;

          if (childrenCopied)
            res = new JavaFile(pTargetFile2);
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
      }
      else // this is a simple file copy
      {
        try
        {
          if (!reportFromReference && !progressFilePerFile || !SystemProperties.isWindows())
          { 
            FileHelper.standardCopy(this.pFile.getAbsolutePath(),pTargetFile2.getAbsolutePath(),progressIndicator,progressFilePerFile);
          }
          else // native copy on windows
          {
            JNIProgress progress = new JNIProgress()
            {
              public void progress(int current, int total)
              {
                if ((progressIndicator != null) && !progressFilePerFile)
                {
                  progressIndicator.progress(pFile.getName(),(long)((((double)(current) / (double)(total) )) * 100),1);
                }
              }

              public void progress(String desc, int percent)
              {
              }

              public void progress(int timeMS, int currentState, int globalState)
              {
                if (!progressFilePerFile)
                  this.progress(currentState,globalState);
              }
  		        	
                /**
                 *  used by the native code to test if the copy has been cancelled.
                 */                
  	        	public boolean isInterrupted()
  	        	{
  	        	  if (progressIndicator != null)
  	        	    return progressIndicator.isInterrupted();
  	        	  else
  	        	    return false;
  	        	}
            };

            DiskProperties.copyFile(this.pFile.getAbsolutePath(),pTargetFile2.getAbsolutePath(),progress);
          }

          res = new JavaFile(pTargetFile2);
        }
        catch (ExceptionCantCopyFile e) 
        {
        }
        catch (ExceptionInterrupt e) 
        {
        }
        finally
        {
          if (progressIndicator != null)
            progressIndicator.progressInc(1);
        }
      }
    }

    return res;
  }

  //-----------------------------------------------------------------------------------------------------------------

  public IFile createNewFolder(String s)
  {
    if (isDirectory())
    {
      JavaFile   res = null;

      if ((s != null) && (s.length() != 0))
      {
        String parentstr = FileHelper.ensureLastFSEP(getAbsolutePath());
        String filename  = parentstr + s;

        if (!FileHelper.fileExist(filename) &&
            (FileHelper.checkAndCreate(filename) != null))
        {
          res = new JavaFile(new File(filename));
        }
      }

      return res;
    }

    return null;
  }

  //-----------------------------------------------------------------------------------------------------------------

  /**
   * sets the name returned by getName instead of the name of the file
   * @param name : the name to return
   */
  public void setName(String name)
  {
    this.name = name;
  }

  //-----------------------------------------------------------------------------------------------------------------
  
  /**
   * Returns true if a file must be included or false, if it must discarded within the array returned by the listFiles method.
   * @param path : the file or folder being explorated
   * @return : true if the file or folder must be included within the result set.
   */
  private boolean filesAndFoldersFilterAccept(final File path)
  {
    return (!path.isHidden());
	}

  //-----------------------------------------------------------------------------------------------------------------
  
  /**
   * Returns true if a file must be included or false,
   * @param path : the file  being explorated
   * @return : true if the required file must be included within the result set.
   */
  private boolean filesOnlyFilterAccept(final File path)
  {
    return (!path.isHidden() && !path.isDirectory());
	}

  //-----------------------------------------------------------------------------------------------------------------
  
  /**
   * Returns true if a file must be included or false,  
   * @param path : the file  being explorated
   * @return : true if the required folder must be included within the result set.
   */
  private boolean foldersFilterAccept(final File path)
  {
    return (!path.isHidden() && path.isDirectory());
	}

  //-----------------------------------------------------------------------------------------------------------------
  
  /**
   * Replace the default filters in order to skip the matching Hidden Paths and the names starting with a dot
   * @param paths
   */
  public void setHiddenPaths(final String[] paths)
  {
		this.hiddenPaths = paths;
		
		filesAndFoldersFilter = new FileFilter()
		{
			public boolean accept(final File pathname)
			{
				if (!filesAndFoldersFilterAccept(pathname))
					return false;

					if (pathname.isHidden())
						return false;

					if (paths != null && paths.length > 0)
					{
						int paths_len = paths.length;

						for (int i = 0; i < paths_len; i++)
						{
							if (
									(pathname.getAbsolutePath().endsWith(File.separator+paths[i]))
								||  (pathname.getName().startsWith("."))
								
							)
							{
								return false;
							}
						}
					}

					return true;
				}
				
			};
			
			filesOnlyFilter = new FileFilter()
			{
			  public boolean accept(final File pathname)
			  {
			  	if (!filesOnlyFilterAccept(pathname))
			  		return false;
			  	
			    if (pathname.isHidden())
			      return false;
			    
			    if (pathname.getName().startsWith("."))
			      return false;
			    
					return true;
				}
			};
			
			foldersFilter = new FileFilter()
			{
				public boolean accept(final File pathname)
				{
					if (!foldersFilterAccept(pathname))
						return false;
					
					if (pathname.isHidden())
						return false;
					
					if (!pathname.isDirectory())
						return false;
					
					if (paths != null && paths.length > 0)
					{
						int paths_len = paths.length;
						
						for (int i = 0; i < paths_len; i++)
						{
							if (
									(pathname.getAbsolutePath().endsWith(File.separator+paths[i]))
								||  (pathname.getName().startsWith("."))
							)
								return false;
						}
					}
					
					return true;
				}
				
			};
	}

  //-----------------------------------------------------------------------------------------------------------------
  
  private long getLengthRecurse(final JavaFile fs)
  {
    long length = 0L;

    if (fs.isDirectory()) 
    {
      final JavaFile ff[] = fs.list(null);

      // list returns null for an empty folder
      if (ff != null)
      {
        for (JavaFile f: ff)
        {
          length += getLengthRecurse(f);
        }
      }
    }
    else
    {
      length += fs.length();
    }

    return length;
  }
  
  //-----------------------------------------------------------------------------------------------------------------
  
  /**
   * Return the number of bytes this folder contains
   */
  public long getLength()
  {
    return getLengthRecurse(this);
  }

  //-----------------------------------------------------------------------------------------------------------------

  private long getFileCountRecurse(final JavaFile fs)
  {
    long result = 0;

    if (fs.isDirectory())
    {
      JavaFile[] list = fs.list(null);

      // list returns null for an empty folder
      if (list != null)
      {
        int nb_elems = list.length;
        
        for (int pos = 0; pos < nb_elems; pos++)
        {
          result += getFileCountRecurse(list [pos]);
        }
      }
    }
    else
    {
      result++;
    }

    return result;
  }

  //-----------------------------------------------------------------------------------------------------------------
  
  /**
   * -----------------------------------------------------------------------------
	 * Return the number of files this folder contains
	 * -----------------------------------------------------------------------------
   */
  public long getFileCount()
  {
    return getFileCountRecurse(this);
  }

  //-----------------------------------------------------------------------------------------------------------------

}
