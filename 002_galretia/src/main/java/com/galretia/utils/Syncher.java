package com.galretia.utils;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.SyncherEvent;
import com.galretia.events.SyncherListener;
import com.galretia.interfaces.ISyncable;

import java.util.Vector;

/**
 * Job queue: the jobs (ISyncable) are run one after the other, in the order they were
 * added, by one worker thread of the queue.<br>
 * The listeners are told when a job is added (syncherAddedJob, on the thread adding it),
 * when a job ends, done or cancelled (syncherEndJob) and when no job is left (syncherEmpty).<br>
 * SystemProperties holds the three queues of the application: sync (documents refreshed
 * and synchronised), copy (copies to the devices) and play (documents rendered for playing).
 */
public class Syncher {

    /** name of the queue, given to its worker thread */
    private final String name;

    /** the jobs waiting to be run */
    private final Vector<ISyncable> jobs = new Vector<ISyncable>();

    /** the job being run, null if none */
    private ISyncable currentJob = null;

    /** the listeners of the queue */
    private final Vector<SyncherListener> listeners = new Vector<SyncherListener>();

    /** the worker thread, null when stopped */
    private Thread worker = null;

    /** true while the queue must not start new jobs */
    private boolean paused = false;

    /** number of added jobs whose listeners are being told */
    private int announcing = 0;

    /**
     * @param name name of the queue
     */
    public Syncher(String name) {
        this.name = name;
    }

    /**
     * @param listener listener to add
     */
    public void addEventListener(SyncherListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * Add a job at the end of the queue. It is run when the jobs before it are done.
     * @param job the job
     */
    public void executeJob(ISyncable job) {
        if (job == null)
            return;
        synchronized (this) {
            jobs.add(job);
            // the job is not started before its listeners are told it was added
            announcing++;
            if (worker == null) {
                worker = new Thread(new Worker(), name);
                worker.setDaemon(true);
                worker.start();
            }
        }
        try {
            fireAddedJob(job);
        } finally {
            synchronized (this) {
                announcing--;
                notifyAll();
            }
        }
    }

    /**
     * @param itemId an item, null for any item
     * @return true if a job of the item or of an item below it is waiting or running
     */
    public synchronized boolean hasChildJobs(ItemIdentifier itemId) {
        return getChildTasks(itemId).size() > 0;
    }

    /**
     * @param itemId an item, null for any item
     * @return the jobs (running one first) of the item or of the items below it
     */
    public synchronized Vector<ISyncable> getChildTasks(ItemIdentifier itemId) {
        Vector<ISyncable> result = new Vector<ISyncable>();
        if (currentJob != null && isChild(itemId, currentJob))
            result.add(currentJob);
        for (int i = 0; i < jobs.size(); i++) {
            if (isChild(itemId, jobs.elementAt(i)))
                result.add(jobs.elementAt(i));
        }
        return result;
    }

    /**
     * Cancel the jobs of an item and of the items below it: the waiting ones are removed
     * from the queue, the running one is asked to stop.
     * @param itemId an item, null for all the jobs
     */
    public void cancelChildJobs(ItemIdentifier itemId) {
        Vector<ISyncable> removed = new Vector<ISyncable>();
        ISyncable running = null;
        synchronized (this) {
            for (int i = jobs.size() - 1; i >= 0; i--) {
                if (isChild(itemId, jobs.elementAt(i)))
                    removed.add(0, jobs.remove(i));
            }
            if (currentJob != null && isChild(itemId, currentJob))
                running = currentJob;
        }
        for (int i = 0; i < removed.size(); i++) {
            ISyncable job = removed.elementAt(i);
            cancelJob(job);
            fireEndJob(job);
        }
        if (running != null)
            cancelJob(running);
        if (removed.size() > 0 && isEmpty())
            fireEmpty();
    }

    /**
     * @return true if the queue cannot start a new job at once: a job is running or waiting
     *         (the queue runs one job at a time)
     */
    public synchronized boolean isFull() {
        return currentJob != null || jobs.size() > 0;
    }

    /**
     * Stop starting new jobs (the running job goes on).
     */
    public synchronized void pause() {
        paused = true;
    }

    /**
     * Start the waiting jobs again after a pause.
     */
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /**
     * Cancel every job (waiting and running) and stop the worker thread.
     * The queue can be used again: the next job starts a new worker.
     */
    public void kill() {
        Thread oldWorker;
        synchronized (this) {
            oldWorker = worker;
            worker = null;
            paused = false;
            notifyAll();
        }
        cancelChildJobs(null);
        if (oldWorker != null && oldWorker != Thread.currentThread())
            oldWorker.interrupt();
    }

    /* private --------------------------------------------------------- */

    private synchronized boolean isEmpty() {
        return currentJob == null && jobs.size() == 0;
    }

    private static boolean isChild(ItemIdentifier itemId, ISyncable job) {
        return itemId == null || itemId.isParentOf(job.getItemId());
    }

    private void cancelJob(ISyncable job) {
        try {
            job.cancel();
        } catch (RuntimeException e) {
            MessageStack.getInstance().addException(e);
        }
    }

    private void fireAddedJob(ISyncable job) {
        SyncherEvent event = new SyncherEvent(job);
        SyncherListener[] list = listeners.toArray(new SyncherListener[0]);
        for (int i = 0; i < list.length; i++)
            list[i].syncherAddedJob(event);
    }

    private void fireEndJob(ISyncable job) {
        SyncherEvent event = new SyncherEvent(job);
        SyncherListener[] list = listeners.toArray(new SyncherListener[0]);
        for (int i = 0; i < list.length; i++)
            list[i].syncherEndJob(event);
    }

    private void fireEmpty() {
        SyncherEvent event = new SyncherEvent(this);
        SyncherListener[] list = listeners.toArray(new SyncherListener[0]);
        for (int i = 0; i < list.length; i++)
            list[i].syncherEmpty(event);
    }

    /**
     * Worker thread: takes the jobs one after the other while it is the worker of the queue.
     */
    private class Worker implements Runnable {

        public void run() {
            Thread me = Thread.currentThread();
            while (true) {
                ISyncable job;
                synchronized (Syncher.this) {
                    while (worker == me && (paused || announcing > 0 || jobs.size() == 0)) {
                        try {
                            Syncher.this.wait();
                        } catch (InterruptedException e) {
                            // killed: checked by the loop
                        }
                    }
                    if (worker != me)
                        return;
                    job = jobs.remove(0);
                    currentJob = job;
                }
                try {
                    job.run();
                } catch (Throwable t) {
                    MessageStack.getInstance().addException(t);
                } finally {
                    synchronized (Syncher.this) {
                        if (currentJob == job)
                            currentJob = null;
                    }
                }
                try {
                    fireEndJob(job);
                    if (isEmpty())
                        fireEmpty();
                } catch (RuntimeException e) {
                    MessageStack.getInstance().addException(e);
                }
            }
        }
    }
}
