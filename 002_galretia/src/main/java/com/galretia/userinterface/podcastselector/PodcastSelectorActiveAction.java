package com.galretia.userinterface.podcastselector;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * Podcast selector action manager.
 */
public final class PodcastSelectorActiveAction extends AbstractActiveAction {

    /** True if the podcasts can be added to the wallet */
    private boolean addToWalletEnabled = false;

    /** True if the properties are enabled */
    private boolean propertiesEnabled = false;

    /** Constructor.
     * @param aMainPane The main UI pane Manager
     */
    public PodcastSelectorActiveAction(MainPane aMainPane) {
        super(aMainPane);
        setSearchEnabled(true);
    }

    /**
     * @return true if the add to wallet is enabled.
     */
    public boolean isAddToWalletEnabled() {
        return addToWalletEnabled;
    }

    /**
     * Set addToWalletEnabled flag.
     * @param b The new value addToWalletEnabled.
     */
    public void setAddToWalletEnabled(boolean b) {
        addToWalletEnabled = b;
    }

    /**
     * @return Returns the propertiesEnabled.
     */
    public boolean isPropertiesEnabled() {
        return propertiesEnabled;
    }

    /**
     * @param propertiesEnabled The propertiesEnabled to set.
     */
    public void setPropertiesEnabled(boolean propertiesEnabled) {
        this.propertiesEnabled = propertiesEnabled;
    }

}
