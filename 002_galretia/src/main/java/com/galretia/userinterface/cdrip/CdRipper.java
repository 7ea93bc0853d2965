package com.galretia.userinterface.cdrip;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.Stream;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.ProgressListener;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

/**
 * implements methods to RIP a set of tracks to a given device
 */

public final class CdRipper
{
    /**
     * time to wait between checks while stopping the running tasks
     */
    private static final int WAITTIME = 100;
    
    /**
     * size of the index part on track title "01 - bla"
     */
    private static final int INDEXTRACKLENGTH = 2;
    
    /**
     * CdInfo holding the information regarding the album and its tracks
     */
    private CdInfo cdInfo;
    
    /**
     * Task that creates the RIP
     */
    private CdRipTask ripTask;
    
    /**
     * converter for the ripped tracks
     */
    private CdRipConverter cdRipConverter;
    
    /**
     * selected tracks to RIP
     */
    private boolean[] tracksToRip;
    
    /**
     * device instance to RIP the tracks
     */
    private DeviceInstance device;
    
    /**
     * path where the extracted tracks will be temporary located
     */
    private String extractFolderPath = null;
    
    /**
     * list of listeners that are interested of RIP process events
     */
    private Vector<StateListener> eventListeners = new Vector<StateListener>();
    
    /**
     * set when the rip task has finished
     */
    private boolean ripFinished = false;

    /**
     * Constructor for the cd RIP
     * 
     * @param info information regarding the album to RIP
     * @param dInst instance on the device to RIP the tracks
     * @param tracksToRip selected tracks to RIP
     * @throws ExceptionCantRipCd occurred on cd RIP preparation
     */
    public CdRipper(CdInfo info,
                    DeviceInstance dInst,
                    boolean[] tracksToRip) throws ExceptionCantRipCd
    {
        this.cdInfo = info;
        this.device = dInst;
        this.tracksToRip = tracksToRip;
        
        // setup reads cdInfo, device and tracksToRip, so they must be assigned first. If it
        // throws, no instance is returned.
        setup();
    }
    
    /**
     * helper class for firing progress to the listeners
     * 
     * @param e state event to fire
     */
    protected void fireEvent(StateEvent e)
    {
        e.fire(this.eventListeners);
    }

    /**
     * stops the currently running tasks
     */
    public void stop()
    {
        // stop extracting data from cd
        if (ripTask != null && ripTask.isAlive() && !ripTask.isInterrupted())
        {
            // The task is interrupted only while it is alive and not yet interrupted.
            ripTask.interrupt();
        }
        
        // stop syncher task
        cdRipConverter.kill();
        
        // wait for extract and sync thread to finish
        try
        {
            // The loop ends once the converter is idle and the rip thread has ended or is marked
            // interrupted. It does not wait for an interrupted rip thread to exit.
            while (cdRipConverter.isWorking()
                    || (ripTask.isAlive() && !ripTask.isInterrupted()))
            {
                Thread.sleep(CdRipper.WAITTIME);
            }
        }
        catch (InterruptedException e)
        {
            // nothing to do
        }
    }
    
    /**
     * setup required objects
     * 
     * @throws ExceptionCantRipCd on file system access
     */
    private void setup() throws ExceptionCantRipCd
    {
        String folderName = "";
        
        // check artist name(s)
        String[] artistsNames = cdInfo.getArtistNames();
        if (artistsNames != null && artistsNames.length > 0)
        {
            // A folder is named after the artist only when there is exactly one; with several
            // artists only the album title is used, e.g. "Artist - Album" for one artist and
            // "Album" for two.
            if (artistsNames.length == 1)
            {
                folderName += artistsNames[0];
            }
        }
        
        // check album title
        String albumTitle = cdInfo.getAlbumName();
        if (albumTitle != null && albumTitle.length() > 0)
        {
            if (folderName.length() > 0)
            {
                folderName += " - ";
            }
            
            folderName += albumTitle;
        }
        
        // last resort
        if (folderName.length() == 0)
            folderName = "audioCD";
        
        // setup extract folder path
        folderName = FileHelper.cleanupFileName(folderName, 30);

        // build path
        extractFolderPath = FileHelper.ensureLastFSEP(SystemProperties.getInstance().getTempPath() + folderName);
        
        // check the path and create it if needed
        if (FileHelper.checkAndCreate(extractFolderPath) == null)
        {
            // set specific message
            ExceptionCantRipCd e = new ExceptionCantRipCd();
            // The exception carries the last message on the stack, which describes why the folder
            // could not be checked or created.
            e.setMessageInfo(MessageStack.getInstance().getLastMessage());

            throw e;
        }
        
        // build rip task
        setupCdRipTask();
        
        // now build converter
        setupCdRipConverter(device);
    }
    
    /**
     * add TrackProgressEventListener elements to the cd RIP process
     * @param tpli listener to add
     */
    public void addTrackProgressEventListener(ProgressListener tpli)
    {
        eventListeners.add(tpli);
    }
    
    /**
     * creates the CdRipTask that extracts the audio tracks
     */
    private void setupCdRipTask()
    {
        // Built only after extractFolderPath exists, since the task writes its tracks there.
        ripTask = new CdRipTask(cdInfo, extractFolderPath, tracksToRip);
        
        ripTask.addEventListener(new ProgressAdapter()
        {
            @Override
            public void progress(ProgressEvent event)
            {
                // refire event to device status item
                fireEvent(event);
            }

            @Override
            public void progressDone(ProgressEvent event, boolean onError)
            {
                // An error or an event without an item ends the rip. The finished event is only
                // fired later, when the converter's queue runs empty.
                if (onError || event.getItemId() == null)
                {
                    // set finished flag to true
                    ripFinished = true;
                }
                else
                {
                    // The item's flow history id is used as the zero-based track index into the CD
                    // info.
                    int trackId = event.getItemId().getFlowHistoryItemId();
                    
                    // prepare new convert task
                    // construction path in which to save the files
                    String trackFileName = getTrackFileName(cdInfo, trackId);
                    // The path is built from the same track file name as getTrackFileName, with
                    // .aiff on Mac OS X and .wav elsewhere.
                    String finalPath = extractFolderPath
                                        + trackFileName;
                    
                    // check for Mac OS X
                    if (SystemProperties.isMac())
                    {
                        finalPath += ".aiff";
                    }
                    else
                    {
                        finalPath += ".wav";
                    }
                    
                    startNewConvertTask(finalPath, trackId);
                }
            }
        });
    }
    
    /**
     * setup the cd rip converter
     * 
     * @param instance device to RIP the audio tracks
     */
    private void setupCdRipConverter(DeviceInstance instance)
    {
        cdRipConverter = new CdRipConverter(instance);
        cdRipConverter.addSyncherListener(new SyncherAdapter()
        {
            @Override
            public void syncherEmpty(SyncherEvent event)
            {
                // The done event for the whole CD needs both conditions: the rip has finished and
                // the converter queue is empty.
                if (ripFinished)
                {
                    // fire progress done event if syncher queue empty and
                    // the format tracks done
                    ProgressEvent progressDone = new ProgressEvent(ripTask,
                                                                   null,
                                                                   ripTask);
                    // Uses the same phase as the 0% event given to each track, now at value 100,
                    // with the rip task as source and no item.
                    progressDone.setProgressPhase(65536);
                    progressDone.setProgressValue(100L);
                    progressDone.setProgressType(4);
                    fireEvent(progressDone);
                }
            }
        });
    }
    
    /**
     * starts the RIP process
     */
    public void start()
    {
        // start ripping the audio CD
        ripTask.start();
    }
    
    /**
     * adds new track convert task to converter module
     * 
     * @param path path of the ripped track
     * @param trackId index of the track
     */
    private void startNewConvertTask(String path, int trackId)
    {
        // prepare item identifier
        final ItemIdentifier itemId = new ItemIdentifier("cdrip",
                                                         "cd",
                                                         trackId);
        // build the stream
        Stream stream = new Stream(path);
        String artistName = cdInfo.getAlbumArtist();
        // Per-track artist by zero-based index when the list is long enough, otherwise the first
        // listed artist, otherwise the album artist. Example: one artist for twelve tracks gives
        // every track artistNames[0].
        if (trackId < cdInfo.getArtistNames().length)
        {
            artistName = cdInfo.getArtistNames()[trackId];
        }
        else if(cdInfo.getArtistNames().length > 0)
        {
            artistName = cdInfo.getArtistNames()[0];
        }

        // set tags
        MediaReference mediaReference = stream.getMediaReference();
        mediaReference.setAlbum(cdInfo.getAlbumName());
        mediaReference.setTitle(cdInfo.getTrackNames()[trackId]);
        mediaReference.setArtist(artistName);
        mediaReference.setTrackNum(trackId + 1);
        mediaReference.setGenre(cdInfo.getAlbumGenre());
        
        String yearStr = cdInfo.getAlbumYear();
        if (yearStr != null && yearStr.length() > 0)
        {
            int year = 0;
            
            // set the year only if it is a number
            try
            {
                // "1999" sets the year tag to 1999. A value such as "n/a" leaves it unset.
                year = Integer.parseInt(yearStr);
                
                mediaReference.setYear(year);
            }
            catch (NumberFormatException e)
            {
                // nothing to do - year tag stays unset
            }
        }
        
        if (cdInfo.getAlbumArtPath() != null
                && cdInfo.getAlbumArtPath().length() > 0)
        {
            // set image tag
            mediaReference.setImage(cdInfo.getAlbumArtPath());
        }
        
        // create convert task
        CdRipConvertTask convertTask =
                new CdRipConvertTask(itemId, stream);
        convertTask.addEventListener(new ProgressAdapter()
        {
            @Override
            public void progress(ProgressEvent event)
            {
                // the copy to the device reports through the task without
                // item: give it the item of the track
                if (event.getItemId() == null)
                {
                    ProgressEvent trackEvent = new ProgressEvent(event.getSource(),
                                                                 itemId,
                                                                 event.getExecCtx());
                    trackEvent.setProgressPhase(event.getProgressPhase());
                    trackEvent.setProgressValue(event.getProgressValue());
                    trackEvent.setProgressType(event.getProgressType());
                    event = trackEvent;
                }
                // refire progress event
                fireEvent(event);
            }
        });
        
        // before starting fire progress event with 0%
        convertTask
                    .progressItem(itemId,
                                  65536,
                                  0L,
                                  1);
        
        // and finally add it to converter
        cdRipConverter.transform(convertTask);
    }
    
    /**
     * returns the file name for a track on a cd
     * 
     * @param trackId index of the track in the whole album to RIP
     * @param cdInfo information regarding an audio cd
     * @return name of the track to be used for the extracted file
     */
    public static String getTrackFileName(CdInfo cdInfo, int trackId)
    {
        // trackId is zero-based. Track 0 gives "01", 9 gives "10", and 99 gives "100", which is
        // neither padded nor cut.
        String trackNumber = String.valueOf((trackId + 1));
        
        // pad track number with "0"
        while (trackNumber.length() < INDEXTRACKLENGTH)
        {
            trackNumber = "0" + trackNumber;
        }
        
        // Only the title part is cleaned and cut to 30 characters. The "NN - " prefix is kept
        // whole.
        return (trackNumber + " - " + FileHelper.cleanupFileName(cdInfo
                                                                 .getTrackNames()[trackId],
                                                                 30));
    }
}
