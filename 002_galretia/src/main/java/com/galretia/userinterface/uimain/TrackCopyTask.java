/*
 * Copies one playlist track to a device as a cancellable ISyncable job. run() keeps looping while
 * the device is ready. Each pass works out the destination path from the execution context's
 * transfer options, asks listeners whether to go on if the file already exists, transfers the
 * track, and on success appends it to the context's playlist and rewrites the device playlist
 * file. The running flag is shared with cancel(), which uses it to decide whether it must record
 * the interruption itself.
 */
package com.galretia.userinterface.uimain;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.TransferOptions;
import com.galretia.events.TrackCopyEvent;
import com.galretia.events.TrackCopyEventListener;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

/**
 * 
 * TrackCopyTask
 * 
 * Task copying a playlist track to a device.
 * 
 */
public final class TrackCopyTask implements ISyncable
{

    private IDeviceInstance device;
    private PlayListTrack track;
    /**
     * Set by cancel() and reset to false at the start of each run().
     */
    private boolean canceled = false;
    /**
     * True only while run() executes; the finally block clears it on every exit path.
     */
    private boolean running = false;

    private Vector<TrackCopyEventListener> eventListeners = new Vector<TrackCopyEventListener>();

    /**
     * TrackCopyTask constructor
     * 
     * @param device Device to copy the track to
     * 
     * @param track Track to copy
     */
    public TrackCopyTask(IDeviceInstance device, PlayListTrack track)
    {
	super();
	this.device = device;
	this.track = track;
    }

    public void addTrackCopyEventListener(TrackCopyEventListener listener)
    {
	eventListeners.add(listener);
    }

    @Override
    public IExecutionContext getExecCtxt()
    {
	// Unlike getItemId, this cast does not check the indicator's type.
	return (IExecutionContext) track.getProgressIndicator();
    }

    @Override
    public ItemIdentifier getItemId()
    {
	// The track's own identifier wins; otherwise fall back to the execution context's identifier,
	// or null.
	if (track.getIId() != null)
	    return track.getIId();
	if ((track.getProgressIndicator() != null) && (track.getProgressIndicator() instanceof IExecutionContext))
	    return ((IExecutionContext) track.getProgressIndicator()).getItemId();
	return null;
    }

    /**
     * @return the track
     */
    public PlayListTrack getPlaylistTrack()
    {
	return track;
    }

    /* (non-Javadoc)
     * @see com.galretia.interfaces.ISyncable#cancel()
     */
    @Override
    public void cancel()
    {
	canceled = true;
	// we must not only throw ExceptionInterrupt but also do finalization !!
	// ExceptionInterrupt and complete result message etc
	if (!isRunning())
	{
	    // When no run is active, nothing else will finalize the track, so cancel records the
	    // interrupt exception and the final progress call itself.
	    MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt",
		    null);
	    MessageStack.getInstance().addMessage(msgInfo);
	    ExceptionInterrupt ex = new ExceptionInterrupt();
	    ex.setMessageInfo(msgInfo);
	    ex.fillInStackTrace();
	    track.getProgressIndicator().addException(ex);

	    track
		    .getProgressIndicator()
		    .progress(1048576, 100L, 13);
	}

	// The progress indicator is interrupted whether or not the task is running.
	track.getProgressIndicator().interrupt();
    }

    /* (non-Javadoc)
     * @see com.galretia.interfaces.ISyncable#wasCanceled()
     */
    @Override
    public boolean wasCanceled()
    {
	return canceled;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
	canceled = false;
	try
	{
	    running = true;
	    // The copy overwrites silently unless the prompt feature is enabled.
	    boolean mustOverwrite = !SystemProperties.getInstance().hasFeaturePromptForOverwrite();

	    // The loop repeats only after a failed transfer that listeners did not abandon; a
	    // successful transfer breaks out, and a device that is null or not ready ends it.
	    while (device != null && device.isReadyToSynchronize())
	    {

		final MediaReference mediaref = track.getMediaReference();

		String fileNameOnDevice = device.getFileNameOnDevice(mediaref);

		// If spi is an ExecutionContext, it contains all info we need
		if (track.getProgressIndicator() instanceof IExecutionContext)
		{
		    IExecutionContext spi = (IExecutionContext) track.getProgressIndicator();
		    if (spi != null && spi.getDocState() != null)
		    {
			TransferOptions to = spi.getDocState().getTransferOptions();

			if (to != null)
			{
			    String destinationFolder = to.getDestinationFolder();
			    if (destinationFolder != null)
			    {
				// A trailing separator is ensured so the folder and the device file name join into
				// one valid path.
				destinationFolder = FileHelper.ensureLastFSEP(destinationFolder);
				track.setPathOnDevice(destinationFolder + fileNameOnDevice);
			    }
			}
		    }
		}

		// If we must prompt before overwriting and the file already exists,
		// ask the listeners what to do
		if (!mustOverwrite && device.fileExist(track))
		{
		    TrackCopyEvent evt = new TrackCopyEvent(this, 2);
		    evt.setFileName(fileNameOnDevice);
		    evt.fire(eventListeners);

		    // A reply of 2 or 0 abandons the copy before any transfer.
		    if (evt.todo == 2 || evt.todo == 0)
			return;

		    // Once listeners accept the overwrite, later retries in this loop do not ask again.
		    mustOverwrite = true;
		}
		try
		{
		    device.transfer(track);

		    // add the track to the device playlist
		    if ((track.getProgressIndicator() != null) && (track.getProgressIndicator() instanceof IExecutionContext))
		    {
			IExecutionContext spi = (IExecutionContext) track.getProgressIndicator();
			// The track is added to the playlist only if the transfer did not end with an
			// ExceptionInterrupt.
			if ((spi.getDocState() != null) &&
				(spi.getLastException() == null || !(spi.getLastException() instanceof ExceptionInterrupt)))
			{
			    PlayList playlist = spi.getDocState().getPlayList();
			    if (playlist != null)
			    {
				playlist.addTrack(track);
				device.writePlayListFile(playlist);
			    }
			}
		    }

		    break;
		} catch (ExceptionCantSyncFile ex)
		{
		    TrackCopyEvent evt = new TrackCopyEvent(this, ex);
		    evt.setFileName(fileNameOnDevice);
		    evt.fire(eventListeners);

		    // any other answer retries the copy
		    if (evt.todo == 2 || evt.todo == 0)
		    {
			if (track.getProgressIndicator() != null) {
			    if (track.getProgressIndicator() instanceof IExecutionContext) {
				IExecutionContext spi = (IExecutionContext) track.getProgressIndicator();
				// The context is marked as failed before giving up; any other reply loops back and
				// retries the transfer.
				spi.setSuccess(false);
			    }
			}
			
			return;
		    }
		}
	    }
	} finally
	{
	    // Exceptions other than ExceptionCantSyncFile propagate out of run(), and this still
	    // clears the flag.
	    running = false;
	}
    }

    /* (non-Javadoc)
     * @see com.galretia.interfaces.ISyncable#isRunning()
     */
    public boolean isRunning()
    {
	return running;
    }

    /**
     * @return the device
     */
    public IDeviceInstance getDevice()
    {
	return device;
    }

}
