package com.galretia.userinterface.players;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * State of the commands of the Player tab (previous / next / playlist buttons).
 */
public final class TabBrowserPlayerActiveAction extends AbstractActiveAction {

    private boolean nextEnabled = false;
    private boolean previousEnabled = false;
    private boolean showPlaylistEnabled = true;

    public TabBrowserPlayerActiveAction(MainPane source) {
        super(source);
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public void setNextEnabled(boolean nextEnabled) {
        this.nextEnabled = nextEnabled;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public void setPreviousEnabled(boolean previousEnabled) {
        this.previousEnabled = previousEnabled;
    }

    public boolean isShowPlaylistEnabled() {
        return showPlaylistEnabled;
    }

    public void setShowPlaylistEnabled(boolean showPlaylistEnabled) {
        this.showPlaylistEnabled = showPlaylistEnabled;
    }
}
