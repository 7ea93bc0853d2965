/*
 * Keeps the files under a local data directory in step with the files listed on the update server.
 * needsDownload fetches data/version.txt and reads the current md5 of each listed file from the
 * server. It compares that md5 with the one stored locally, deletes stale local copies and queues
 * a DownloadItem for each. downloadFiles then runs the queued items in order and reports progress
 * through the plugin, first running the check itself if it was never done.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanager;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.userinterface.uimain.IUIPlugin;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.UIProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Downloader
{
	/**
	 * Column positions in a version.txt line, which must hold exactly COLUMNCOUNT space-separated
	 * fields; the md5 column is both the remote md5 path and the local md5 file name.
	 */
	private static final int INDEXREMOTEFILE = 0;
	private static final int INDEXMD5 = 1;
	private static final int INDEXLOCALFILE = 2;
	private static final int INDEXLOCALPATH = 3;
	private static final int INDEXWRITEMD5 = 4;
	private static final int COLUMNCOUNT = 5;
	private static final String REMOTEVERSIONFILENAME = "version.txt";

	class DownloadItem
	{
		private String remoteFileName;
		private String localFileName;
		private String localPath;
		private String md5FileName;
		private String md5;
		private boolean writeMD5 = false;

		public String getLocalFileName()
		{
			return localFileName;
		}

		public DownloadItem(String remoteFileName, String localFileName, String localPath, String md5FileName, String md5, boolean writeMD5)
		{
			this.remoteFileName = remoteFileName;
			this.localFileName = localFileName;
			this.localPath = localPath;
			this.md5FileName = md5FileName;
			this.md5 = md5;
			this.writeMD5 = writeMD5;
		}

		/**
		 * Returns false when the local directory cannot be created, the md5 file cannot be written
		 * or the download throws; otherwise it returns true.
		 */
		public boolean download()
		{
			String remoteFile = serverPath + remoteFileName;
			String localPathFile = FileHelper.ensureLastFSEP(dataDir) + localPath;

			String result = FileHelper.checkAndCreate(localPathFile);
			if(result == null)
				return false;

			boolean errorResult = false;
			boolean goodMd5 = false;
			String localCompletePath = FileHelper.ensureLastFSEP(localPathFile) + localFileName;
			String completeMd5Path = FileHelper.ensureLastFSEP(localPathFile) + md5FileName;
			
			try
			{
				goodMd5 = true;
				// The expected md5 is written before the download so that haveToDownloadFile
				// treats the file as current on the next check; a failure to write or close the
				// md5 file skips the download.
				if(writeMD5)
				{
					File md5File = new File(completeMd5Path);
					FileOutputStream fosMd5File = null;
					try
					{
						fosMd5File = new FileOutputStream(md5File);
						fosMd5File.write(md5.getBytes());
					}
					catch (FileNotFoundException e)
					{
						MessageStack.getInstance().addException(e);
						errorResult = true;
						goodMd5 = false;
					}
					catch (IOException e)
					{
						MessageStack.getInstance().addException(e);
						errorResult = true;
						goodMd5 = false;
					}
					finally
					{
						try
						{
							if(fosMd5File != null)
								fosMd5File.close();
						}
						catch (IOException e)
						{
							MessageStack.getInstance().addException(e);
							errorResult = true;
							goodMd5 = false;
						}
					}
				}
				if(goodMd5)
					DownloadFileFromURL.download(remoteFile, localCompletePath, 0, null, false);
			}
			catch(ExceptionCantDownloadFile e)
			{
				FileHelper.fileDelete(localCompletePath);
				e.printStackTrace();
				errorResult = true;
			}
			catch(ExceptionInterrupt e)
			{
				FileHelper.fileDelete(localCompletePath);
				e.printStackTrace();
				errorResult = true;
			}

			// the download failed after the md5 file was written: remove the md5 file
			if(errorResult && writeMD5)
			{
				// Only an md5 file that was written successfully is deleted, so the next
				// needsDownload finds no matching md5 and queues the file again.
				if(goodMd5)
				{
					File md5File = new File(completeMd5Path);
					md5File.delete();
				}
			}
			return !errorResult;
		}
	}

	private Vector<DownloadItem> downloads;
	private boolean initialized;
	private String serverPath;
	private String dataDir;

	public Downloader(String dataDir)
	{
		downloads = new Vector<DownloadItem>();
		initialized = false;
		// Remote names are resolved under the data/ folder of the configured updateServer value.
		serverPath = UIProperties.getInstance().getValue("updateServer") + "data/";
		this.dataDir = dataDir;
	}

	public boolean needsDownload()
	{
		// Set before any work, so downloadFiles does not repeat the check even when it failed or
		// found nothing.
		initialized = true;
		String remoteFile = getRemoteFilePath(REMOTEVERSIONFILENAME);
		if(remoteFile == null)
			return false;
		byte[] response = null;

		try
		{
			response = DownloadFileFromURL.download(remoteFile);
		}
		catch(ExceptionCantDownloadFile e)
		{
			e.printStackTrace();
			return false;
		}

		if(response == null || response.length == 0)
			return false;

		String asString = new String(response);
		if(asString != null && asString.length() == 0)
			return false;
		// Splitting on single CR or LF characters turns CRLF endings into empty entries: "a", CR,
		// LF, "b" gives a, an empty line and b, and the empty line is only logged and skipped.
		String[] lines = asString.split("[\\n\\r]");
		if(lines == null || lines.length == 0)
			return false;

		for(int i = 0; i < lines.length; i++)
		{
			if(lines[i] == null || lines[i].length() == 0)
			{
				System.err.println("KapsysDownloader: error parsing line " + (i+1) + " in file " + remoteFile);
				continue;
			}
			String[] items = lines[i].split("[ ]");
			if(items == null || items.length != COLUMNCOUNT)
			{
				System.err.println("KapsysDownloader: invalid column count at line " + (i+1) + " in file " + remoteFile);
				continue;
			}

			// For a line such as app.bin app.md5 app.bin maps writemd5, the flag is true and the
			// md5 is read from serverPath + app.md5.
			boolean writeMD5 = items[INDEXWRITEMD5] != null && items[INDEXWRITEMD5].equalsIgnoreCase("writemd5");

			String md5 = readMd5FromFile(items[INDEXMD5]);
			if(md5 == null || md5.length() == 0)
			{
				System.err.println("KapsysDownloader: invalid md5 at line " + (i+1) + " in file " + remoteFile);
				continue;
			}

			// A line is queued only when its md5 differs from the local record and any old local
			// copy could be removed; a failed delete leaves it out.
			boolean needsDownload = haveToDownloadFile(items[INDEXLOCALPATH], items[INDEXMD5], md5);
			if(needsDownload)
			{
				boolean removeOk = removeLocalFile(items[INDEXLOCALPATH], items[INDEXLOCALFILE]);
				if(removeOk)
				{
					DownloadItem item = new DownloadItem(items[INDEXREMOTEFILE], items[INDEXLOCALFILE], items[INDEXLOCALPATH], items[INDEXMD5], md5, writeMD5);
					downloads.add(item);
				}
			}
		}

		return downloads.size() > 0;
	}

	private boolean haveToDownloadFile(String localPath, String md5Filename, String localMD5)
	{
		// Any empty argument, or a local md5 file that is missing or empty, counts as out of date;
		// otherwise the trimmed local content is compared with the remote md5, ignoring case.
		if(localPath == null || localPath.length() == 0)
			return true;
		if(md5Filename == null || md5Filename.length() == 0)
			return true;
		if(localMD5 == null || localMD5.length() == 0)
			return true;

		String localPathFile =  FileHelper.ensureLastFSEP(dataDir) + localPath + File.separator + md5Filename;
		File localFile = new File(localPathFile);
		if(!localFile.exists())
			return true;

		String completeLocalPvhFilePathFileName = localPathFile;
		String localMd5Content = FileHelper.readTextFile(completeLocalPvhFilePathFileName);
		if(localMd5Content == null || localMd5Content.length() == 0)
			return true;

		return !localMD5.equalsIgnoreCase(localMd5Content.trim());
	}

	private String readMd5FromFile(String md5Path)
	{
		String completeRemMd5Path = serverPath + md5Path;
		byte[] response = null;
		try
		{
			response = DownloadFileFromURL.download(completeRemMd5Path);
		}
		catch(ExceptionCantDownloadFile e)
		{
			e.printStackTrace();
		}
		if(response == null || response.length == 0)
		{
			System.err.println("ERROR readMd5FromFile: response = " + response);
			return null;
		}

		String asString = new String(response);
		if(asString == null || asString.length() == 0)
		{
			System.err.println("ERROR readMd5FromFile: response = " + response);
			return null;
		}

		String[] items = asString.split(" ");
		if(items == null || items.length == 0)
		{
			System.err.println("ERROR readMd5FromFile: invalid md5 file format");
			return null;
		}

		// Only the first space-separated token is kept, with newlines removed, so a file that
		// reads abc123 app.bin gives abc123.
		return items[0].replace("\n", "");
	}

	private boolean removeLocalFile(String localPathf, String filename)
	{
		String localCompletePath = FileHelper.ensureLastFSEP(FileHelper.ensureLastFSEP(dataDir) + localPathf) + filename;
		File localFile = new File(localCompletePath);

		// True when no old file exists or it was deleted, so a first-time download is not blocked.
		return !localFile.exists() || localFile.delete();
	}

	private String getRemoteFilePath(String itemPath)
	{
		String result = null;
		if(serverPath == null || serverPath.length() == 0)
			return result;
		result = serverPath + itemPath;
		return result;
	}

	public void downloadFiles(IUIPlugin plugin)
	{
		// needsDownload runs here only if it was never called; an earlier false result is not
		// re-evaluated.
		if(!initialized)
		{
			if( !needsDownload() )
				return;
		}
		// cpt counts the items already handled, so progress shows 0 of total while the first file
		// downloads.
		int cpt = 0;
		int total = downloads.size();

		for(DownloadItem o : downloads)
		{
			if(plugin != null)
			{
				plugin.showProgress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.DownloadingFile", new String[] {o.getLocalFileName()}), cpt, total);
				boolean result = o.download();
				// Each item's result is reported on its own, and a failed item does not stop the
				// loop.
				plugin.popupDownloadEnded(o.localFileName, result);
			}
			cpt++;
		}
	}
}
