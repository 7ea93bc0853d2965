package com.galretia.userinterface.models.mainprogress;

/**
 * Makes the views of the job queue: compact (overall progress) or full (list of the jobs).
 */
public final class MainProgressUIFactory {

    private static MainProgressUIFactory instance = null;

    private MainProgressUIFactory() {
    }

    public static synchronized MainProgressUIFactory getInstance() {
        if (instance == null) {
            instance = new MainProgressUIFactory();
        }
        return instance;
    }

    /**
     * @param fullMode true for the list of the jobs, false for the compact view
     * @return a new view (call init then registerListeners)
     */
    public IMainProgressUI newMainProgressUI(boolean fullMode) {
        if (fullMode) {
            return new FullMainProgressUI();
        }
        return new CompactMainProgressUI();
    }
}
