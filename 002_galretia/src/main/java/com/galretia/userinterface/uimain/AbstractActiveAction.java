package com.galretia.userinterface.uimain;

/**
 * State of the commands of a main pane (which Edit menu items and tool buttons are enabled).
 * <p>
 * The pane updates it on each selection change, then calls MainEditorUI.selectionChange(action)
 * so that the menu bar and the toolbars read it.
 */
public abstract class AbstractActiveAction {

    private MainPane sourceTab;

    private boolean copyEnabled = false;
    private boolean pasteEnabled = false;
    private boolean deleteEnabled = false;
    private boolean renameEnabled = false;
    private boolean refreshEnabled = false;
    private boolean selectAllEnabled = false;
    private boolean searchEnabled = false;
    private boolean deviceSelectorEnabled = true;
    private boolean connected = false;

    /** Player buttons state of this pane */
    private PlayerActiveAction playerAction = new PlayerActiveAction();
    /** True when the pane drives its own player (it sets playing / paused itself) */
    private boolean ownPlayer = false;

    /**
     * @param source the pane whose state this is
     */
    public AbstractActiveAction(MainPane source) {
        this.sourceTab = source;
    }

    /**
     * @return the pane whose state this is
     */
    public MainPane getSourceTab() {
        return sourceTab;
    }

    /**
     * @return the player buttons state: play allowed by this pane, playing / paused from the
     * player of the pane, or else from the player of the main window
     */
    public PlayerActiveAction getPlayerAction() {
        if (!ownPlayer && (sourceTab != null) && (sourceTab.getTopUI() != null)) {
            PlayerActiveAction mainPlayer = sourceTab.getTopUI().getPlayerAction();
            playerAction.setPlaying(mainPlayer.isPlaying());
            playerAction.setPaused(mainPlayer.isPaused());
        }
        return playerAction;
    }

    public boolean isCopyEnabled() {
        return copyEnabled;
    }

    public void setCopyEnabled(boolean copyEnabled) {
        this.copyEnabled = copyEnabled;
    }

    public boolean isPasteEnabled() {
        return pasteEnabled;
    }

    public void setPasteEnabled(boolean pasteEnabled) {
        this.pasteEnabled = pasteEnabled;
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    public boolean isRenameEnabled() {
        return renameEnabled;
    }

    public void setRenameEnabled(boolean renameEnabled) {
        this.renameEnabled = renameEnabled;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    public boolean isSelectAllEnabled() {
        return selectAllEnabled;
    }

    public void setSelectAllEnabled(boolean selectAllEnabled) {
        this.selectAllEnabled = selectAllEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public boolean isDeviceSelectorEnabled() {
        return deviceSelectorEnabled;
    }

    public void setDeviceSelectorEnabled(boolean deviceSelectorEnabled) {
        this.deviceSelectorEnabled = deviceSelectorEnabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isPlayEnabled() {
        return playerAction.isPlayEnabled();
    }

    public void setPlayEnabled(boolean playEnabled) {
        playerAction.setPlayEnabled(playEnabled);
    }

    /**
     * @return true while the player of this pane (or of the main window) plays
     */
    public boolean isPlaying() {
        return getPlayerAction().isPlaying();
    }

    public void setPlaying(boolean playing) {
        ownPlayer = true;
        playerAction.setPlaying(playing);
    }

    public void setPaused(boolean paused) {
        ownPlayer = true;
        playerAction.setPaused(paused);
    }
}
