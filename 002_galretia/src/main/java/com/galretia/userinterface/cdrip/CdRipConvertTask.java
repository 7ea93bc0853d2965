package com.galretia.userinterface.cdrip;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.tools.FFmpegInfoTool;
import com.galretia.dataoutputs.tools.FFmpegTransformerTool;
import com.galretia.engine.DocState;
import com.galretia.engine.FlowInstance;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

/**
 * Converts one ripped (or recorded) WAV track into the audio format chosen for the device of the
 * converter. Run by the queue of a CdRipConverter; its progress (phase 65536) carries the item of
 * the track, and its final result is the converted stream.
 */
public final class CdRipConvertTask extends AbstractProgressTask implements IExecutionContext, ISyncable {

    /** Progress phase of the conversion */
    public static final int PHASETRANSFORM = 65536;

    private ItemIdentifier itemId;
    private Stream source;
    private DeviceInstance device = null;
    private DataResultUnit finalResult = null;
    private boolean success = false;

    /**
     * @param itemId item of the track
     * @param source the WAV track (with its tags in its media reference)
     */
    public CdRipConvertTask(ItemIdentifier itemId, Stream source) {
        super();
        this.itemId = itemId;
        this.source = source;
    }

    /**
     * @param device device whose audio format the track is converted to (set by the converter)
     */
    void setDevice(DeviceInstance device) {
        this.device = device;
    }

    /**
     * Report the progress of an item of this task.
     *
     * @param iid the item
     * @param phase the phase
     * @param value progress value
     * @param type progress type (1 percent, 2 value, 4 done, 8 error)
     */
    public void progressItem(ItemIdentifier iid, int phase, long value, int type) {
        setCurrentPhase(phase);
        ProgressEvent event = new ProgressEvent(this, iid, this);
        event.setProgressPhase(phase);
        event.setProgressValue(value);
        event.setProgressType(type);
        fireEvent(event);
    }

    protected void execute() {
        try {
            if (isInterrupted()) {
                throw newException(new ExceptionInterrupt(), "ERR-DD-INT001", "$err.UserInterrupt");
            }
            Stream result = convert();
            finalResult = new DataResultUnit(result);
            success = true;
            progressItem(itemId, PHASETRANSFORM, 100L, 5);
        } catch (GalreTiaException e) {
            MessageStack.getInstance().addException(e);
            addException(e);
            success = false;
            finalResult = null;
            progressItem(itemId, PHASETRANSFORM, 100L, (e instanceof ExceptionInterrupt) ? 13 : 12);
        }
    }

    /**
     * @return the audio format of the device to convert to, null to keep the track as it is
     */
    private MediaFileContainer getTargetContainer() {
        if (device == null || device.getDeviceFormat() == null) {
            return null;
        }
        Vector<MediaFileContainer> supported = device.getDeviceFormat().getSupported(OutputType.Audio);
        String chosen = (device.getMediaConfig() == null) ? null : device.getMediaConfig().getAudioFileContainerFormat();
        for (int i = 0; i < supported.size(); i++) {
            if (supported.elementAt(i).getName().equals(chosen)) {
                return supported.elementAt(i);
            }
        }
        for (int i = 0; i < supported.size(); i++) {
            if (supported.elementAt(i).isEncodable()) {
                return supported.elementAt(i);
            }
        }
        return null;
    }

    private Stream convert() throws GalreTiaException {
        String path = source.getFileReference();
        MediaFileContainer target = getTargetContainer();
        if (target == null || AllowedExtensions.compareExtension(target.getExtension(), FileHelper.getFileExtension(path))) {
            return source;
        }
        String targetPath = SystemProperties.getInstance().getTempPath()
                + FileHelper.changeFileExtension(FileHelper.getFileNameFromPath(path), target.getExtension());
        Stream result = new Stream(targetPath);
        MediaFileContainer sourceInfo = new FFmpegInfoTool().getFileContainer(source);
        if (sourceInfo == null) {
            throw newException(new ExceptionCantTransformStream(), "ERR-DD-OUT001", "$err.TransformError", path);
        }
        if (!new FFmpegTransformerTool().doTransform(source, result, target, new ItemProgress(), sourceInfo,
                device.getMediaConfig()) || !FileHelper.fileExist(targetPath)) {
            if (getLastException() != null) {
                throw getLastException();
            }
            throw newException(new ExceptionCantTransformStream(), "ERR-DD-OUT001", "$err.TransformError", path);
        }
        if (isInterrupted()) {
            FileHelper.fileDelete(targetPath);
            throw newException(new ExceptionInterrupt(), "ERR-DD-INT001", "$err.UserInterrupt");
        }
        if (result.getMediaReference() != null && source.getMediaReference() != null) {
            result.getMediaReference().copyAttributes(source.getMediaReference());
        }
        return result;
    }

    private static <T extends GalreTiaException> T newException(T e, String code, String cause) {
        return newException(e, code, cause, null);
    }

    private static <T extends GalreTiaException> T newException(T e, String code, String cause, String detail) {
        MessageInfo info = new MessageInfo(2, code, cause, detail);
        MessageStack.getInstance().addMessage(info);
        e.setMessageInfo(info);
        e.fillInStackTrace();
        return e;
    }

    /* IExecutionContext / ISyncable ------------------------------------------ */

    public IExecutionContext getExecCtxt() {
        return this;
    }

    public ItemIdentifier getItemId() {
        return itemId;
    }

    public IDeviceInstance getDevice() {
        return device;
    }

    public DocState getDocState() {
        return null;
    }

    public FlowInstance getFlowInstance() {
        return null;
    }

    public DataResultUnit getFinalResult() {
        return finalResult;
    }

    /**
     * @return the track number (position in the playlist copied to the device)
     */
    public String getPos() {
        if (itemId == null || itemId.getFlowHistoryItemId() < 0) {
            return "1";
        }
        return String.valueOf(itemId.getFlowHistoryItemId() + 1);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Progress given to the transformer: reported with the item of the task
     */
    private final class ItemProgress implements ProgressIndicator {

        public void progress(int phase, long value, int type) {
            progressItem(itemId, phase, value, type & ~4);
        }

        public void progress(String description, long value, int type) {
            progressItem(itemId, getCurrentPhase(), value, type & ~4);
        }

        public void progressInc(int increment) {
            CdRipConvertTask.this.progressInc(increment);
        }

        public int getCurrentPhase() {
            return CdRipConvertTask.this.getCurrentPhase();
        }

        public void setProgressMax(long maximum) {
            CdRipConvertTask.this.setProgressMax(maximum);
        }

        public long getProgressMax() {
            return CdRipConvertTask.this.getProgressMax();
        }

        public void addException(GalreTiaException value) {
            CdRipConvertTask.this.addException(value);
        }

        public GalreTiaException getLastException() {
            return CdRipConvertTask.this.getLastException();
        }

        public boolean isInterrupted() {
            return CdRipConvertTask.this.isInterrupted();
        }

        public void interrupt() {
            CdRipConvertTask.this.interrupt();
        }
    }
}
