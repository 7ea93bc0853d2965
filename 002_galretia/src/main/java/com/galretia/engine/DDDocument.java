package com.galretia.engine;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.basetype.RSSParserDOM;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.tools.FFmpegInfoTool;
import com.galretia.dataoutputs.tools.FFmpegTransformerTool;
import com.galretia.dataoutputs.tools.IStreamTransformerTool;
import com.galretia.dataoutputs.tools.ImageTransformerTool;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateEvent;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.CacheManager;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.Syncher;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A wallet document loaded for execution (see DocumentLoader): its flows are refreshed (feeds read,
 * history updated), their selected items rendered (downloaded, written or taken as they are, then
 * transcoded when the device cannot take them) on a Syncher queue, and the listeners are told by
 * ProgressEvents, DocumentStateEvents (flow history updated, item rendered, item/flow/wallet synchronised)
 * and ErrorStateEvents.<br>
 * The copy to the device is not done here: when a job of the sync queue ends with a result, the main
 * window copies it (TrackCopyTask), reporting through the execution context of the item, which tells
 * the document when the copy ends.
 */
public final class DDDocument {

    /** phase of the downloads */
    public static final int PHASE_DOWNLOAD = 256;
    /** phase of the writing of a text item */
    public static final int PHASE_RENDER = 4096;
    /** phase of the transcoding */
    public static final int PHASE_TRANSFORM = 65536;

    private String walletId;
    private String name;
    private String deviceId;
    private Vector<FlowInstance> flows = new Vector<FlowInstance>();
    private DocState docState = new DocState();
    private Vector<StateListener> listeners = new Vector<StateListener>();
    private GalreTiaException loadError = null;

    /** device of the current execution */
    private IDeviceInstance device;
    /** queue of the current execution */
    private Syncher syncher;
    /** next position given to a rendered item */
    private int nextPos = 0;

    /** per flow uid: synchronisation bookkeeping (sync executions only) */
    private Hashtable<String, FlowSyncState> syncStates = new Hashtable<String, FlowSyncState>();
    private int flowsEnded = 0;
    private boolean anyFlowFailed = false;

    /** what is known of the synchronisation of a flow */
    private static final class FlowSyncState {
        private ExecutionContext flowContext;
        private boolean refreshed = false;
        private int toSync = 0;
        private int ended = 0;
        private boolean failed = false;
        private boolean done = false;
    }

    DDDocument(String walletId) {
        this.walletId = walletId;
    }

    /* ---------------------------------------------------------------- document */

    /** @return the id of the wallet of the document */
    public String getWalletId() {
        return walletId;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /** @return the id of the device the wallet was made for */
    public String getDeviceId() {
        return deviceId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    void addFlow(FlowInstance flow) {
        flows.add(flow);
    }

    /** @return the flows of the document */
    public Vector<FlowInstance> getFlows() {
        return flows;
    }

    void setLoadError(GalreTiaException loadError) {
        this.loadError = loadError;
    }

    public DocState getDocState() {
        return docState;
    }

    public void setForRefresh(boolean forRefresh) {
        docState.setForRefresh(forRefresh);
    }

    public void setForSync(boolean forSync) {
        docState.setForSync(forSync);
    }

    public void setSyncAllWallet(boolean syncAllWallet) {
        docState.setSyncAllWallet(syncAllWallet);
    }

    public void setPlayOnExecute(boolean playOnExecute) {
        docState.setPlayOnExecute(playOnExecute);
    }

    /**
     * @param listener a ProgressListener, DocumentStateListener or ErrorStateListener
     */
    public void addEventListener(StateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    void fireEvent(StateEvent event) {
        event.fire(new Vector<StateListener>(listeners));
    }

    private void fireState(int type, ExecutionContext ctx) {
        fireEvent(new DocumentStateEvent(this, ctx.getItemId(), type, ctx));
    }

    /* ---------------------------------------------------------------- execution */

    /**
     * Execute the document on the synchronisation queue: refresh the feeds of the flows, then render their
     * selected items when the document is for refresh or sync (the main window copies the results of a sync).
     * @param target the device the items go to (the local computer for a plain refresh)
     */
    public void execute(DeviceInstance target) {
        start(target, SystemProperties.getInstance().getSyncherSync());
    }

    /**
     * Render the selected items of the document for playing, on the play queue (the feeds are not read again:
     * the items are in the history). The listeners play the result when told the item is rendered.
     * @param playerDevice the device of the player (the items it can't play are transcoded)
     */
    public void executePlay(DeviceInstance playerDevice) {
        docState.setPlayOnExecute(true);
        start(playerDevice, SystemProperties.getInstance().getSyncherPlay());
    }

    private void start(IDeviceInstance target, Syncher queue) {
        device = target;
        syncher = queue;
        docState.setFlowCount(flows.size());
        if (loadError != null) {
            ExecutionContext ctx = walletContext();
            ctx.addException(loadError);
            ctx.setSuccess(false);
            ErrorStateEvent event = new ErrorStateEvent(this, ctx.getItemId(), ctx);
            event.setException(loadError);
            fireEvent(event);
            return;
        }
        for (int i = 0; i < flows.size(); i++) {
            FlowInstance flow = flows.elementAt(i);
            ExecutionContext ctx = new ExecutionContext(this, device, flow, flow.getFlowId(), String.valueOf(i));
            if (docState.isForSync()) {
                FlowSyncState state = new FlowSyncState();
                state.flowContext = ctx;
                syncStates.put(flow.getUniqueId(), state);
            }
            if (flow.isFeed() && !docState.isPlayOnExecute()) {
                syncher.executeJob(new DocumentJob(this, DocumentJob.REFRESH, ctx, null));
            }
            else {
                startItems(ctx);
            }
        }
    }

    private ExecutionContext walletContext() {
        return new ExecutionContext(this, device, null, new ItemIdentifier(walletId), "0");
    }

    /**
     * Refresh job of a flow: read its feed, update its history, then go on with its items.
     */
    void refreshFlow(ExecutionContext ctx) {
        FlowInstance flow = ctx.getFlowInstance();
        try {
            String url = flow.getInput(FlowInstance.MAININPUT);
            if (url == null || url.length() == 0) {
                throw newException(new ExceptionCantLoadFlowHistory(), "ERR-DD-FIL001", "$err.CantOpenFile", flow.getName());
            }
            ctx.progress(PHASE_DOWNLOAD, 0L, 1);
            String local = CacheManager.getInstance().download(url, ctx, true);
            RSSChannel channel = new RSSChannel();
            new RSSParserDOM(channel).parse(new File(local), url);
            if (ctx.isInterrupted()) {
                throw interrupted();
            }
            flow.getHistory().update(channel, flow.isKeepSource());
            ctx.progress(PHASE_DOWNLOAD, 100L, 5);
        }
        catch (GalreTiaException e) {
            failed(ctx, e);
            flowRefreshed(flow, 0, false);
            return;
        }
        catch (RuntimeException e) {
            failed(ctx, wrap(new ExceptionCantLoadFlowHistory(), e, flow.getName()));
            flowRefreshed(flow, 0, false);
            return;
        }
        startItems(ctx);
    }

    /**
     * The history of the flow is known: tell the listeners, then queue the rendering of its selected items
     * when the document is for refresh, sync or play.
     */
    private void startItems(ExecutionContext flowCtx) {
        FlowInstance flow = flowCtx.getFlowInstance();
        fireState(DocumentStateEvent.FLOWHISTORYUPDATED, flowCtx);
        int count = 0;
        if (docState.isForRefresh() || docState.isForSync() || docState.isPlayOnExecute()) {
            Vector<FlowHistoryItem> items = flow.getHistory().getItems();
            for (int i = 0; i < items.size(); i++) {
                FlowHistoryItem item = items.elementAt(i);
                if (item.isSelected()) {
                    ExecutionContext ctx = new ExecutionContext(this, device, flow, flow.getItemId(item.getUid()),
                            String.valueOf(newPos()));
                    count++;
                    syncher.executeJob(new DocumentJob(this, DocumentJob.RENDER, ctx, item));
                }
            }
        }
        flowRefreshed(flow, count, true);
    }

    private synchronized int newPos() {
        return nextPos++;
    }

    /**
     * Render job of a history item: get its file (media file as it is, episode downloaded into the podcast cache,
     * news written as a text file), transcode it if the device can't take it, and keep it as the result when
     * it is to be copied or played.
     */
    void renderItem(ExecutionContext ctx, FlowHistoryItem item) {
        FlowInstance flow = ctx.getFlowInstance();
        boolean delivered = false;
        try {
            String path;
            if (FlowInstance.PODCAST.equals(flow.getRefId())) {
                path = downloadEnclosure(ctx, flow, item);
            }
            else if (FlowInstance.RSS.equals(flow.getRefId())) {
                path = writeNews(ctx, flow, item);
            }
            else {
                path = item.getFile();
                if (path == null || path.length() == 0) {
                    path = flow.getInput(FlowInstance.MAININPUT);
                }
                if (path == null || !FileHelper.fileExist(path)) {
                    throw newException(new ExceptionCantTransformStream(), "ERR-DD-FIL001", "$err.CantOpenFile", path);
                }
            }
            item.setFile(path);
            if (ctx.isInterrupted()) {
                throw interrupted();
            }

            Stream result = new Stream(path);
            MediaReference reference = result.getMediaReference();
            if (reference != null) {
                setTags(reference, flow, item);
                if (docState.isForSync() || docState.isPlayOnExecute()) {
                    result = transformForDevice(ctx, result);
                }
            }
            if ((docState.isForSync() || docState.isPlayOnExecute()) && result.getMediaReference() != null) {
                ctx.setFinalResult(new DataResultUnit(result));
                delivered = docState.isForSync();
            }
            ctx.setSuccess(true);
            ctx.progress(ctx.getCurrentPhase(), 100L, delivered ? 1 : 5);
            fireState(DocumentStateEvent.ITEMRENDERED, ctx);
        }
        catch (GalreTiaException e) {
            failed(ctx, e);
        }
        catch (RuntimeException e) {
            failed(ctx, wrap(new ExceptionCantTransformStream(), e, item.getFile()));
        }
        if (!delivered) {
            itemEnded(flow, ctx.isSuccess());
        }
    }

    /**
     * Download the enclosure of an episode into the podcast cache (one folder a flow and an item, so that
     * episodes with the same file name don't meet).
     * @return the local file
     */
    private String downloadEnclosure(ExecutionContext ctx, FlowInstance flow, FlowHistoryItem item) throws GalreTiaException {
        RSSItem rss = item.getRssItem();
        String url = rss.getEnclosureURL();
        if (url == null || url.length() == 0) {
            throw newException(new ExceptionCantTransformStream(), "ERR-DD-FIL001", "$err.CantOpenFile", item.getTitle());
        }
        String folder = SystemProperties.getInstance().getPodcachePath() + FileHelper.cleanupFileName(flow.getUniqueId(), 0)
                + File.separatorChar + item.getUid() + File.separatorChar;
        FileHelper.checkAndCreate(folder);
        String urlPath = url;
        if (urlPath.indexOf('?') >= 0) {
            urlPath = urlPath.substring(0, urlPath.indexOf('?'));
        }
        String fileName = FileHelper.genFileNameFromURL(urlPath, "");
        if (fileName.length() == 0) {
            fileName = "episode" + item.getUid();
        }
        if (FileHelper.getFileExtension(fileName).length() == 0
                || !AllowedExtensions.isAllowed(FileHelper.getFileExtension(fileName))) {
            String ext = extensionOfType(rss.getEnclosureTypeString());
            if (ext != null) {
                fileName = fileName + "." + ext;
            }
        }
        String dest = folder + fileName;
        ctx.progress(PHASE_DOWNLOAD, 0L, 1);
        DownloadFileFromURL.download(url, dest, rss.getEnclosureLength(), ctx, true);
        return dest;
    }

    /**
     * @param mime MIME type of an enclosure
     * @return the usual file extension of it, null if unknown
     */
    private static String extensionOfType(String mime) {
        if (mime == null) {
            return null;
        }
        String type = mime.toLowerCase();
        if (type.indexOf("mpeg") >= 0 && type.startsWith("audio")) {
            return "mp3";
        }
        if (type.indexOf("mp4") >= 0 || type.indexOf("m4a") >= 0) {
            return type.startsWith("audio") ? "m4a" : "mp4";
        }
        if (type.indexOf("ogg") >= 0) {
            return "ogg";
        }
        if (type.indexOf("wav") >= 0) {
            return "wav";
        }
        if (type.indexOf("wma") >= 0) {
            return "wma";
        }
        if (type.indexOf("wmv") >= 0 || type.indexOf("asf") >= 0) {
            return "wmv";
        }
        if (type.indexOf("avi") >= 0) {
            return "avi";
        }
        if (type.indexOf("quicktime") >= 0) {
            return "mov";
        }
        if (type.indexOf("jpeg") >= 0) {
            return "jpg";
        }
        if (type.indexOf("png") >= 0) {
            return "png";
        }
        if (type.startsWith("video/mpeg")) {
            return "mpg";
        }
        return null;
    }

    /**
     * Write a news of an RSS flow as a text file (title, date, subtitle, summary, link) in the podcast cache.
     * @return the text file
     */
    private String writeNews(ExecutionContext ctx, FlowInstance flow, FlowHistoryItem item) throws GalreTiaException {
        RSSItem rss = item.getRssItem();
        String folder = SystemProperties.getInstance().getPodcachePath() + FileHelper.cleanupFileName(flow.getUniqueId(), 0)
                + File.separatorChar;
        FileHelper.checkAndCreate(folder);
        String title = item.getTitle() == null ? "" : item.getTitle();
        String fileName = FileHelper.cleanupFileName(title, FileHelper.MAXFILENAMELENGTH);
        if (fileName.length() == 0) {
            fileName = "news";
        }
        String dest = folder + item.getUid() + "_" + fileName + ".txt";
        ctx.progress(PHASE_RENDER, 0L, 1);
        String nl = System.getProperty("line.separator");
        StringBuffer text = new StringBuffer();
        text.append(title).append(nl);
        if (rss.getDate() != null) {
            text.append(LocaleMessageManager.getInstance().getUserDateTimeString(rss.getDate())).append(nl);
        }
        text.append(nl);
        if (rss.getSubtitle() != null) {
            text.append(rss.getSubtitle()).append(nl).append(nl);
        }
        if (rss.getSummary() != null) {
            text.append(rss.getSummary()).append(nl).append(nl);
        }
        if (rss.getLink() != null) {
            text.append(rss.getLink()).append(nl);
        }
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8");
            out.write(text.toString());
        }
        catch (IOException e) {
            ExceptionCantTransformStream ex = newException(new ExceptionCantTransformStream(), "ERR-DD-FIL001",
                    "$err.CantOpenFile", dest);
            ex.initCause(e);
            throw ex;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    MessageStack.getInstance().addException(e);
                }
            }
        }
        return dest;
    }

    /**
     * Tags of the file of an item: those of the file itself, with the title given by the user and the name of
     * the feed for episodes and news.
     */
    private void setTags(MediaReference reference, FlowInstance flow, FlowHistoryItem item) {
        try {
            reference.loadTags(false);
        }
        catch (ExceptionCantParseMediaFile e) {
            MessageStack.getInstance().addException(e);
        }
        if (!flow.isFeed()) {
            return;
        }
        String channelTitle = flow.getHistory().getChannel().getTitle();
        if (channelTitle == null || channelTitle.length() == 0) {
            channelTitle = flow.getName();
        }
        if (channelTitle != null) {
            reference.setPodcastName(channelTitle);
            if (reference.getAlbum() == null || reference.getAlbum().length() == 0) {
                reference.setAlbum(channelTitle);
            }
        }
        if (item.getCustomTitle() != null && item.getCustomTitle().length() > 0) {
            reference.setTitle(item.getCustomTitle());
        }
        else if ((reference.getTitle() == null || reference.getTitle().length() == 0) && item.getTitle() != null) {
            reference.setTitle(item.getTitle());
        }
        if (item.getRssItem().getSummary() != null
                && (reference.getDescription() == null || reference.getDescription().length() == 0)) {
            reference.setDescription(item.getRssItem().getSummary());
        }
    }

    /**
     * Transcode a file the device can't take into the format the device is set for.
     * @return the stream to give to the device (the source itself when it can take it)
     */
    private Stream transformForDevice(ExecutionContext ctx, Stream source) throws GalreTiaException {
        if (device == null || device.getDeviceFormat() == null) {
            return source;
        }
        String path = source.getFileReference();
        String ext = FileHelper.getFileExtension(path);
        OutputType type;
        if (AllowedExtensions.containsImage(ext, true)) {
            type = OutputType.Image;
        }
        else if (AllowedExtensions.containsVideo(ext, true)) {
            type = OutputType.Video;
        }
        else if (AllowedExtensions.containsAudio(ext, true)) {
            type = OutputType.Audio;
        }
        else {
            return source;
        }
        DeviceFormat format = device.getDeviceFormat();
        Vector<MediaFileContainer> supported = format.getSupported(type);
        if (supported.isEmpty()) {
            // the device declares no format of this kind: it gets the file as it is
            return source;
        }
        for (int i = 0; i < supported.size(); i++) {
            if (AllowedExtensions.compareExtension(supported.elementAt(i).getExtension(), ext)) {
                return source;
            }
        }
        DeviceMediaConfig config = device.getMediaConfig();
        MediaFileContainer target = null;
        String chosen = (config == null) ? null : config.getFileContainerFormat(type);
        for (int i = 0; i < supported.size() && target == null; i++) {
            if (supported.elementAt(i).getName().equals(chosen)) {
                target = supported.elementAt(i);
            }
        }
        for (int i = 0; i < supported.size() && target == null; i++) {
            if (supported.elementAt(i).isEncodable()) {
                target = supported.elementAt(i);
            }
        }
        if (target == null) {
            target = supported.elementAt(0);
        }

        String tempFolder = SystemProperties.getInstance().getTempPath() + newPos() + File.separatorChar;
        FileHelper.checkAndCreate(tempFolder);
        String targetPath = tempFolder
                + FileHelper.changeFileExtension(FileHelper.getFileNameFromPath(path), target.getExtension());
        Stream result = new Stream(targetPath);
        IStreamTransformerTool tool;
        MediaFileContainer sourceInfo = null;
        if (type == OutputType.Image) {
            tool = new ImageTransformerTool();
        }
        else {
            sourceInfo = new FFmpegInfoTool().getFileContainer(source);
            if (sourceInfo == null) {
                throw newException(new ExceptionCantTransformStream(), "ERR-DD-OUT001", "$err.TransformError", path);
            }
            tool = new FFmpegTransformerTool();
        }
        ctx.progress(PHASE_TRANSFORM, 0L, 1);
        if (!tool.doTransform(source, result, target, ctx, sourceInfo, config) || !FileHelper.fileExist(targetPath)) {
            if (ctx.getLastException() != null) {
                throw ctx.getLastException();
            }
            throw newException(new ExceptionCantTransformStream(), "ERR-DD-OUT001", "$err.TransformError", path);
        }
        if (result.getMediaReference() != null && source.getMediaReference() != null) {
            result.getMediaReference().copyAttributes(source.getMediaReference());
        }
        return result;
    }

    /* ---------------------------------------------------------------- errors */

    private static <T extends GalreTiaException> T newException(T ex, String code, String cause, String detail) {
        MessageInfo info = new MessageInfo(2, code, cause, detail);
        MessageStack.getInstance().addMessage(info);
        ex.setMessageInfo(info);
        ex.fillInStackTrace();
        return ex;
    }

    private static GalreTiaException wrap(GalreTiaException ex, RuntimeException cause, String detail) {
        MessageStack.getInstance().addException(cause);
        newException(ex, "ERR-DD-ERR001", "$err.GenericError", detail);
        ex.initCause(cause);
        return ex;
    }

    private static ExceptionInterrupt interrupted() {
        return newException(new ExceptionInterrupt(), "ERR-DD-INT001", "$err.UserInterrupt", null);
    }

    /**
     * The item of the context failed: record the error, report the end in error and tell the error listeners.
     */
    private void failed(ExecutionContext ctx, GalreTiaException e) {
        MessageStack.getInstance().addException(e);
        ctx.addException(e);
        ctx.setSuccess(false);
        ctx.setFinalResult(null);
        ctx.progress(ctx.getCurrentPhase(), 100L, (e instanceof ExceptionInterrupt) ? 13 : 12);
        ErrorStateEvent event = new ErrorStateEvent(this, ctx.getItemId(), ctx);
        event.setException(e);
        fireEvent(event);
    }

    /* ---------------------------------------------------------------- synchronisation bookkeeping */

    /**
     * A job was cancelled before it started.
     */
    void jobCanceled(ExecutionContext ctx, boolean refresh) {
        if (refresh) {
            flowRefreshed(ctx.getFlowInstance(), 0, false);
        }
        else {
            itemEnded(ctx.getFlowInstance(), false);
        }
    }

    /**
     * The copy of a rendered item to the device ended (reported through its execution context).
     */
    void itemCopyEnded(ExecutionContext ctx, boolean ok) {
        if (ok) {
            fireState(DocumentStateEvent.ITEMSYNCHED, ctx);
        }
        itemEnded(ctx.getFlowInstance(), ok);
    }

    private void flowRefreshed(FlowInstance flow, int toSync, boolean ok) {
        FlowSyncState state = (flow == null) ? null : syncStates.get(flow.getUniqueId());
        if (state == null) {
            return;
        }
        synchronized (this) {
            state.refreshed = true;
            state.toSync = toSync;
            state.failed |= !ok;
        }
        checkFlowEnd(state);
    }

    private void itemEnded(FlowInstance flow, boolean ok) {
        FlowSyncState state = (flow == null) ? null : syncStates.get(flow.getUniqueId());
        if (state == null) {
            return;
        }
        synchronized (this) {
            state.ended++;
            state.failed |= !ok;
        }
        checkFlowEnd(state);
    }

    /**
     * Fire flowSynched when all the items of a flow are copied, and walletSynched when all the flows are.
     */
    private void checkFlowEnd(FlowSyncState state) {
        boolean flowSynched = false;
        boolean walletSynched = false;
        synchronized (this) {
            if (state.done || !state.refreshed || state.ended < state.toSync) {
                return;
            }
            state.done = true;
            flowsEnded++;
            anyFlowFailed |= state.failed;
            flowSynched = !state.failed;
            walletSynched = (flowsEnded == flows.size()) && !anyFlowFailed;
        }
        if (flowSynched) {
            fireState(DocumentStateEvent.FLOWSYNCHED, state.flowContext);
        }
        if (walletSynched) {
            fireState(DocumentStateEvent.WALLETSYNCHED, walletContext());
        }
    }
}
