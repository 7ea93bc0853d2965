package com.galretia.utils;

import com.galretia.datadispatcher.IPodFile;

import java.util.ArrayList;
import java.util.List;

/**
 * IPod Helper<br>
 * A class to get all IPod files<br>
 *
 */
public final class IPodHelper 
{
	// static properties memorized
	private static String currentIPod = null;
	/**
	 * Both sizes are -1 when unknown, and 0 before any detection or listing has run.
	 */
	private static long freeSpace;
	private static long totalSpace;
	private static USBInfo currentIPodUSBInfo = null;

	//CLI to call cli program dd-shpd-net.exe
	private static final String SHAREPODEXE = "dd-shpd-net.exe";
	private static final String CMDGETIPOD = "enum";
	private static final String CMDLIST = "list";
	private static final String CMDADD = "add";
	private static final String CMDDEL = "del";
	private static final String CMDEJECT = "eject";
	
	//Std out results of CLI
	private static final String PREFIXERROR = "dd-shpd-net: ERROR: ";
	private static final String PREFIXENUM = "dd-shpd-net: IPod/IPhone detected: \"";
	private static final String PREFIXFREE = "dd-shpd-net: free space=";
	private static final String PREFIXTOTAL = "dd-shpd-net: total space=";
	private static final String PREFIXADD = "dd-shpd-net: file successfully added and data base saved";
	private static final String PREFIXDEL = "dd-shpd-net: \"";
	private static final String SUFFIXDEL = "\" deleted";
	private static final String PREFIXEJECT = "dd-shpd-net: IPod/IPhone ejected";
	private static final String PREFIXLIST = "dd-shpd-net: ";
	private static final String SUFFIXLIST = " tracks found";
	private static final String PREFIXALREADYEXIST = "dd-shpd-net: ERROR: A track with the same Title, Artist and Album already exists on your iPod";
	
	private static final String TAGSEP = " -:dd:- ";
	
	private static final int		APPLE_VID = 0x05AC;				// Apple USB vendor ID
	
	private IPodHelper()
	{
	}
	
	private static String execCmd(CommandLineArgs cmd)
	{
		// Each output line is stored with a trailing newline so callers can split the text back
		// into lines.
		final StringBuffer sb = new StringBuffer();
		//Parsed line process
		ProcessExec pe = new ProcessExecAdapter(2, null)
		{
			@Override
			protected void doTraceLine(String traceLine, int traceLevel)
			{
				sb.append(traceLine + "\n");
			}
		};
		pe.exec(cmd);
		// Null means the process failed or was interrupted; every caller treats that as failure.
		if (pe.isError()||pe.isInterrupted()) return null;
		return sb.toString();
	}
	
	/**
	 * Get IPod name<br>
	 * @return The connected IPod name (example "MyIPod"),
	 * or null if no IPod
	 */
	public static String getIpod()
	{
		// read IPod
		CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + SHAREPODEXE);
		cmd.appendArg(CMDGETIPOD);
		String result = execCmd(cmd);
		if (result!=null)
		{
			// Splitting on either character turns "\r\n" into an extra empty entry, which matches
			// no prefix.
			String[] paths = result.split("[\\n\\r]");
			currentIPod = null;
			if (paths!=null)
			{
				if (paths.length>0)
				{
					for (int i=0; i<paths.length; i++)
					{
						if (paths[i].startsWith(PREFIXENUM))
						{
							// Strips the prefix and the closing quote, so a line ending in
							// "MyIPod" plus a quote yields MyIPod.
							currentIPod = paths[i].substring(PREFIXENUM.length(), paths[i].length()-1);
							// Must run after currentIPod is set, because readCurentIpodUSBInfo
							// returns null while no name is cached.
							currentIPodUSBInfo = readCurentIpodUSBInfo();
						}
						else if (paths[i].startsWith(PREFIXFREE))
						{
							String val = paths[i].substring(PREFIXFREE.length());
							// The reported figure is divided by 1000 (2500 becomes 2, anything
							// under 1000 becomes 0); an unparsable figure gives -1.
							try{freeSpace = Long.parseLong(val)/1000;}catch (NumberFormatException e){freeSpace = -1;}
						}
						else if (paths[i].startsWith(PREFIXTOTAL))
						{
							String val = paths[i].substring(PREFIXTOTAL.length());
							try{totalSpace = Long.parseLong(val)/1000;}catch (NumberFormatException e){totalSpace = -1;}
						}
						else if (paths[i].startsWith(PREFIXERROR))
						{
							MessageStack.getInstance().addText(paths[i]);
						}
					}
				}
			}
		}
		if (currentIPod==null) resetCachedValues();
		return currentIPod;
	}// end method
	
	/**
	 * getCurentIpodUSBInfo
	 * @return
	 * The current IPod USBInfo
	 */
	public static USBInfo getCurentIpodUSBInfo()
	{
		return currentIPodUSBInfo;
	}
	
	private static USBInfo readCurentIpodUSBInfo()
	{
		if (currentIPod!=null)
		{
			USBInfo[] usb = DiskProperties.getAbsolutelyAllUSBDevices();
			if (usb!=null)
			{
				for (int i=0; i<usb.length; i++)
				{
					// The first device with the Apple vendor ID is taken; with several Apple
					// devices plugged in, the listing order decides.
					if (usb[i].getVid()==APPLE_VID)
					{
						return usb[i];
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the current IPod name<br>
	 * @return The current IPod name,<br>
	 * or null if no IPod
	 */
	public static String getCurrentIPod()
	{
		return currentIPod;
	}// end method
	
	/**
	 * Test if current IPod/IPhone is connected<br>
	 * @return True if connected. Else, false.
	 */
	public static boolean isCurrentIPodConnected()
	{
		// Connected means a device with the same USB id as the one recorded at detection is still
		// listed.
		if ((currentIPod!=null)&&(currentIPodUSBInfo!=null))
		{
			USBId usbId = currentIPodUSBInfo.getUSBid();
			if (usbId!=null)
			{
				USBInfo[] usb = DiskProperties.getAbsolutelyAllUSBDevices();
				if (usb!=null)
				{
					for (int i=0; i<usb.length; i++)
					{
						if ((usb[i]!=null)&&(usb[i].getUSBid()!=null))
						{
							if (usb[i].getUSBid().equals(usbId))
							{
								return true;
							}
						}
					}
				}// sec
			}
		}// prim
		return false;
	}// end method
	
	public static long getFreeSpace()
	{
		return freeSpace;
	}// end method
	
	public static long getTotalSpace()
	{
		return totalSpace;
	}// end method

	/**
	 * Add file to IPod<br>
	 * @param path Absolute file path (not null)
	 * <br>
	 * @param artist Artist
	 * @param album Album
	 * @param title Title
	 * @param genre Genre
	 * @param trackLength Track length (can be 0)
	 * @param trackNumber Track number (can be 0)
	 * @param compilation Compilation yes or no
	 * @param mediaType Media type<br>
	 * <br>
	 * @return True if file successfully added to IPod or already exists on your IPod, else false.
	 */
	public static boolean addFile(String path, String artist, String album, String title, String genre, long trackLength, int trackNumber, boolean compilation, String mediaType)
	{
		CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + SHAREPODEXE);
		cmd.appendArg(CMDADD);
		
		cmd.appendArg(path);
		
		// Empty or null tags are sent as "none"; getAllFiles maps "none" back to empty for artist,
		// album and title only.
		if ((artist==null)||(artist.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(artist);

		if ((album==null)||(album.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(album);

		if ((title==null)||(title.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(title);
		
		if ((genre==null)||(genre.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(genre);
		
		cmd.appendArg(Long.toString(trackLength));
		
		cmd.appendArg(Long.toString(trackNumber));
		
		cmd.appendArg(Boolean.toString(compilation));
		
		if ((mediaType==null)||(mediaType.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(mediaType);

		String result = execCmd(cmd);
		if (result!=null)
		{
			String[] lower = result.split("[\\n\\r]");
			if (lower!=null)
			{
				for (int i=0; i<lower.length; i++)
				{
					// The first error or success line decides the result; later lines are ignored.
					if (lower[i].startsWith(PREFIXERROR))
					{
						MessageStack.getInstance().addText(lower[i]);
						// The duplicate message starts with the error prefix, so it is tested
						// inside the error branch, and it is still pushed to the message stack.
						if (lower[i].startsWith(PREFIXALREADYEXIST))
						{
							// already on the IPod
							return true;
						}
						else
						{
							return false;
						}
					}
					else if (lower[i].startsWith(PREFIXADD))
					{
						return true;
					}
				}
			}
		}
		return false;
	}// end method
	
	/**
	 * Delete file
	 * @param artist Artist
	 * @param album Album
	 * @param title Title
	 * @return True if file successfully deleted, else false.
	 */
	public static boolean deleteFile(String artist, String album, String title)
	{
		CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + SHAREPODEXE);
		cmd.appendArg(CMDDEL);
		
		if ((artist==null)||(artist.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(artist);

		if ((album==null)||(album.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(album);

		if ((title==null)||(title.length()==0)) cmd.appendArg("none");
		else cmd.appendArg(title);
		
		String result = execCmd(cmd);
		boolean deleted = false;
		
		if (result!=null)
		{
			String[] lower = result.split("[\\n\\r]");
			if (lower!=null)
			{
				for (int i=0; i<lower.length; i++)
				{
					if (lower[i].startsWith(PREFIXERROR))
					{
						MessageStack.getInstance().addText(lower[i]);
					}
					else if ((lower[i].startsWith(PREFIXDEL))&&(lower[i].endsWith(SUFFIXDEL)))
					{
						deleted = true;
					}
				}// next
			}
		}
		return deleted;
	}// end method
	
	/**
	 * Eject currently connected IPod/IPhone
	 * @return true, if successfully ejected
	 */
	public static boolean eject()
	{
		CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + SHAREPODEXE);
		cmd.appendArg(CMDEJECT);
		
		String result = execCmd(cmd);
		if (result!=null)
		{
			String[] lower = result.split("[\\n\\r]");
			if (lower!=null)
			{
				for (int i=0; i<lower.length; i++)
				{
					if (lower[i].startsWith(PREFIXERROR))
					{
						MessageStack.getInstance().addText(lower[i]);
					}
					else if (lower[i].startsWith(PREFIXEJECT))
					{
						// Cached values are cleared only once the eject is confirmed.
						resetCachedValues();
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private static void resetCachedValues()
	{
		currentIPod = null;
		freeSpace = -1L;
		totalSpace = -1L;
		currentIPodUSBInfo = null;
	}
	
	/**
	 * Get all files stored on current IPod/IPhone 
	 * @return all IPod files or empty array if not connected.
	 * Return null if an internal error ocurred.
	 */
	public static IPodFile[] getAllFiles() 
	{
		IPodFile[] ipf = new IPodFile[0];
		CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + SHAREPODEXE);
		cmd.appendArg(CMDLIST);
		
		String result = execCmd(cmd);
		if (result!=null)
		{
			String[] lower = result.split("[\\n\\r]");
			if (lower!=null)
			{
				int start = 0;
				int number = 0;		
				for (int i=0; i<lower.length; i++)
				{
					if (lower[i].startsWith(PREFIXERROR))
					{
						MessageStack.getInstance().addText(lower[i]);
					}
					else if (lower[i].startsWith(PREFIXFREE))
					{
						String val = lower[i].substring(PREFIXFREE.length());
						try{freeSpace = Long.parseLong(val)/1000;}catch (NumberFormatException e){freeSpace = -1;}
					}
					else if (lower[i].startsWith(PREFIXTOTAL))
					{
						String val = lower[i].substring(PREFIXTOTAL.length());
						try{totalSpace = Long.parseLong(val)/1000;}catch (NumberFormatException e){totalSpace = -1;}
					}
					else if ((lower[i].startsWith(PREFIXLIST))&&(lower[i].endsWith(SUFFIXLIST)))
					{
						String val = lower[i].substring(PREFIXLIST.length(), lower[i].length()-SUFFIXLIST.length());
						try
						{
							number = Integer.parseInt(val);
							start = i+1;
							// Every line after the count is read as a track, so size lines printed
							// later are not parsed.
							break;
						}
						catch (NumberFormatException ex)
						{
							MessageStack.getInstance().addException(ex);
							// An unreadable count returns null, which is distinct from the empty
							// array returned when nothing is listed.
							return null;
						}
					}
				}
				// A count of zero, or no lines after it, leaves the empty array.
				if ((number>0)&&(start<lower.length))
				{
					List<IPodFile> lst = new ArrayList<IPodFile>(); 
					int cpt = 0;
					// Reads at most the announced count; skipped malformed lines still use up the
					// count, so fewer files may come back.
					for (int i=start; ((cpt<number)&&(i<lower.length)); i++, cpt++)
					{
						IPodFile tmpIpf = new IPodFile(false);
						// Fields are artist, album, title, length and media type. Trailing empty
						// fields are dropped by split, so an empty media type leaves four fields
						// and the line is skipped.
						String[] sp = lower[i].split(TAGSEP);
						if ((sp!=null)&&(sp.length==5))
						{
							if (sp[0].equals("none")) sp[0] = "";
							if (sp[1].equals("none")) sp[1] = "";
							if (sp[2].equals("none")) sp[2] = "";
							
							tmpIpf.setArtist(sp[0]);
							tmpIpf.setAlbum(sp[1]);
							tmpIpf.setTitle(sp[2]);
							tmpIpf.setName(sp[0] + " - " + sp[1] + " - " + sp[2]);
							tmpIpf.setMediaType(sp[4]);
							
							// hack : parse non logical values
							long tmpLength = 0;
							try
							{
								tmpLength = Long.parseLong(sp[3]);
							}
							catch (NumberFormatException ex)
							{
								// Non-numeric lengths are split into digits and a unit, with a
								// comma read as a decimal point, so "3,5MB" gives 3.5 * 1000000 =
								// 3500000.
								String strLength = "";
								String strFactor = "";
								for (int j=0; j<sp[3].length(); j++)
								{
									if (
											(sp[3].charAt(j)=='0')||
											(sp[3].charAt(j)=='1')||
											(sp[3].charAt(j)=='2')||
											(sp[3].charAt(j)=='3')||
											(sp[3].charAt(j)=='4')||
											(sp[3].charAt(j)=='5')||
											(sp[3].charAt(j)=='6')||
											(sp[3].charAt(j)=='7')||
											(sp[3].charAt(j)=='8')||
											(sp[3].charAt(j)=='9')||
											(sp[3].charAt(j)==',')||
											(sp[3].charAt(j)=='.')
									   )
									{
										if (sp[3].charAt(j)==',')
										{
											strLength+=".";
										}// sec
										else
										{
											strLength+=sp[3].charAt(j); // num
										}// sec
									}// prim
									else
									{
										strFactor+=sp[3].charAt(j);
									}
								}// next
								float val = 0;
								try
								{
									val = Float.parseFloat(strLength);
								}
								catch (NumberFormatException e)
								{
									val = 0;
								}
								// Any other unit, including one with a space before it, is printed
								// and leaves the length at 0.
								if (strFactor.equals("MB"))
								{
									tmpLength = (long)(val*1000000.0f);
								}
								else
								{
									System.out.println(strFactor);
								}
							}// catch
							
							tmpIpf.setLength(tmpLength);
							lst.add(tmpIpf);
						}// not null and 5
					}// next
					ipf = lst.toArray(new IPodFile[0]);
				}// nb > 0
			}// not null
		}// not null
		
		return ipf;
	}// end method

}// end class
