package com.galretia.userinterface.models.mainprogress;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.MainProgressEvent;
import com.galretia.events.MainProgressListener;
import com.galretia.events.ProgressEvent;

import java.util.Vector;

/**
 * The job queue as the queue window shows it: the items sent to the synchronisation and copy queues,
 * their progress and how they ended. Fed by the main window (Syncher listeners) and the media lists
 * (progress events).
 */
public final class MainProgress {

    /**
     * Listener of the views: the queue changed, or an item progressed.
     */
    public interface QueueListener {
        /** an element was added or changed its state */
        void queueChanged();

        /** progress of an item (phase, value, type as in ProgressEvent) */
        void progress(ProgressEvent event);
    }

    private static MainProgress instance = null;

    private Vector<QueueElement> elements = new Vector<QueueElement>();
    private Vector<MainProgressListener> listeners = new Vector<MainProgressListener>();
    private Vector<QueueListener> queueListeners = new Vector<QueueListener>();
    /** all the jobs ended: the next job starts a new list */
    private boolean finished = false;

    private MainProgress() {
    }

    public static synchronized MainProgress getInstance() {
        if (instance == null) {
            instance = new MainProgress();
        }
        return instance;
    }

    public void addMainProgressListener(MainProgressListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeMainProgressListener(MainProgressListener listener) {
        listeners.remove(listener);
    }

    public void addQueueListener(QueueListener listener) {
        if (listener != null) {
            queueListeners.add(listener);
        }
    }

    public void removeQueueListener(QueueListener listener) {
        queueListeners.remove(listener);
    }

    /** @return a copy of the elements, in the order they were added */
    public synchronized Vector<QueueElement> getElements() {
        return new Vector<QueueElement>(elements);
    }

    /** @return the number of elements that ended */
    public synchronized int getEndedCount() {
        int count = 0;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.elementAt(i).getState() == QueueElement.STATE_DONE) {
                count++;
            }
        }
        return count;
    }

    /** an item was added to the synchronisation queue */
    public void addSyncJob(QueueElement element) {
        add(element, QueueElement.STATE_SYNC);
    }

    /** an item was added to the copy queue */
    public void addCopyJob(QueueElement element) {
        add(element, QueueElement.STATE_COPY);
    }

    private void add(QueueElement element, int state) {
        synchronized (this) {
            if (finished) {
                elements.clear();
                finished = false;
            }
            QueueElement known = find(element.getItemIdentifier());
            if (known != null) {
                known.setState(state);
            }
            else {
                element.setState(state);
                elements.add(element);
            }
        }
        fireQueueChanged();
    }

    /**
     * The synchronisation job of an item ended; a successful item goes on to the copy queue (the copy job
     * is announced separately).
     */
    public void endSyncJob(ItemIdentifier id, boolean success, boolean canceled) {
        synchronized (this) {
            QueueElement element = find(id);
            if (element == null || element.getState() != QueueElement.STATE_SYNC) {
                return;
            }
            if (!success || canceled) {
                element.setEnd(success, canceled);
            }
        }
        fireQueueChanged();
    }

    /** the copy of an item ended */
    public void endCopyJob(ItemIdentifier id, boolean success, boolean canceled) {
        synchronized (this) {
            QueueElement element = find(id);
            if (element == null) {
                return;
            }
            element.setEnd(success, canceled);
        }
        fireQueueChanged();
    }

    /**
     * All the queues are empty: tell the listeners (the queue window may close).
     */
    public void allJobFinished() {
        synchronized (this) {
            for (int i = 0; i < elements.size(); i++) {
                QueueElement element = elements.elementAt(i);
                if (element.getState() != QueueElement.STATE_DONE) {
                    // its end was not reported (e.g. no copy after a refresh): it ended well
                    element.setEnd(true, false);
                }
            }
            finished = true;
        }
        fireQueueChanged();
        MainProgressEvent event = new MainProgressEvent(this);
        MainProgressListener[] list = listeners.toArray(new MainProgressListener[0]);
        for (int i = 0; i < list.length; i++) {
            list[i].allJobFinished(event);
        }
    }

    /**
     * @return true if no item ended in error (every item succeeded or was cancelled)
     */
    public synchronized boolean hasOnlyCanceledItems() {
        for (int i = 0; i < elements.size(); i++) {
            QueueElement element = elements.elementAt(i);
            if (element.getState() == QueueElement.STATE_DONE && !element.isSuccess() && !element.isCanceled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Progress of an item, forwarded to the views.
     */
    public void fireProgressEvent(ProgressEvent event) {
        QueueListener[] list = queueListeners.toArray(new QueueListener[0]);
        for (int i = 0; i < list.length; i++) {
            list[i].progress(event);
        }
    }

    private void fireQueueChanged() {
        QueueListener[] list = queueListeners.toArray(new QueueListener[0]);
        for (int i = 0; i < list.length; i++) {
            list[i].queueChanged();
        }
    }

    private QueueElement find(ItemIdentifier id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.elementAt(i).getItemIdentifier().equals(id)) {
                return elements.elementAt(i);
            }
        }
        return null;
    }
}
