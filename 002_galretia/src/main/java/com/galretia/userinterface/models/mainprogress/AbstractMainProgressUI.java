package com.galretia.userinterface.models.mainprogress;

import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Common part of the queue views: follows MainProgress and redraws on the UI thread.
 */
abstract class AbstractMainProgressUI implements IMainProgressUI {

    private MainEditorUI mainEditor;
    private Composite parent;

    private final MainProgress.QueueListener listener = new MainProgress.QueueListener() {
        public void queueChanged() {
            asyncUpdate(null);
        }

        public void progress(ProgressEvent event) {
            asyncUpdate(event);
        }
    };

    public final void init(MainEditorUI editor, Composite composite) {
        this.mainEditor = editor;
        this.parent = composite;
        createUI(composite);
        update(null);
    }

    public final void registerListeners() {
        MainProgress.getInstance().removeQueueListener(listener);
        MainProgress.getInstance().addQueueListener(listener);
    }

    public final void unregisterListeners() {
        MainProgress.getInstance().removeQueueListener(listener);
    }

    protected final MainEditorUI getMainEditor() {
        return mainEditor;
    }

    private void asyncUpdate(final ProgressEvent event) {
        if (parent == null || parent.isDisposed()) {
            return;
        }
        Display display = parent.getDisplay();
        display.asyncExec(new Runnable() {
            public void run() {
                if (!parent.isDisposed()) {
                    update(event);
                }
            }
        });
    }

    /**
     * @return the text telling where an element is
     */
    protected static String getStateText(QueueElement element) {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        switch (element.getState()) {
        case QueueElement.STATE_COPY:
            return messages.getMessage("$ui.Copying");
        case QueueElement.STATE_DONE:
            if (element.isCanceled()) {
                return messages.getMessage("$ui.Cancel");
            }
            return messages.getMessage(element.isSuccess() ? "$ui.OK" : "$ui.Error");
        default:
            return messages.getMessage("$ui.Waiting");
        }
    }

    /**
     * @return the text of a progress event (the phase, and the percentage or size)
     */
    protected static String getProgressText(ProgressEvent event) {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        String text;
        switch (event.getProgressPhase()) {
        case 256:
            text = messages.getMessage("$ui.Downloading");
            break;
        case 4096:
        case 65536:
            text = messages.getMessage("$ui.Transforming");
            break;
        case 1048576:
            text = messages.getMessage("$ui.Copying");
            break;
        default:
            text = messages.getMessage("$ui.Waiting");
            break;
        }
        if ((event.getProgressType() & 4) == 0 && event.getProgressValue() > 0) {
            if ((event.getProgressType() & 2) == 2) {
                text += " " + messages.getShortSize(event.getProgressValue());
            }
            else {
                text += " " + event.getProgressValue() + "%";
            }
        }
        return text;
    }

    /** build the widgets */
    protected abstract void createUI(Composite composite);

    /**
     * Redraw (UI thread).
     * @param event the progress that caused it, null when the queue changed
     */
    protected abstract void update(ProgressEvent event);
}
