package com.galretia.userinterface.cdrip;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;

/**
 * Extracts the selected tracks of an audio CD into a folder, one file per track
 * ("NN - title.wav", ".aiff" on Mac OS X).
 * <p>
 * Windows reads the CD with the native library; Mac OS X (and Linux) copy the track files of the
 * mounted audio CD folder. Each track reports its progress (phase 8388608) with its item
 * ("cdrip", "cd", track index) and a done event; the end of the whole rip is a done event without item.
 */
public final class CdRipTask extends AbstractProgressTask {

    /** Progress phase of the extraction */
    public static final int PHASERIP = 8388608;

    private CdInfo cdInfo;
    private String extractFolder;
    private boolean[] tracksToRip;

    /**
     * @param cdInfo the CD
     * @param extractFolder folder of the extracted files (ends with a separator)
     * @param tracksToRip tracks to extract (by index)
     */
    public CdRipTask(CdInfo cdInfo, String extractFolder, boolean[] tracksToRip) {
        super();
        this.cdInfo = cdInfo;
        this.extractFolder = extractFolder;
        this.tracksToRip = tracksToRip;
        setName("CdRipTask");
    }

    /**
     * Report the progress of a track (called by the native rip and by the copy of the track files).
     *
     * @param iid item of the track
     * @param phase phase
     * @param value progress value
     * @param type progress type (1 percent, 4 done, 8 error)
     */
    public void progress(ItemIdentifier iid, int phase, long value, int type) {
        setCurrentPhase(phase);
        ProgressEvent event = new ProgressEvent(this, iid, this);
        event.setProgressPhase(phase);
        event.setProgressValue(value);
        event.setProgressType(type);
        fireEvent(event);
    }

    protected void execute() {
        File[] trackFiles = null;
        for (int i = 0; i < tracksToRip.length; i++) {
            if (!tracksToRip[i]) {
                continue;
            }
            if (isInterrupted()) {
                return;
            }
            ItemIdentifier iid = new ItemIdentifier("cdrip", "cd", i);
            String dest = extractFolder + CdRipper.getTrackFileName(cdInfo, i) + (SystemProperties.isMac() ? ".aiff" : ".wav");
            progress(iid, PHASERIP, 0L, 1);
            try {
                if (SystemProperties.isWindows()) {
                    // CD track numbers start at 1
                    if (!JNIUtils.akripRipTrack(cdInfo.getDrivePath(), iid, i + 1, dest, this, PHASERIP)) {
                        throw newRipException(cdInfo.getDrivePath());
                    }
                } else {
                    // Mac OS X and Linux: the audio CD is a mounted folder of track files
                    if (trackFiles == null) {
                        trackFiles = listTrackFiles(cdInfo.getDrivePath());
                    }
                    if (i >= trackFiles.length) {
                        throw newRipException(cdInfo.getDrivePath());
                    }
                    FileHelper.standardCopyForCDRip(iid, trackFiles[i].getAbsolutePath(), dest, this, PHASERIP);
                }
                if (isInterrupted()) {
                    return;
                }
                progress(iid, PHASERIP, 100L, 5);
            } catch (ExceptionInterrupt e) {
                FileHelper.fileDelete(dest);
                return;
            } catch (ExceptionCantCopyFile e) {
                failed(iid, newRipException(dest), e);
                return;
            } catch (ExceptionCantRipCd e) {
                failed(iid, e, null);
                return;
            }
        }
        // end of the rip
        progress(null, PHASERIP, 100L, 5);
    }

    /**
     * A track failed: report it, then end the rip
     */
    private void failed(ItemIdentifier iid, ExceptionCantRipCd e, Exception cause) {
        if (cause != null) {
            e.initCause(cause);
            MessageStack.getInstance().addException(cause);
        }
        addException(e);
        progress(iid, PHASERIP, 100L, 12);
        progress(null, PHASERIP, 100L, 5);
    }

    private static ExceptionCantRipCd newRipException(String detail) {
        MessageInfo info = new MessageInfo(2, "ERR-DD-RIP001", "$err.CdRipError", detail);
        MessageStack.getInstance().addMessage(info);
        ExceptionCantRipCd e = new ExceptionCantRipCd();
        e.setMessageInfo(info);
        e.fillInStackTrace();
        return e;
    }

    /**
     * @param folder the mounted audio CD
     * @return its audio track files in track order
     * @throws ExceptionCantRipCd when the folder cannot be read
     */
    private static File[] listTrackFiles(String folder) throws ExceptionCantRipCd {
        File[] tracks = CdInfo.getTrackFiles(folder);
        if (tracks == null) {
            throw newRipException(folder);
        }
        return tracks;
    }
}
