package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.models.ScheduleItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs the planned synchronisations of a wallet: at each time of its schedule list
 * (a time of the day, every day or on one day of the week), it runs the given task.
 */
final class Scheduler {

    /** The planned times */
    private Vector<ScheduleItem> scheduleList;

    /** The timer running the task, null when stopped */
    private Timer timer = null;

    /** The task to run */
    private Runnable task = null;

    /** True once stopped */
    private boolean stopped = false;

    /**
     * Constructor.
     *
     * @param scheduleList the planned times of the wallet (may be null or empty: nothing is planned)
     */
    Scheduler(Vector<ScheduleItem> scheduleList) {
        this.scheduleList = (scheduleList == null) ? new Vector<ScheduleItem>() : scheduleList;
    }

    /**
     * Tell whether a planned time passed since the last synchronisation.
     *
     * @param lastSyncDate the date (ms) of the last synchronisation of the wallet
     * @return true if a planned synchronisation was missed
     */
    boolean isLastScheduleMissed(long lastSyncDate) {
        Date previous = getPreviousOccurrence(new Date());
        return previous != null && previous.getTime() > lastSyncDate;
    }

    /**
     * Start running the task at the planned times.
     *
     * @param scheduleTask the task
     * @param runNowBecauseMissed run it at once too (a planned time was missed)
     */
    synchronized void start(Runnable scheduleTask, boolean runNowBecauseMissed) {
        stopTimer();
        stopped = false;
        task = scheduleTask;
        if (scheduleList.isEmpty() && !runNowBecauseMissed) {
            return;
        }
        timer = new Timer("WalletScheduler", true);
        if (runNowBecauseMissed) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runTask();
                }
            }, 0L);
        }
        armNext();
    }

    /**
     * Stop running the task.
     */
    synchronized void stop() {
        stopped = true;
        stopTimer();
    }

    /**
     * @return true once stopped
     */
    synchronized boolean isStopped() {
        return stopped;
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Plan the next run of the task.
     */
    private synchronized void armNext() {
        if (timer == null || stopped) {
            return;
        }
        final Date next = getNextOccurrence(new Date());
        if (next == null) {
            return;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runTask();
                armNext();
            }
        }, next);
    }

    private void runTask() {
        Runnable toRun;
        synchronized (this) {
            if (stopped) {
                return;
            }
            toRun = task;
        }
        if (toRun != null) {
            toRun.run();
        }
    }

    /**
     * @param from a date
     * @return the first planned time strictly after the date, null if nothing is planned
     */
    Date getNextOccurrence(Date from) {
        return getOccurrence(from, true);
    }

    /**
     * @param to a date
     * @return the last planned time before (or at) the date, null if nothing is planned
     */
    Date getPreviousOccurrence(Date to) {
        return getOccurrence(to, false);
    }

    /**
     * @param date a date
     * @param ahead true for the first planned time strictly after the date, false for the last one before (or at) it
     * @return the planned time, null if nothing is planned
     */
    private Date getOccurrence(Date date, boolean ahead) {
        Date best = null;
        for (int i = 0; i < scheduleList.size(); i++) {
            ScheduleItem item = scheduleList.get(i);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, item.getHour());
            cal.set(Calendar.MINUTE, item.getMinute());
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // at most a week ahead or back
            boolean found = false;
            for (int d = 0; d <= 7 && !found; d++) {
                found = cal.getTime().after(date) == ahead && matchesDay(item, cal);
                if (!found) {
                    cal.add(Calendar.DAY_OF_MONTH, ahead ? 1 : -1);
                }
            }
            if (found && (best == null || (ahead ? cal.getTime().before(best) : cal.getTime().after(best)))) {
                best = cal.getTime();
            }
        }
        return best;
    }

    private static boolean matchesDay(ScheduleItem item, Calendar cal) {
        return item.getDay() == ScheduleItem.EVERYDAY || item.getDay() == cal.get(Calendar.DAY_OF_WEEK);
    }
}
