/*
 * Builds a tabbed options window that reads saved settings into SWT widgets and writes them back
 * only when the user confirms. The constructor fixes two feature flags from SystemProperties, and
 * createDialog uses them to pick the minimum height and which tabs and groups to build. Each
 * create…Group method makes a labelled GroupDD, and its fill… method creates the controls and
 * stores them in fields. The OK listener calls checkOptions, then applyOptions, which reads those
 * fields and skips any that are null because their group was never built. The password controls on
 * the security tab are different: they write to SystemProperties as soon as they are used.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Purpose: Options dialog management
 */
public final class OptionsDialog extends OKCancelDialog {

    // window dimension
    private static final int DIALOGMINWIDTH = 400;
    /**
     * Dialog sizes in pixels. createDialog uses DIALOGHEIGHT when both feature flags are set,
     * DIALOGHEIGHT1 when exactly one is missing, and DIALOGHEIGHT2 when both are missing, so fewer
     * tabs and groups get a shorter window.
     */
    private static final int DIALOGWIDTH = 520;
    private static final int DIALOGHEIGHT = 480;
    private static final int DIALOGHEIGHT1 = 430;
    private static final int DIALOGHEIGHT2 = 390;


    // port parameters
    private static final int MAXPORTCHAR = 5;


    /**
     * INDENT is the left offset for options that sit under a heading. It is doubled for the
     * other-player path row so that row sits under its own radio button. VSPACING is the vertical
     * gap used by most group layouts.
     */
    private static final int INDENT = 20;
    private static final int VSPACING = 10;

    // default parameters
    private static final int CACHEMAXSIZE_MIN = 20;
    /**
     * Spinner limits for the cache size. Values are clamped to 20..4096, the arrow keys move by 10
     * and page keys by 100. A stored value outside this range is clamped by the Spinner when it is
     * shown.
     */
    private static final int CACHEMAXSIZE_MAX = 4096;
    private static final int CACHEMAXSIZE_PAGEINC = 100;
    private static final int CACHEMAXSIZE_INC = 10;
    /**
     * Spinner limits for how many days the cache keeps data: 0 to 365, one day per arrow step and
     * five per page step.
     */
    private static final int CACHENBDAYS_MIN = 0;
    private static final int CACHENBDAYS_MAX = 365;
    private static final int CACHENBDAYS_INC = 1;
    private static final int CACHENBDAYS_PAGEINC = 5;

    /**
     * Spinner limits for the history keep-days setting. They mirror the cache-days limits (0..365,
     * steps 1 and 5) but are kept as separate constants so the two can be changed independently.
     */
    private static final int HISTORYKEEPDAYS_MIN = 0;
    private static final int HISTORYKEEPDAYS_MAX = 365;
    private static final int HISTORYKEEPDAYS_INC = 1;
    private static final int HISTORYKEEPDAYS_PAGEINC = 5;

    //Width of prox port graphic text field
    private static final int WIDTH_PROXYPORT = 30;

    // ui elements
    private Button saveWhenCloseConsoleOptionPrompt;
    private Button saveWhenCloseConsoleOptionAlways;
    private Button saveWhenCloseConsoleOptionNever;
    private Button showSplashScreenCheckbox;
    private Button quitWhenCloseConsole;
    private Button refreshWalletOnOpen;
    private Button openOnWindowsStart;
    /**
     * Index of the UI language selected when the combo was built. It stays -1 until fillLangGroup
     * runs. applyOptions compares it with the current selection, so the locale is only switched
     * and saved when the user actually picked another language.
     */
    private int oUILang = -1; // original language used for the UI
    private Combo uiLangCombo;
    private Combo engineLangCombo;
    private Button mediaPlayerChoiceTabbed;
    private Button mediaPlayerChoicePopup;
    private Button mediaPlayerChoiceOther;
    private Text extPlayerPathText;
    private Button useGlobalPassword;
    private Button globalPasswordButton;
    private Button useParentalControl;
    private Button parentalPasswordButton;
    private Button proxyNoneOption;
    private Button proxyManualOption;
    private Text proxyHostText;
    private Text proxyPortText;
    private Text proxyUserText;
    private Text proxyPassText;
    private Button proxyIEOption;
    private Button proxyPACOption;
    private Text proxyPACText;

    /**
     * Set to true at the end of fillProxyGroup. applyOptions writes the proxy settings and calls
     * initProxy only when this is set, which keeps it from reading proxy widgets that were never
     * created.
     */
    private boolean proxyOptions = false;

    private Label proxyPortLabel;
    private Label proxyHostLabel;

    private Label proxyUserLabel;
    private Label proxyPassLabel;

    private Label proxyPACLabel;
    private Button enableAuthBut;
    private Text historyPath;

    private Label historyPathLabel;

    // cache options
    private Button autoUpdateCheckbox;
    private Spinner cacheMaxSizeSpinner;
    private Spinner cacheNbDaysSpinner;
    private Spinner historyKeepDaysSpinner;
    /**
     * Fixed in the constructor from the wallet-tab feature flag. It gates the save-on-close
     * radios, the refresh and startup checkboxes, the storage group, the statistics group and part
     * of the height choice.
     */
    private boolean hasWalletEditorOptions = true;
    /**
     * Fixed in the constructor. It gates the security tab, the cache group on the connection tab
     * and part of the height choice in createDialog.
     */
    private boolean hasDownloadingOptions = true;
    private Button allowStatsCheckbox;

    /**
     * Constructor
     *
     * @param parent shell parent
     */
    public OptionsDialog(final Shell parent) {

        // The first string is the localised title passed to OKCancelDialog. The second is a fixed
        // key handed to the superclass unchanged.
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.OptionsDialog"), //$NON-NLS-1$
                "dialog.options"); //$NON-NLS-1$

        // Both flags must be set here, before createDialog runs, because createDialog reads them
        // to choose the height and the tabs.
        hasWalletEditorOptions = SystemProperties.getInstance()
                .hasFeatureWalletTab();
        // Downloading options are shown unless the product is media-catcher-only without the
        // podcasts tab. For example, media-catcher-only with the podcasts tab gives true.
        hasDownloadingOptions = !SystemProperties.getInstance()
                .isMediaCatcherOnly()
                || SystemProperties.getInstance().hasFeaturePodcastsTab();
    }

    /**
     * Create the general tab
     *
     * @param tabFolder tab folder
     */
    protected void createGeneralTab(final TabFolder tabFolder) {

        // Every tab follows the same pattern: a TabItem, a skinned one-column Composite set as its
        // control, then one or more GroupDD sections stacked inside it.
        final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.General")); //$NON-NLS-1$

        final Composite tabComposite = new Composite(tabFolder, SWT.NONE);
        Skinner.getInstance().skinThis(null, tabComposite);
        tabComposite.setLayout(new GridLayout(1, true));
        tabItem.setControl(tabComposite);

        // Groups are created in this order, so they appear top to bottom as general options,
        // language, voice (when shown), then media player.
        createUIOptionsGroup(tabComposite);
        createLangGroup(tabComposite);
        // Counts how many player kinds the product offers: popup, tab and other. This decides
        // whether the user has any choice to make.
        int count = 0;
        if (SystemProperties.getInstance().hasFeaturePlayerPopup()) {
            count++;
        }
        if (SystemProperties.getInstance().hasFeaturePlayerTab()) {
            count++;
        }
        if (SystemProperties.getInstance().hasFeatureOtherMediaPlayer()) {
            count++;
        }
        // The media player group is built only when at least two kinds exist, since a single kind
        // leaves nothing to choose. In that case the media radio fields stay null and applyOptions
        // infers the player from the feature flags alone.
        if (count > 1) {
            createMediaPlayerGroup(tabComposite);
        }
    }

    /**
     * Create the User Interface Options Group
     *
     * @param tabComposite the parent composite
     */
    protected void createUIOptionsGroup(final Composite tabComposite) {

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        // The group fills the width but not the height, so stacked groups keep their natural
        // height and any spare space stays below them.
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.GeneralGroup")); //$NON-NLS-1$

        // Make layout
        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = VSPACING;
        group.setLayout(gl);

        // fill it
        fillUIOptionsGroup(group.getGroup());
    }

    /**
     * Fill the UI Group
     *
     * @param group the group
     */
    private void fillUIOptionsGroup(final Composite group) {
        // Every control here starts from a stored ApplicationProperties value, and the first
        // argument of each getter is the default used when nothing is stored.
        final ApplicationProperties properties = ApplicationProperties
                .getInstance();
        // The three save-on-close radios exist only with wallet editor options and outside
        // podcatcher-only mode. Otherwise their fields stay null and applyOptions leaves
        // SAVEWHENCLOSE untouched.
        if ((hasWalletEditorOptions)
                && (!SystemProperties.getInstance().isPodCatcherOnly())) {
            // 0 = prompt, 1 = always save, 2 = never save
            final int initSaveWhenCloseConsoleValue = properties.getIntValue(
                    1, "SAVEWHENCLOSE"); //$NON-NLS-1$

            final Label saveWhenCloseConsoleLabel = new Label(group, SWT.NONE);
            Skinner.getInstance().skinThis(null, saveWhenCloseConsoleLabel);
            saveWhenCloseConsoleLabel.setText(LocaleMessageManager
                    .getInstance().getMessage("$ui.SaveWhenCloseConsole")); //$NON-NLS-1$

            saveWhenCloseConsoleOptionPrompt = new Button(group, SWT.RADIO);
            Skinner.getInstance().skinThis(null, saveWhenCloseConsoleOptionPrompt);
            saveWhenCloseConsoleOptionPrompt.setText(LocaleMessageManager
                    .getInstance().getMessage("$ui.Prompt")); //$NON-NLS-1$
            GridData gdSaveWhenCloseConsoleOption = new GridData();
            gdSaveWhenCloseConsoleOption.horizontalIndent = INDENT;
            saveWhenCloseConsoleOptionPrompt
                    .setLayoutData(gdSaveWhenCloseConsoleOption);
            // Each radio is selected by comparing the stored value with its own code. A stored
            // value outside 0..2 leaves all three unselected, and then applyOptions writes nothing
            // for this setting.
            saveWhenCloseConsoleOptionPrompt
                    .setSelection(initSaveWhenCloseConsoleValue == 0);

            saveWhenCloseConsoleOptionAlways = new Button(group, SWT.RADIO);
            Skinner.getInstance().skinThis(null, saveWhenCloseConsoleOptionAlways);
            saveWhenCloseConsoleOptionAlways.setText(LocaleMessageManager
                    .getInstance().getMessage("$ui.Always")); //$NON-NLS-1$
            GridData gdSaveWhenCloseConsoleOptionAlways = new GridData();
            gdSaveWhenCloseConsoleOptionAlways.horizontalIndent = INDENT;
            saveWhenCloseConsoleOptionAlways
                    .setLayoutData(gdSaveWhenCloseConsoleOptionAlways);
            saveWhenCloseConsoleOptionAlways
                    .setSelection(initSaveWhenCloseConsoleValue == 1);

            saveWhenCloseConsoleOptionNever = new Button(group, SWT.RADIO);
            Skinner.getInstance().skinThis(null, saveWhenCloseConsoleOptionNever);
            saveWhenCloseConsoleOptionNever.setText(LocaleMessageManager
                    .getInstance().getMessage("$ui.Never")); //$NON-NLS-1$
            GridData gdSaveWhenCloseConsoleOptionNever = new GridData();
            gdSaveWhenCloseConsoleOptionNever.horizontalIndent = INDENT;
            saveWhenCloseConsoleOptionNever
                    .setLayoutData(gdSaveWhenCloseConsoleOptionNever);
            saveWhenCloseConsoleOptionNever
                    .setSelection(initSaveWhenCloseConsoleValue == 2);
        }

        // The splash screen checkbox is always created, so its field is never null after this
        // method runs. It defaults to checked.
        final boolean showSplashScreen = properties.getBooleanValue(true,
                "SHOWSPLASHSCREEN");
        showSplashScreenCheckbox = new Button(group, SWT.CHECK);
        Skinner.getInstance().skinThis(null, showSplashScreenCheckbox);
        showSplashScreenCheckbox.setText(LocaleMessageManager.getInstance()
                .getMessage("$ui.ShowSplashScreen")); //$NON-NLS-1$
        showSplashScreenCheckbox.setSelection(showSplashScreen);

        // The quit-on-close checkbox is not built on Mac, so there quitWhenCloseConsole stays null
        // and QUITWHENCLOSE is never rewritten.
        if (!SystemProperties.isMac()) {
            // The default depends on the product: media-catcher-only installs default to quitting
            // when the console closes, all others do not.
            final boolean quitWhenCloseConsoleOption = properties
                    .getBooleanValue(SystemProperties.getInstance()
                            .isMediaCatcherOnly(), "QUITWHENCLOSE"); //$NON-NLS-1$
            quitWhenCloseConsole = new Button(group, SWT.CHECK);
            Skinner.getInstance().skinThis(null, quitWhenCloseConsole);
            quitWhenCloseConsole.setText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.QuitWhenCloseConsole")); //$NON-NLS-1$
            quitWhenCloseConsole.setSelection(quitWhenCloseConsoleOption);
        }

        // Wallet editor options add an indented, wrapping explanation label, a refresh-on-open
        // checkbox and, on Windows, a start-with-Windows checkbox.
        if (hasWalletEditorOptions) {
            final Label message = new Label(group, SWT.WRAP);
            Skinner.getInstance().skinThis(null, message);
            final GridData workingLayout = new GridData();
            workingLayout.horizontalIndent = INDENT;
            workingLayout.grabExcessHorizontalSpace = true;
            message.setLayoutData(workingLayout);

            // The explanation text differs only by mode. Podcatcher-only installs get a separate
            // message key from the other products.
            if (SystemProperties.getInstance().isPodCatcherOnly()) {
                message
                .setText(LocaleMessageManager.getInstance().getMessage(
                        "$ui.PodcatcherQuitWhenCloseConsoleWarning")); //$NON-NLS-1$
            } else {
                message
                .setText(LocaleMessageManager.getInstance().getMessage(
                        "$ui.QuitWhenCloseConsoleWarning")); //$NON-NLS-1$
            }

            // default value is true
            final boolean refreshOnOpen = properties.getBooleanValue(true,
                    "REFRESHONOPEN");
            // The refresh-on-open checkbox keeps its field so applyOptions can save REFRESHONOPEN.
            // Its field is null when wallet editor options are off.
            refreshWalletOnOpen = new Button(group, SWT.CHECK);
            Skinner.getInstance().skinThis(null, refreshWalletOnOpen);
            refreshWalletOnOpen.setText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.RefreshWalletOnOpen")); //$NON-NLS-1$
            refreshWalletOnOpen.setSelection(refreshOnOpen);

            // The start-with-Windows option exists only on Windows. In applyOptions, its value
            // also creates or removes the startup shortcut through JNIUtils.
            if (SystemProperties.isWindows()) {
                boolean openOnWindowsStartOption = properties.getBooleanValue(
                        false, "OPENONWINDOWSSTART"); //$NON-NLS-1$
                openOnWindowsStart = new Button(group, SWT.CHECK);
                Skinner.getInstance().skinThis(null, openOnWindowsStart);
                openOnWindowsStart.setText(LocaleMessageManager.getInstance()
                        .getMessage("$ui.OpenOnWindowsStart")); //$NON-NLS-1$
                openOnWindowsStart.setSelection(openOnWindowsStartOption);
            }
        }

    }

    /**
     * Create the language Group
     *
     * @param tabComposite the parent composite
     */
    protected void createLangGroup(final Composite tabComposite) {

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        // The language group uses two columns, so each combo created by UIUtil.createCombo can sit
        // next to its caption.
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.LanguageGroup")); //$NON-NLS-1$

        // Make layout
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = VSPACING;
        group.setLayout(gl);

        // fill it
        fillLangGroup(group.getGroup());

        // The voice group is a separate GroupDD placed after the language group, and it is skipped
        // for podcatcher-only installs.
        if (!SystemProperties.getInstance().isPodCatcherOnly()) {
            final GroupDD group2 = new GroupDD(tabComposite, 0,
                    null);
            Skinner.getInstance().skinThis(null, group2);
            group2.setLayoutData(new GridData(
                    GridData.HORIZONTAL_ALIGN_FILL));
            group2.setText(LocaleMessageManager.getInstance().getMessage(
            "$ui.VoiceChoice"));
            // Make layout
            gl = new GridLayout(2, false);
            gl.marginHeight = 8;
            gl.marginWidth = 8;
            gl.verticalSpacing = VSPACING;
            group2.setLayout(gl);

            // fill it
            fillVoiceGroup(group2.getGroup());
        }
    }

    /**
     * Fill the language Group with the language choices
     *
     * @param group the group
     */
    protected void fillLangGroup(final Composite group) {

        // Builds one display label per language code, in the same order as LANG_CODES. The combos
        // rely on that shared order to map a selected index back to a code.
        final String[] codes = LocaleMessageManager.LANG_CODES;
        final String[] labels = new String[codes.length];
        String label;
        Locale locale;
        String code;
        for (int i = 0; i < codes.length; i++) {
            code = codes[i];
            // Each language is named in its own tongue by asking the locale for its display
            // language in itself. For example, "fr" gives "français".
            locale = new Locale(code);
            label = locale.getDisplayLanguage(locale);
            // When the JDK has no native name, it returns the code itself or an empty string. In
            // that case the label comes from LocaleMessageManager instead.
            if (label.equals(code) || (label.length() == 0)) {
                label = LocaleMessageManager.getInstance().getLanguageFromCode(
                        code);
            }
            // Upper-cases the first character using the language's own locale rules, so "français"
            // becomes "Français". The label must have at least one character for substring(0, 1).
            final String first = label.substring(0, 1);
            final String rest = label.substring(1);
            first.toUpperCase(locale);
            label = first.toUpperCase(locale) + rest;
            labels[i] = label;
        }


        // UI language ----------------------
        // get the initial locale
        final Locale oLocale = LocaleMessageManager.getInstance().getLocale();

        // The combo is preselected with the stored UILANG code, falling back to the language of
        // the locale currently in use.
        uiLangCombo = UIUtil.createCombo(group, codes, labels,
                ApplicationProperties.getInstance().getValue(
                                                        oLocale.getLanguage(),
                                                        "UILANG"),
                "$ui.LanguageUI", false);

        // Records the starting selection so applyOptions can tell a real change from the untouched
        // default.
        oUILang = uiLangCombo.getSelectionIndex();

        // The engine-language combo uses the same codes and labels but reads and writes
        // DATASOURCELANG. It is absent in podcatcher-only mode, and then its field stays null.
        if (!SystemProperties.getInstance().isPodCatcherOnly()) {
            // engine language ------------------
            engineLangCombo = UIUtil.createCombo(group, codes,
                    labels, ApplicationProperties.getInstance().getValue(
                            oLocale.getLanguage(),
                            "DATASOURCELANG"),
                            "$ui.LanguageEngine", false); //$NON-NLS-1$
        }
    }

    /**
     * Fill the voice choice group
     *
     * @param group the group
     */
    protected void fillVoiceGroup(final Composite group) {

        // Both radios share one parent, so SWT lets only one be selected at a time. The female
        // voice is preselected whatever has been stored before.
        Button male = new Button(group, SWT.RADIO);
        Skinner.getInstance().skinThis(null, male);
        male.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.MaleVoice"));
        Button female = new Button(group, SWT.RADIO);
        Skinner.getInstance().skinThis(null, female);
        female.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.FemaleVoice"));
        female.setSelection(true);
    }

    /**
     * Create the MediaPlayer User Interface
     *
     * @param tabComposite the parent composite
     */
    protected void createMediaPlayerGroup(final Composite tabComposite) {

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        // This group uses a tighter vertical spacing of 5 instead of VSPACING, which keeps the
        // radios and the path row close together.
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.MediaPlayerOptions")); //$NON-NLS-1$

        // Make Layout
        final GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = 5;
        group.setLayout(gl);

        // fill it
        fillMediaPlayerGroup(group.getGroup());
    }

    /**
     * Fill the MediaPlayer UI
     *
     * @param group the group
     */
    private void fillMediaPlayerGroup(final Composite group) {
        final ApplicationProperties properties = ApplicationProperties
                .getInstance();
        // The stored USEEXTERNALMEDIAPLAYER defaults to true when there is no tab player, so the
        // popup becomes the preselected choice in that case.
        final boolean popupPlayer = !SystemProperties.getInstance()
                .hasFeaturePlayerTab();
        final boolean useExternalMediaPlayer = properties
                .getBooleanValue(popupPlayer, "USEEXTERNALMEDIAPLAYER"); //$NON-NLS-1$
        // Likewise, USEOTHERMEDIAPLAYER defaults to true when the other-player feature is absent.
        // That default only affects the tab radio below, since the other radio is not built then.
        final boolean otherPlayer = !SystemProperties.getInstance()
                .hasFeatureOtherMediaPlayer();
        final boolean useOtherMediaPlayer = properties.getBooleanValue(
                otherPlayer, "USEOTHERMEDIAPLAYER"); //$NON-NLS-1$

        final Label mediaPlayerLabel = new Label(group, SWT.NONE);
        Skinner.getInstance().skinThis(null, mediaPlayerLabel);
        mediaPlayerLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.MediaPlayerChoice")); //$NON-NLS-1$
        if (SystemProperties.getInstance().hasFeaturePlayerTab()) {
            mediaPlayerChoiceTabbed = new Button(group, SWT.RADIO);
            Skinner.getInstance().skinThis(null, mediaPlayerChoiceTabbed);
            mediaPlayerChoiceTabbed.setText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.UseInternalMediaPlayer")); //$NON-NLS-1$
            final GridData gdMediaPlayerChoiceTabbedOption = new GridData();
            gdMediaPlayerChoiceTabbedOption.horizontalIndent = INDENT;
            mediaPlayerChoiceTabbed
                    .setLayoutData(gdMediaPlayerChoiceTabbedOption);
            // The tab radio is selected only when neither the external nor the other flag is set.
            // It is the fallback choice among the radios.
            mediaPlayerChoiceTabbed
                    .setSelection(!useExternalMediaPlayer
                            && !useOtherMediaPlayer);
        }
        if (SystemProperties.getInstance().hasFeaturePlayerPopup()) {
            mediaPlayerChoicePopup = new Button(group, SWT.RADIO);
            Skinner.getInstance().skinThis(null, mediaPlayerChoicePopup);
            mediaPlayerChoicePopup.setText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.UseExternalMediaPlayer")); //$NON-NLS-1$
            final GridData gdMediaPlayerChoicePopupOption = new GridData();
            gdMediaPlayerChoicePopupOption.horizontalIndent = INDENT;
            mediaPlayerChoicePopup
                    .setLayoutData(gdMediaPlayerChoicePopupOption);
            // If both stored flags are true, both the popup and other radios are set here. For
            // radios in one parent, SWT keeps only one selected afterwards.
            mediaPlayerChoicePopup.setSelection(useExternalMediaPlayer);
        }

        if (SystemProperties.getInstance().hasFeatureOtherMediaPlayer()) {
            mediaPlayerChoiceOther = new Button(group, SWT.RADIO);
            Skinner.getInstance().skinThis(null, mediaPlayerChoiceOther);
            mediaPlayerChoiceOther.setText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.UseOtherMediaPlayer")); //$NON-NLS-1$
            final GridData gdMediaPlayerChoiceOtherOption = new GridData();
            gdMediaPlayerChoiceOtherOption.horizontalIndent = INDENT;
            mediaPlayerChoiceOther.setLayoutData(gdMediaPlayerChoiceOtherOption);
            mediaPlayerChoiceOther.setSelection(useOtherMediaPlayer);

            // Must run after mediaPlayerChoiceOther is created, because the path row reads its
            // selection to set its enabled state and attaches a listener to it.
            fillOtherPlayerGroup(group);
        }
    }

    /**
     * Adds an indented three-column row under the other-player radio: a caption, a path text and a
     * Browse button. The text and button are enabled only while that radio is selected. Browse
     * fills the text from promptOtherPlayerPath, and a listener on the radio keeps the enabled
     * state in step. The path text is saved by applyOptions whether or not the other player is
     * chosen.
     */
    private void fillOtherPlayerGroup(final Composite group) {

        // A null stored path leaves the text field empty rather than passing null to setText.
        final String extPlayerPath = ApplicationProperties
                .getInstance().getValue(null, "OTHERMEDIAPLAYER");

        final Composite gpathGroup = new Composite(group, SWT.NONE);
        Skinner.getInstance().skinThis(null, gpathGroup);
        final GridLayout gl_pathGroup = new GridLayout(3, false);
        gl_pathGroup.marginHeight = 0;
        gl_pathGroup.marginWidth = 0;
        gpathGroup.setLayout(gl_pathGroup);
        final GridData gd_pathGroup = new GridData(SWT.FILL,
                SWT.TOP, true, false);
        // The row is indented twice as far as the radios so it reads as a child of the
        // other-player option.
        gd_pathGroup.horizontalIndent = INDENT * 2;
        gpathGroup.setLayoutData(gd_pathGroup);

        final Label extPlayerPathLabel = new Label(gpathGroup, SWT.NONE);
        Skinner.getInstance().skinThis(null, extPlayerPathLabel);
        extPlayerPathLabel.setLayoutData(new GridData(SWT.LEFT,
                SWT.CENTER, false, false));
        extPlayerPathLabel.setText(LocaleMessageManager.getInstance()
                .getMessage("$ui.UseOtherMediaPlayerPath"));

        extPlayerPathText = new Text(gpathGroup, SWT.BORDER);
        Skinner.getInstance().skinThis(null, extPlayerPathText);
        extPlayerPathText.setLayoutData(new GridData(SWT.FILL,
                SWT.CENTER, true, false));
        if (extPlayerPath != null) {
            extPlayerPathText.setText(extPlayerPath);
        }
        // The initial enabled state follows the stored choice. Later changes come from the
        // listener added at the end of this method.
        extPlayerPathText.setEnabled(mediaPlayerChoiceOther.getSelection());

        final Button extPlayerBrowseButton = new Button(gpathGroup, SWT.PUSH);
        Skinner.getInstance().skinThis(null, extPlayerBrowseButton);
        extPlayerBrowseButton.setLayoutData(new GridData(SWT.RIGHT,
                SWT.CENTER, false, false));
        extPlayerBrowseButton.setText(LocaleMessageManager.getInstance()
                .getMessage("$ui.Browse")); //$NON-NLS-1$
        extPlayerBrowseButton.setEnabled(mediaPlayerChoiceOther.getSelection());
        // Browse replaces the text only when a path comes back. A cancelled dialog or a file that
        // does not exist leaves the current text as it was.
        extPlayerBrowseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final String filePath = promptOtherPlayerPath();
                if (filePath != null) {
                    extPlayerPathText.setText(filePath);
                }
            }
        });

        // Selection events fire on the other radio both when it gains and when it loses selection
        // in SWT. Reading getSelection therefore enables the row on one event and disables it on
        // the other.
        final SelectionAdapter updatePopupOptions = new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                extPlayerPathText.setEnabled(mediaPlayerChoiceOther
                        .getSelection());
                extPlayerBrowseButton.setEnabled(mediaPlayerChoiceOther
                        .getSelection());
            }
        };

        mediaPlayerChoiceOther.addSelectionListener(updatePopupOptions);
    }

    /**
     * Prompt for another player executable path
     *
     * @return the path or null if the user cancelled
     */
    private String promptOtherPlayerPath() {
        // Executable extensions are listed only on Windows. On other systems the list is empty, so
        // only the combined entry and "All Files" remain.
        final Vector<String> exts = new Vector<String>();
        if (SystemProperties.isWindows()) {
            exts.add("exe"); //$NON-NLS-1$
            exts.add("cmd"); //$NON-NLS-1$
            exts.add("bat"); //$NON-NLS-1$
        }

        // Filter layout: index 0 is the combined executable filter, indices 1..n hold one entry
        // per extension, and the last index is "All Files". This is why the arrays have two extra
        // slots. For example, on Windows the three extensions give arrays of length 5.
        final String[] filterExtensions = new String[exts.size() + 2];
        final String[] filterNames = new String[exts.size() + 2];
        // nbapproved starts at 1 because slot 0 is reserved for the combined filter, which can
        // only be filled once all extensions are known.
        String approved = ""; //$NON-NLS-1$
        int nbapproved = 1;

        String ext;

        for (final Iterator<String> i = exts.iterator(); i.hasNext();) {
            ext = i.next();
            filterExtensions[nbapproved] = "*." + ext; //$NON-NLS-1$
            filterNames[nbapproved] = "(*." + ext + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            // A semicolon goes before every extension except the first, so three extensions build
            // "*.exe;*.cmd;*.bat".
            if (nbapproved > 1) {
                approved = approved + ";"; //$NON-NLS-1$
            }
            approved = approved + "*." + ext; //$NON-NLS-1$
            nbapproved++;
        }

        // On Windows the first entry now carries the combined pattern, and its name shows the
        // pattern in brackets after the localised caption.
        filterExtensions[0] = approved;
        filterNames[0] = LocaleMessageManager.getInstance().getMessage(
                "$ui.ExecutableFiles") + " (" + approved + ")"; //$NON-NLS-1$

        // Add the "All Files" filter
        filterExtensions[nbapproved] = LocaleMessageManager.getInstance()
        .getMessage("$ui.AllFilesSymbol"); //$NON-NLS-1$
        // nbapproved now equals the last index, 4 on Windows or 1 elsewhere. That slot gets the
        // localised all-files pattern and name, and the post-increment is not read again.
        filterNames[nbapproved++] = LocaleMessageManager.getInstance()
        .getMessage("$ui.AllFiles"); //$NON-NLS-1$

        // The FileDialog is modal to this options dialog's shell. It returns null when the user
        // cancels.
        final FileDialog ofd = new FileDialog(getShell(), SWT.OPEN);

        // Set the text
        ofd.setFilterNames(filterNames);

        // Set the extension filters
        ofd.setFilterExtensions(filterExtensions);

        // Open the File Dialog
        final String filename = ofd.open();
        if (filename != null) {
            // The full path is rebuilt from the chosen folder and file name, using the platform
            // separator between them.
            final String filePath = ofd.getFilterPath() + File.separatorChar
                    + ofd.getFileName();

            // check for file existence
            if ((filePath.length() > 0) && FileHelper.fileExist(filePath)) {
                // A path is returned only when it is non-empty and FileHelper reports the file
                // exists. Every other outcome falls through to null.
                return filePath;
            }
        }

        return null;
    }

    /**
     * Create the security tab
     *
     * @param tabFolder tab folder
     */
    protected void createSecurityTab(final TabFolder tabFolder) {

        // The security tab holds a single group. The group decides which password controls to
        // show.
        final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Security")); //$NON-NLS-1$

        final Composite tabComposite = new Composite(tabFolder, SWT.NONE);
        Skinner.getInstance().skinThis(null, tabComposite);
        tabComposite.setLayout(new GridLayout(1, true));
        tabItem.setControl(tabComposite);

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.SecurityGroup")); //$NON-NLS-1$

        // Make layout
        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = VSPACING;
        group.setLayout(gl);

        // fill it
        fillSecurityTab(group.getGroup());

    }

    /**
     * Fill the group with options
     *
     * @param group the group
     */
    private void fillSecurityTab(final Composite group) {

        // Unlike most groups, this one reads and writes SystemProperties directly. The listeners
        // below persist changes as soon as they happen, not when OK is pressed, so Cancel does not
        // undo them.
        final SystemProperties properties = SystemProperties.getInstance();

        // The global password controls are shown only outside podcatcher-only mode. Parental
        // control is always shown.
        if (!SystemProperties.getInstance().isPodCatcherOnly()) {
            final boolean useGlobalPass = properties.isUseGlobalPassword();

            useGlobalPassword = new Button(group, SWT.CHECK);
            Skinner.getInstance().skinThis(null, useGlobalPassword);
            useGlobalPassword.setText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.UseGlobalPassword")); //$NON-NLS-1$

            final GridData gdUseGlobalPassword = new GridData(SWT.LEFT,
                    SWT.CENTER, true, false, 1, 1);
            useGlobalPassword.setLayoutData(gdUseGlobalPassword);
            useGlobalPassword.setSelection(useGlobalPass);

            // Turning the option on takes effect at once with no password. Turning it off needs
            // the current password first.
            useGlobalPassword.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    // SWT has already cleared the checkbox by the time this runs. Re-checking it
                    // keeps the option visibly on while the password dialog is open and if the
                    // user fails or cancels.
                    if (!useGlobalPassword.getSelection()) {
                        // to uncheck, re-check button and prompt user for
                        // old password
                        useGlobalPassword.setSelection(true);

                        // The dialog is given the stored global password. Only an SWT.OK result
                        // clears the box and turns the option off in SystemProperties.
                        final PasswordDialog pd = new PasswordDialog(
                                useGlobalPassword.getShell());
                        pd.setPassword(SystemProperties.getInstance()
                                .getGlobalPassword());
                        final int action = pd.open();
                        if (action == SWT.OK) {
                            // good password --> unckeck button
                            useGlobalPassword.setSelection(false);
                            SystemProperties.getInstance()
                            .setUseGlobalPassword(false);
                        }
                    } else {
                        // Checking the box enables the global password straight away in
                        // SystemProperties, without any prompt.
                        SystemProperties.getInstance().setUseGlobalPassword(
                                true);
                    }
                }
            });


            // This button is indented under the checkbox. It is always enabled, whatever the
            // checkbox state.
            globalPasswordButton = new Button(group, SWT.PUSH);
            Skinner.getInstance().skinThis(null, globalPasswordButton);
            final GridData gdGlobalPasswordButton = new GridData();
            gdGlobalPasswordButton.horizontalIndent = INDENT;
            globalPasswordButton.setLayoutData(gdGlobalPasswordButton);
            globalPasswordButton.setText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.ChangePassword")); //$NON-NLS-1$
            // The change dialog is given the current global password, and the new one is stored
            // immediately on SWT.OK. Any other result leaves the stored password as it was.
            globalPasswordButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    final ChangePasswordDialog cpd = new ChangePasswordDialog(
                            globalPasswordButton.getShell());
                    cpd.setTitle(LocaleMessageManager.getInstance().getMessage(
                            "$ui.ChangeGlobalPassword")); //$NON-NLS-1$
                    cpd.setOldPassword(SystemProperties.getInstance()
                            .getGlobalPassword());
                    final int action = cpd.open();
                    if (action == SWT.OK) {
                        // the user changed the password --> store it
                        SystemProperties.getInstance().setGlobalPassword(
                                cpd.getNewPassword());
                    }
                }
            });


        }
        // parental control

        final boolean useParentalControlOption = properties
                .isUseParentalControl();

        // The parental control checkbox and its button follow the same protocol as the global
        // password pair: enabling is immediate, disabling needs the current parental password, and
        // changes are written at once.
        useParentalControl = new Button(group, SWT.CHECK);
        Skinner.getInstance().skinThis(null, useParentalControl);
        useParentalControl.setText(LocaleMessageManager.getInstance()
                .getMessage("$ui.UseParentalControl")); //$NON-NLS-1$

        final GridData gdUseParentalControl = new GridData(SWT.LEFT,
                SWT.CENTER, true, false, 1, 1);
        useParentalControl.setLayoutData(gdUseParentalControl);
        useParentalControl.setSelection(useParentalControlOption);

        // The same rule holds here: unchecking is reverted first and is only kept when the
        // password dialog returns SWT.OK.
        useParentalControl.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                if (!useParentalControl.getSelection()) {
                    // to uncheck, re-check button and prompt user for
                    // old password
                    useParentalControl.setSelection(true);

                    final PasswordDialog pd = new PasswordDialog(
                            useParentalControl.getShell());
                    pd.setPassword(SystemProperties.getInstance()
                            .getParentalPassword());
                    final int action = pd.open();
                    if (action == SWT.OK) {
                        // good password --> unckeck button
                        useParentalControl.setSelection(false);
                        SystemProperties.getInstance().setUseParentalControl(
                                false);
                    }
                } else {
                    SystemProperties.getInstance().setUseParentalControl(true);
                }
            }
        });


        // The change-parental-password button is always created and always enabled, whether or not
        // parental control is on.
        parentalPasswordButton = new Button(group, SWT.PUSH);
        Skinner.getInstance().skinThis(null, parentalPasswordButton);
        final GridData gdParentalPasswordButton = new GridData();
        gdParentalPasswordButton.horizontalIndent = INDENT;
        parentalPasswordButton.setLayoutData(gdParentalPasswordButton);
        parentalPasswordButton.setText(LocaleMessageManager.getInstance()
                .getMessage("$ui.ChangePassword")); //$NON-NLS-1$
        parentalPasswordButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                final ChangePasswordDialog cpd = new ChangePasswordDialog(
                        parentalPasswordButton.getShell());
                cpd.setTitle(LocaleMessageManager.getInstance().getMessage(
                        "$ui.ChangeParentalPassword")); //$NON-NLS-1$
                cpd.setOldPassword(SystemProperties.getInstance()
                        .getParentalPassword());
                // The new parental password is stored immediately on SWT.OK, so it persists even
                // if the options dialog is later cancelled.
                final int action = cpd.open();
                if (action == SWT.OK) {
                    // the user changed the password --> store it
                    SystemProperties.getInstance().setParentalPassword(
                            cpd.getNewPassword());
                }
            }
        });

    }

    /**
     * Create the Advanced tab
     *
     * @param tabFolder tab folder
     */
    protected void createAdvancedTab(final TabFolder tabFolder) {

        final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Advanced")); //$NON-NLS-1$

        final Composite tabComposite = new Composite(tabFolder, SWT.NONE);
        Skinner.getInstance().skinThis(null, tabComposite);
        tabComposite.setLayout(new GridLayout(1, true));
        tabItem.setControl(tabComposite);

        // The storage group exists only with wallet editor options. Without it, historyPath stays
        // null, and both checkOptions and applyOptions skip the history path.
        if (hasWalletEditorOptions) {
            createStorageGroup(tabComposite);
        }

        // The auto-update group is always present on the advanced tab. Its checkbox field is
        // therefore non-null whenever this tab is built.
        createUpdateGroup(tabComposite);

        // The statistics group needs both wallet editor options and the podcast-statistics
        // feature. Otherwise allowStatsCheckbox stays null and nothing is saved for it.
        if (hasWalletEditorOptions
                && SystemProperties.getInstance()
                .hasFeatureAllowPodcastStat()) {
            createAllowStatsGroup(tabComposite);
        }
    }

    /**
     * Create the connection tab
     *
     * @param tabFolder tab folder
     */
    protected void createConnexionTab(final TabFolder tabFolder) {

        final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Connection")); //$NON-NLS-1$

        final Composite tabComposite = new Composite(tabFolder, SWT.NONE);
        Skinner.getInstance().skinThis(null, tabComposite);
        tabComposite.setLayout(new GridLayout(1, true));
        tabItem.setControl(tabComposite);

        // The proxy group is always built, so proxyOptions is always true after createDialog. The
        // cache group is added only when downloading options are enabled.
        createProxyGroup(tabComposite);

        if (hasDownloadingOptions) {

            createCacheGroup(tabComposite);
        }
    }


    /**
     * Create the Proxy Group
     *
     * @param tabComposite the parent composite
     */
    protected void createProxyGroup(final Composite tabComposite) {

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.ProxyGroup")); //$NON-NLS-1$

        // Make Layout
        final GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = VSPACING;
        group.setLayout(gl);

        // fill it
        fillProxyGroup(group.getGroup());
    }

    /**
     * Fill the group with all the proxy choices
     *
     * @param group the group
     */
    protected void fillProxyGroup(final Composite group) {

        // The proxy mode stored in SystemProperties decides which radio starts selected and which
        // fields start enabled.
        final SystemProperties properties = SystemProperties.getInstance();
        // 0 = none, 1 = manual, 2 = Internet Explorer, 3 = PAC
        final int proxyMode = properties.getProxyMode();

        // SelectionListener
        final SelectionAdapter proxyChoicesListener = new SelectionAdapter() {
            // A single listener is shared by every proxy radio. It recomputes all enabled states
            // from the current selection instead of tracking which radio changed.
            public void widgetSelected(final SelectionEvent e) {
                // The null checks guard radios that may not exist. The IE radio, for instance, is
                // created only on Windows.
                final boolean noProxy = (proxyNoneOption != null)
                        && proxyNoneOption.getSelection();
                final boolean manualProxy = (proxyManualOption != null)
                        && proxyManualOption.getSelection();
                final boolean pacProxy = (proxyPACOption != null)
                        && proxyPACOption.getSelection();

                // enable according to option if go straight with proxy
                // and authentification
                proxyHostLabel.setEnabled(manualProxy);
                proxyHostText.setEnabled(manualProxy);
                proxyPortLabel.setEnabled(manualProxy);
                proxyPortText.setEnabled(manualProxy);
                proxyPACLabel.setEnabled(pacProxy);
                proxyPACText.setEnabled(pacProxy);
                // The credential fields need both a proxy mode other than none and a checked
                // authentication box. For example, manual mode with the box unchecked leaves them
                // disabled.
                proxyUserLabel.setEnabled(!noProxy && enableAuthBut.getSelection());
                proxyUserText.setEnabled(!noProxy && enableAuthBut.getSelection());
                proxyPassLabel.setEnabled(!noProxy && enableAuthBut.getSelection());
                proxyPassText.setEnabled(!noProxy && enableAuthBut.getSelection());
                // The authentication checkbox itself is disabled under "no proxy". enableAuthBut
                // is created later, in addProxyAuthentificationOptions, but that is fine because
                // this listener only runs after construction has finished.
                enableAuthBut.setEnabled(!noProxy);
            }
        };

        // NO PROXY
        proxyNoneOption = new Button(group, SWT.RADIO);
        Skinner.getInstance().skinThis(null, proxyNoneOption);
        proxyNoneOption.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ProxyNoneOption")); //$NON-NLS-1$
        proxyNoneOption.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));
        proxyNoneOption.setSelection(proxyMode == 0);

        // WINDOWS
        if (SystemProperties.isWindows()) {
            // The Internet Explorer radio is the second option and is created only on Windows. It
            // corresponds to stored mode 2.
            proxyIEOption = new Button(group, SWT.RADIO);
            Skinner.getInstance().skinThis(null, proxyIEOption);
            proxyIEOption.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.ProxyIEOption")); //$NON-NLS-1$
            proxyIEOption.setLayoutData(new GridData(
                    GridData.FILL_HORIZONTAL));
            // Radios are shown in the order none, IE, manual, PAC, which does not follow the
            // numeric codes 0, 2, 1, 3.
            proxyIEOption.setSelection(proxyMode == 2);
        }

        // USE MANUAL PROXY
        proxyManualOption = new Button(group, SWT.RADIO);
        Skinner.getInstance().skinThis(null, proxyManualOption);
        proxyManualOption.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ProxyManualOption")); //$NON-NLS-1$
        proxyManualOption.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));
        // Manual mode is code 1. Its host and port fields below start enabled only when that mode
        // is stored.
        proxyManualOption.setSelection(proxyMode == 1);

        // The manual fields sit in an indented four-column composite: host caption, host text,
        // port caption, port text.
        final Composite manualComposite = new Composite(group, SWT.NONE);
        final GridLayout gl_manualComposite = new GridLayout(4, false);
        gl_manualComposite.marginHeight = 0;
        gl_manualComposite.marginWidth = 0;
        manualComposite.setLayout(gl_manualComposite);
        final GridData gd_manualComposite = new GridData(
                GridData.FILL_HORIZONTAL);
        gd_manualComposite.horizontalIndent = INDENT;
        manualComposite.setLayoutData(gd_manualComposite);
        Skinner.getInstance().skinThis(null, manualComposite);

        proxyHostLabel = new Label(manualComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, proxyHostLabel);
        proxyHostLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ProxyHost")); //$NON-NLS-1$
        final GridData gdproxyHostLabel = new GridData();
        gdproxyHostLabel.horizontalIndent = INDENT;
        proxyHostLabel.setLayoutData(gdproxyHostLabel);
        // The initial enabled state repeats the listener's rule for manual mode, because the
        // listener has not fired yet at this point.
        proxyHostLabel.setEnabled(proxyMode == 1);

        // A null stored host becomes an empty string, because SWT's Text.setText does not accept
        // null.
        String proxyHost = properties.getProxyHost();
        if (proxyHost == null) {
            proxyHost = ""; //$NON-NLS-1$
        }
        proxyHostText = new Text(manualComposite, SWT.BORDER);
        Skinner.getInstance().skinThis(null, proxyHostText);
        proxyHostText.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));
        proxyHostText.setEnabled(proxyMode == 1);
        proxyHostText.setText(proxyHost);

        // The port is shown as its decimal string. MAXPORTCHAR limits typing to 5 characters,
        // enough for the largest port, 65535.
        final int PortValue = properties.getProxyPort();

        proxyPortLabel = new Label(manualComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, proxyPortLabel);
        proxyPortLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ProxyPort")); //$NON-NLS-1$
        proxyPortLabel.setEnabled(proxyMode == 1);

        // give the port the minimum length
        proxyPortText = new Text(manualComposite, SWT.BORDER);
        Skinner.getInstance().skinThis(null, proxyPortText);
        proxyPortText.setEnabled(proxyMode == 1);
        // The five-character limit and the fixed width hint keep the port box narrow next to the
        // host field, which grabs the rest of the row.
        proxyPortText.setTextLimit(MAXPORTCHAR);
        final GridData gdPort = new GridData();
        gdPort.widthHint = WIDTH_PROXYPORT;
        proxyPortText.setLayoutData(gdPort);
        proxyPortText.setText(String.valueOf(PortValue));


        // PAC Proxy
        proxyPACOption = new Button(group, SWT.RADIO);
        Skinner.getInstance().skinThis(null, proxyPACOption);
        proxyPACOption.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ProxyPACOption")); //$NON-NLS-1$
        proxyPACOption
        .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The PAC option is code 3. Its URL field below is enabled only while this radio is
        // selected.
        proxyPACOption.setSelection(proxyMode == 3);

        final Composite pacComposite = new Composite(group, SWT.NONE);
        final GridLayout gl_pacComposite = new GridLayout(2, false);
        gl_pacComposite.marginHeight = 0;
        gl_pacComposite.marginWidth = 0;
        pacComposite.setLayout(gl_pacComposite);
        final GridData gd_pacComposite = new GridData(
                GridData.FILL_HORIZONTAL);
        gd_pacComposite.horizontalIndent = INDENT;
        pacComposite.setLayoutData(gd_pacComposite);
        Skinner.getInstance().skinThis(null, pacComposite);

        proxyPACLabel = new Label(pacComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, proxyPACLabel);
        proxyPACLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ProxyPAC")); //$NON-NLS-1$
        final GridData gdproxyPacLabel = new GridData();
        gdproxyPacLabel.horizontalIndent = INDENT;
        proxyPACLabel.setLayoutData(gdproxyPacLabel);
        proxyPACLabel.setEnabled(proxyMode == 3);

        // A null stored PAC address is shown as empty. checkOptions later requires the text to
        // parse as a URL when PAC is chosen.
        String proxyPACHost = properties.getProxyPAC();
        if (proxyPACHost == null) {
            proxyPACHost = ""; //$NON-NLS-1$
        }
        proxyPACText = new Text(pacComposite, SWT.BORDER);
        Skinner.getInstance().skinThis(null, proxyPACText);
        proxyPACText.setLayoutData(new GridData(SWT.FILL,
                SWT.CENTER, true, false));
        proxyPACText.setEnabled(proxyMode == 3);
        proxyPACText.setText(proxyPACHost);

        // Listeners are attached only after all the proxy controls exist. This ensures the shared
        // listener never sees a null label or text field.
        if (proxyNoneOption != null) {
            proxyNoneOption.addSelectionListener(proxyChoicesListener);
        }
        if (proxyManualOption != null) {
            proxyManualOption.addSelectionListener(proxyChoicesListener);
        }
        if (proxyIEOption != null) {
            proxyIEOption.addSelectionListener(proxyChoicesListener);
        }
        if (proxyPACOption != null) {
            proxyPACOption.addSelectionListener(proxyChoicesListener);
        }

        // The authentication controls are added below the PAC row. This must happen before any
        // selection event, because the shared listener uses their fields.
        addProxyAuthentificationOptions(group);
        // Marks the proxy widgets as built so applyOptions will save them.
        proxyOptions = true;
    }


    /**
     * Adds the authentication checkbox and an indented row with user and password fields. The
     * checkbox is enabled whenever the stored mode is not "none", and the four credential controls
     * are enabled only when the checkbox is also checked. The checkbox's own listener toggles the
     * credentials from the checkbox state alone. That is enough, because the shared proxy listener
     * disables the checkbox when "no proxy" is chosen.
     */
    private void addProxyAuthentificationOptions(final Composite parent){
        final SystemProperties properties = SystemProperties.getInstance();
        final int proxyMode = properties.getProxyMode();
        // This is the stored flag. applyOptions writes the checkbox state back through
        // setProxyAuth.
        boolean proxyAuthEnabled = SystemProperties.getInstance().getProxyAuthEnabled();

        enableAuthBut = new Button(parent,SWT.CHECK);
        Skinner.getInstance().skinThis(null, enableAuthBut);
        enableAuthBut.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,4,1));
        enableAuthBut.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.EnableProxyAuthentification"));
        enableAuthBut.setSelection(proxyAuthEnabled);
        enableAuthBut.setEnabled(proxyMode != 0);

        String proxyUserName = properties.getProxyUser();
        String proxyPassword = properties.getProxyPassword();


        final Composite authComposite = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, authComposite);
        final GridLayout gl_authComposite = new GridLayout(4,false);
        gl_authComposite.marginHeight = 0;
        gl_authComposite.marginWidth = 0;
        authComposite .setLayout(gl_authComposite);
        final GridData gd_authComposite = new GridData(
                GridData.FILL_HORIZONTAL);
        gd_authComposite.horizontalIndent = INDENT;
        authComposite.setLayoutData(gd_authComposite);

        proxyUserLabel = new Label(authComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, proxyUserLabel);
        proxyUserLabel.setLayoutData(new GridData(SWT.LEFT,
                SWT.CENTER, false, false));
        proxyUserLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.username"));
        // The initial enabled state combines the stored mode and the stored authentication flag,
        // matching the rule in the shared proxy listener.
        proxyUserLabel.setEnabled(proxyMode != 0 && proxyAuthEnabled);
        proxyUserText = new Text(authComposite, SWT.BORDER);
        Skinner.getInstance().skinThis(null, proxyUserText);
        proxyUserText.setLayoutData(new GridData(SWT.FILL,
                SWT.CENTER, true, false));
        proxyUserText.setText(proxyUserName);
        proxyUserText.setEnabled(proxyMode != 0 && proxyAuthEnabled);

        proxyPassLabel = new Label(authComposite,SWT.TRAIL);
        Skinner.getInstance().skinThis(null, proxyPassLabel);
        proxyPassLabel.setLayoutData(new GridData(SWT.LEFT,
                SWT.CENTER, false, false));
        proxyPassLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Password"));
        proxyPassLabel.setEnabled(proxyMode != 0 && proxyAuthEnabled);
        // SWT.PASSWORD masks the characters as they are typed. The stored password is preloaded as
        // the field's text.
        proxyPassText = new Text(authComposite,SWT.PASSWORD | SWT.BORDER);
        Skinner.getInstance().skinThis(null, proxyPassText);
        proxyPassText.setLayoutData(new GridData(SWT.FILL,
                SWT.CENTER, true, false));
        proxyPassText.setText(proxyPassword);
        proxyPassText.setEnabled(proxyMode != 0 && proxyAuthEnabled);

        // This listener reacts only to the checkbox. It needs no mode check, because the checkbox
        // can only be clicked while it is enabled, which means a proxy mode is active.
        enableAuthBut.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                proxyUserLabel.setEnabled(enableAuthBut.getSelection());
                proxyUserText.setEnabled(enableAuthBut.getSelection());
                proxyPassLabel.setEnabled(enableAuthBut.getSelection());
                proxyPassText.setEnabled(enableAuthBut.getSelection());
            }
        });
    }

    /**
     * Create the Storage User Interface
     *
     * @param tabComposite the parent composite
     */
    protected void createStorageGroup(final Composite tabComposite) {

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.StorageGroup")); //$NON-NLS-1$

        // Make Layout
        final GridLayout gl = new GridLayout(3, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = VSPACING;
        group.setLayout(gl);

        // fill it
        fillStorageGroup(group.getGroup());
    }

    /**
     * Fill the group
     *
     * @param group the group
     */
    protected void fillStorageGroup(final Composite group) {

        // init
        final String directory = SystemProperties.getInstance()
        .getHistoryPath();

        // history path

        historyPathLabel = new Label(group, SWT.NONE);
        Skinner.getInstance().skinThis(null, historyPathLabel);
        historyPathLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.HistoryPath")); //$NON-NLS-1$
        // The path field spans the remaining two columns of the three-column group, so it takes
        // the full width after its caption.
        historyPath = new Text(group, SWT.BORDER);
        Skinner.getInstance().skinThis(null, historyPath);
        final GridData gdStorageHistoryText = new GridData(
                GridData.FILL_HORIZONTAL);
        gdStorageHistoryText.horizontalSpan = 2;
        historyPath.setLayoutData(gdStorageHistoryText);
        // The field shows the history path currently stored in SystemProperties. checkOptions
        // later requires it to be absolute.
        historyPath.setText(directory);

        // HISTORYKEEPDAYS
        final int initHistoryKeepDaysValue = ApplicationProperties
                .getInstance().getIntValue(20, "HISTORYKEEPDAYS");

        final Label maxHistoryKeepDaysLabel = new Label(group, SWT.NONE);
        Skinner.getInstance().skinThis(null, maxHistoryKeepDaysLabel);
        maxHistoryKeepDaysLabel.setText(LocaleMessageManager.getInstance()
                .getMessage("$ui.HistoryKeepDays")); //$NON-NLS-1$
        final GridData gdMaxHistoryKeepDays = new GridData(SWT.LEFT);
        gdMaxHistoryKeepDays.horizontalSpan = 2;
        maxHistoryKeepDaysLabel.setLayoutData(gdMaxHistoryKeepDays);

        // history keep days spinner
        historyKeepDaysSpinner = new Spinner(group, SWT.BORDER);
        Skinner.getInstance().skinThis(null, historyKeepDaysSpinner);
        // A stored HISTORYKEEPDAYS value, default 20, is clamped by the Spinner to the range
        // 0..365. The 0 argument means no decimal places.
        historyKeepDaysSpinner.setValues(initHistoryKeepDaysValue,
                HISTORYKEEPDAYS_MIN, HISTORYKEEPDAYS_MAX, 0, HISTORYKEEPDAYS_INC,
                HISTORYKEEPDAYS_PAGEINC);



        // The wipe button spans all three columns, so it sits on its own row under the spinner.
        final Button wipeButton = new Button(group, SWT.PUSH);
        Skinner.getInstance().skinThis(null, wipeButton);
        wipeButton.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.HistoryWipe")); //$NON-NLS-1$
        final GridData gdWipeButton = new GridData(SWT.LEFT,
                SWT.CENTER, true, false, 3, 1);
        wipeButton.setLayoutData(gdWipeButton);
        // The wipe works on the history path saved in SystemProperties, not on the text currently
        // typed in the field. An edited but unsaved path is therefore not the one cleaned.
        wipeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent event) {
                // The wait cursor covers both confirmations and both deletions, and is cleared at
                // the end of the handler.
                CursorStock.startWaitCursor(getShell());
                MessageBox messageBox = new MessageBox(getShell(), SWT.OK | SWT.CANCEL
                        | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
                messageBox.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ConfirmFolderDeleteTitle"));
                messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
                "$ui.ConfirmFolderDeleteMessage", new String[]{SystemProperties.getInstance().getHistoryPath()}));
                int response = messageBox.open();
                switch (response) {
                    case SWT.OK:
                        // The history folder is cleaned only on OK. Cancel skips it but still goes
                        // on to the temp-folder question below.
                        FileHelper.cleanFolder(SystemProperties.getInstance().getHistoryPath(),
                                            false, SystemProperties.HISTORYPATH);
                      break;
                    default:
                      break;
                }

                // A second, separate confirmation is shown for the temp folder, so the user can
                // clean either folder, both or neither.
                messageBox = new MessageBox(getShell(), SWT.OK | SWT.CANCEL
                        | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
                messageBox.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ConfirmFolderDeleteTitle"));
                messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
                "$ui.ConfirmFolderDeleteMessage", new String[]{SystemProperties.getInstance().getTempPath()}));
                response = messageBox.open();
                switch (response) {
                    case SWT.OK:
                        FileHelper.cleanFolder(SystemProperties.getInstance().getTempPath(),
                                            false, SystemProperties.TEMPPATH);
                      break;
                    default:
                      break;
                }
                // The wait cursor is reset after both prompts, whatever the answers were.
                CursorStock.stopWaitCursor(getShell());
            }
        });

    }

    /**
     * Create the download and cache User Interface
     *
     * @param tabComposite the parent composite
     */
    protected void createCacheGroup(final Composite tabComposite) {

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.CacheGroup")); //$NON-NLS-1$

        // Make Layout
        final GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = VSPACING;
        group.setLayout(gl);

        // fill it
        fillCacheGroup(group.getGroup());
    }

    /**
     * Fill the group
     *
     * @param group the group
     */
    protected void fillCacheGroup(final Composite group) {

        final ApplicationProperties properties = ApplicationProperties
                .getInstance();

        // CACHEMAXSIZE
        final int initCacheMaxSizeValue = properties.getIntValue(200,
                "CACHEMAXSIZE"); //$NON-NLS-1$
        final Label maxCacheLabel = new Label(group, SWT.NONE);
        Skinner.getInstance().skinThis(null, maxCacheLabel);
        maxCacheLabel.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.CacheMaxSize")); //$NON-NLS-1$
        maxCacheLabel.setLayoutData(new GridData(SWT.LEFT));

        // cache max size spinner
        cacheMaxSizeSpinner = new Spinner(group, SWT.BORDER);
        Skinner.getInstance().skinThis(null, cacheMaxSizeSpinner);
        // The cache size default is 200 when unset, and the value is clamped to 20..4096. The
        // Spinner holds whole numbers only, with no decimal places.
        cacheMaxSizeSpinner.setValues(initCacheMaxSizeValue, CACHEMAXSIZE_MIN,
                CACHEMAXSIZE_MAX, 0, CACHEMAXSIZE_INC, CACHEMAXSIZE_PAGEINC);

        // CACHENBDAYS
        final int initCacheNbDaysValue = properties.getIntValue(20,
                "CACHENBDAYS"); //$NON-NLS-1$
        final Label maxCacheNbDays = new Label(group, SWT.NONE);
        Skinner.getInstance().skinThis(null, maxCacheNbDays);
        maxCacheNbDays.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.CacheNbDays")); //$NON-NLS-1$
        maxCacheNbDays.setLayoutData(new GridData(SWT.LEFT));

        // cache number of days spinner
        cacheNbDaysSpinner = new Spinner(group, SWT.BORDER);
        Skinner.getInstance().skinThis(null, cacheNbDaysSpinner);
        // The cache-days default is 20, clamped to 0..365.
        cacheNbDaysSpinner.setValues(initCacheNbDaysValue, CACHENBDAYS_MIN,
                CACHENBDAYS_MAX, 0, CACHENBDAYS_INC, CACHENBDAYS_PAGEINC);

        final Button wipeButton = new Button(group, SWT.PUSH);
        Skinner.getInstance().skinThis(null, wipeButton);
        wipeButton.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.CacheWipe")); //$NON-NLS-1$
        final GridData gdWipeButton = new GridData(SWT.LEFT,
                SWT.CENTER, true, false, 2, 1);
        wipeButton.setLayoutData(gdWipeButton);
        // Unlike the history wipe, this handler empties the cache through CacheManager before any
        // prompt appears.
        wipeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent event) {
                CursorStock.startWaitCursor(getShell());
                // The cache wipe is unconditional. The message box that follows concerns only the
                // temp folder.
                CacheManager.getInstance().wipe();
                // The temp folder is cleaned only when the user answers OK. Cancel leaves it
                // untouched, but the cache has already been emptied.
                final MessageBox messageBox = new MessageBox(getShell(), SWT.OK | SWT.CANCEL
                        | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
                messageBox.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ConfirmFolderDeleteTitle"));
                messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
                "$ui.ConfirmFolderDeleteMessage", new String[]{SystemProperties.getInstance().getTempPath()}));
                final int response = messageBox.open();
                switch (response) {
                    case SWT.OK:
                        FileHelper.cleanFolder(SystemProperties.getInstance().getTempPath(),
                                            false, SystemProperties.TEMPPATH);
                      break;
                    default:
                      break;
                }
                CursorStock.stopWaitCursor(getShell());
            }
        });

    }
    
    /**
     * Create the autoupdate options
     * 
     * @param tabComposite
     *            the parent composite
     */
    protected void createUpdateGroup(final Composite tabComposite) {

        // create the group
        final GroupDD group = new GroupDD(tabComposite, 0, null);
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        group.setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.AutoUpdateGroup")); //$NON-NLS-1$

        // Make Layout
        final GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 8;
        gl.marginWidth = 8;
        gl.verticalSpacing = VSPACING;
        group.setLayout(gl);

        // fill it
        fillUpdateGroup(group.getGroup());
    }

    /**
     * Check for autoupdate
     * 
     * @param group
     *            the update group
     */
    private void fillUpdateGroup(final Composite group) {

        // The checkbox starts from the auto-update flag in SystemProperties, and applyOptions
        // writes it back there.
        final boolean autoUpdateValue = SystemProperties.getInstance()
                .isAutoUpdate();

        autoUpdateCheckbox = new Button(group, SWT.CHECK);
        Skinner.getInstance().skinThis(null, autoUpdateCheckbox);
        autoUpdateCheckbox.setText(LocaleMessageManager.getInstance()
                .getMessage("$ui.AutoUpdateLabel")); //$NON-NLS-1$
        final GridData gdautoUpdateCheckbox = new GridData(SWT.LEFT,
                SWT.CENTER, true, false, 2, 1);
        autoUpdateCheckbox.setLayoutData(gdautoUpdateCheckbox);
        autoUpdateCheckbox.setSelection(autoUpdateValue);
    }
    
    /**
     * Creates the allow stats group
     * 
     * @param tabComposite
     *            the parent composite
     */
    protected void createAllowStatsGroup(final Composite tabComposite) {

	// create the group
	final GroupDD group = new GroupDD(tabComposite, 0, null);
	group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
	group.setText(LocaleMessageManager.getInstance().getMessage(
		"$ui.Statistics")); //$NON-NLS-1$ 

	// Make Layout
	final GridLayout gl = new GridLayout(2, false);
	gl.marginHeight = 8;
	gl.marginWidth = 8;
	gl.verticalSpacing = VSPACING;
	group.setLayout(gl);

	// fill it
	fillAllowStatsGroup(group.getGroup());
    }
    
    /**
     * Fill the check box allowing statistics
     * 
     * @param group
     *            the group
     */
    private void fillAllowStatsGroup(final Composite group) {

	// The checkbox starts from the statistics flag in SystemProperties. applyOptions saves it only
	// if this group was built.
	final boolean allowStatsValue = SystemProperties.getInstance()
		.isAllowStats();

	allowStatsCheckbox = new Button(group, SWT.CHECK);
	Skinner.getInstance().skinThis(null, allowStatsCheckbox);
	allowStatsCheckbox.setText(LocaleMessageManager.getInstance()
		.getMessage("$ui.AllowStatsLabel")); //$NON-NLS-1$
	final GridData gdallowStatsCheckbox = new GridData(SWT.LEFT,
		SWT.CENTER, true, false, 2, 1);
	allowStatsCheckbox.setLayoutData(gdallowStatsCheckbox);
	allowStatsCheckbox.setSelection(allowStatsValue);
    }
    
    /**
     * Builds the window: picks the height from the feature flags, adds the tabs and wires OK to
     * validate, save and close. Each tab stores its widgets in fields, so this must finish before
     * checkOptions or applyOptions can run.
     */
    @Override
    protected void createDialog(final Composite parent) {

        // Height cases: both flags set gives 480, exactly one missing gives 430, both missing
        // gives 390. That value is used as the minimum height and as the lowest height set below.
        int height = DIALOGHEIGHT;
        if (!hasDownloadingOptions && !hasWalletEditorOptions) {
            height = DIALOGHEIGHT2;
        } else if (!hasDownloadingOptions || !hasWalletEditorOptions) {
            height = DIALOGHEIGHT1;
        }

        // The minimum width is 400. The initial width of 520 is set by setSize at the end of this
        // method.
        getShell().setMinimumSize(DIALOGMINWIDTH, height);
        parent.setLayout(new FillLayout());

        final TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
        Skinner.getInstance().skinThis(".tabs", tabFolder);

        createGeneralTab(tabFolder);


        // The security tab is added only with downloading options. Without it, the password and
        // parental controls are never built.
        if (hasDownloadingOptions) {
            createSecurityTab(tabFolder);
        }

        createConnexionTab(tabFolder);

        createAdvancedTab(tabFolder);


        // set the ok button action
        getOkButton().addSelectionListener(new SelectionAdapter() {
            // If checkOptions fails, the dialog stays open with the bad field's label flagged, and
            // nothing is saved.
            public void widgetSelected(final SelectionEvent event) {

                // setAction(SWT.OK) records the result before applyOptions writes the settings and
                // close dismisses the dialog.
                if (checkOptions()) {
                    setAction(SWT.OK);
                    applyOptions();
                    close();
                }
            }
        });

        // The height is the larger of the chosen height and the height the content needs at 520
        // pixels wide, so tall content is not clipped.
        setSize(DIALOGWIDTH, Math.max(height, getShell().computeSize(DIALOGWIDTH, SWT.DEFAULT).y));
    }

    /**
     * check if option are correct (proxy, etc)
     *
     * @return true if no error
     */
    private boolean checkOptions() {

        // Validation stops at the first failing check. Labels checked earlier in the run are
        // cleared, and labels further on keep whatever flag they had before.
        if ((proxyManualOption != null) && proxyManualOption.getSelection()) {
            // check for host
            if (proxyHostText.getText().equals("")
                    || proxyHostText.getText().equals("null")) {
                // An empty host, or the literal text "null", is rejected in manual mode.
                flagErrorLabel(proxyHostLabel, true);
                return false;
            }
            flagErrorLabel(proxyHostLabel, false);

            // The port is only checked for being non-empty here. applyOptions then converts it
            // with Integer.parseInt.
            if (proxyPortText.getText().equals("")) {
                flagErrorLabel(proxyPortLabel, true);
                return false;
            }
            flagErrorLabel(proxyPortLabel, false);
        } else if ((proxyPACOption != null) && proxyPACOption.getSelection()) {
            // test for url validity
            try {
                new URL(proxyPACText.getText());
                flagErrorLabel(proxyPACLabel, false);
            } catch (final MalformedURLException e) {
                flagErrorLabel(proxyPACLabel, true);
                return false;
            }
        }

        // The history path is checked only when the storage group exists. It must be absolute, so
        // a relative or empty path is rejected.
        if (historyPath != null) {
            // check the folders
            final File file = new File(historyPath.getText());
            // Rejecting non-absolute paths also rejects an empty field, which applyOptions relies
            // on when it reads the last character.
            if (!file.isAbsolute()) {
                flagErrorLabel(historyPathLabel, true);
                return false;
            }
            flagErrorLabel(historyPathLabel, false);
        }

        // true means every shown field passed, and the OK listener may then save and close.
        return true;
    }

    /**
     * Apply new options
     */
    private void applyOptions() {

        // Settings are split between two stores: ApplicationProperties for preferences read by
        // key, and SystemProperties for proxy, paths, passwords and flags. Both are saved at the
        // end of this method.
        final ApplicationProperties properties = ApplicationProperties
                .getInstance();
        final SystemProperties systemProperties = SystemProperties.getInstance();


        // At most one radio is selected, and the first selected one wins. If none exist, or none
        // is selected, SAVEWHENCLOSE keeps its stored value.
        if ((saveWhenCloseConsoleOptionPrompt != null)
                && saveWhenCloseConsoleOptionPrompt.getSelection()) {
            properties.setValue("SAVEWHENCLOSE", String
                    .valueOf(0));
        } else if ((saveWhenCloseConsoleOptionAlways != null)
                && saveWhenCloseConsoleOptionAlways.getSelection()) {
            properties.setValue("SAVEWHENCLOSE", String
                    .valueOf(1));
        } else if ((saveWhenCloseConsoleOptionNever != null)
                && saveWhenCloseConsoleOptionNever.getSelection()) {
            properties.setValue("SAVEWHENCLOSE", String
                    .valueOf(2));
        }

        if (showSplashScreenCheckbox != null) {
            properties.setValue("SHOWSPLASHSCREEN", String
                    .valueOf(showSplashScreenCheckbox.getSelection()));
        }

        if (quitWhenCloseConsole != null) {
            properties.setValue("QUITWHENCLOSE", String
                    .valueOf(quitWhenCloseConsole.getSelection()));
        }

        if (refreshWalletOnOpen != null) {
            properties.setValue("REFRESHONOPEN", String
                    .valueOf(refreshWalletOnOpen.getSelection()));
        }

        // The shortcut is created or removed on every OK, even when the checkbox was not changed.
        if (openOnWindowsStart != null) {
            final boolean openOnWindowsStartValue = openOnWindowsStart.getSelection();
            properties.setValue("OPENONWINDOWSSTART", String
                    .valueOf(openOnWindowsStartValue));

            // A checked box calls JNIUtils to create the startup shortcut, and an unchecked box
            // removes it.
            if (openOnWindowsStartValue) {
                JNIUtils.createStartupShortcut();
            } else {
                JNIUtils.removeStartupShortcut();
            }

        }

        // The combo's data holds the language codes in combo order, so the selected index maps
        // straight to a code. The locale is switched only when the selection differs from the one
        // recorded in fillLangGroup.
        if ((uiLangCombo!=null) && (oUILang != uiLangCombo.getSelectionIndex())) {
            // user changed uiLanguage --> apply it to the system
            final String[] data = (String[]) uiLangCombo.getData();
            // The new locale is applied to LocaleMessageManager at once and its code is saved
            // under UILANG.
            final Locale locale = new Locale(data[uiLangCombo.getSelectionIndex()]);
            LocaleMessageManager.getInstance().setLocale(locale);
            properties.setValue("UILANG", data[uiLangCombo.getSelectionIndex()]);
        }

        // The engine language is written whenever its combo exists, even if unchanged.
        if ((engineLangCombo!=null)
                &&(!SystemProperties.getInstance().isPodCatcherOnly())) {
            properties.setValue("DATASOURCELANG",
                    ((String[]) engineLangCombo.getData())[engineLangCombo.getSelectionIndex()]);
        }

        // These flags let the player choice be worked out even when no radios were built.
        final boolean isPopupAvailable = SystemProperties.getInstance().hasFeaturePlayerPopup();
        final boolean isTabletAvailable = SystemProperties.getInstance().hasFeaturePlayerTab();
        final boolean isOtherAvailable = SystemProperties.getInstance().hasFeatureOtherMediaPlayer();
        // The popup is used if its radio is selected, or if it is the only player available. For
        // example, with popup only, the group was never built, the radio is null, and the second
        // clause gives true.
        final boolean usePopupMediaPlayer = (isPopupAvailable && (mediaPlayerChoicePopup != null) && mediaPlayerChoicePopup.getSelection())
                                            || (isPopupAvailable && !isTabletAvailable && !isOtherAvailable);
        // The other player follows the same rule: its radio is selected, or it is the sole kind
        // available. When the tab player is chosen, both flags end up false.
        final boolean useOtherMediaPlayer = (isOtherAvailable && (mediaPlayerChoiceOther != null) && mediaPlayerChoiceOther.getSelection())
                                            || (isOtherAvailable && !isTabletAvailable && !isPopupAvailable);
        properties.setValue("USEEXTERNALMEDIAPLAYER",
                    String.valueOf(usePopupMediaPlayer));
        properties.setValue("USEOTHERMEDIAPLAYER",
                    String.valueOf(useOtherMediaPlayer));
        // The path text is saved whenever the other-player row exists, even if another player is
        // selected.
        if (extPlayerPathText!=null) {
            properties.setValue("OTHERMEDIAPLAYER",
                    extPlayerPathText.getText());
        }

        // Radio states map to the numeric mode. With no radio selected the mode stays 0. Since
        // radios in one group are exclusive, at most one of the assignments below applies.
        if (proxyOptions) {
            final boolean manualProxy = (proxyManualOption != null) && proxyManualOption.getSelection();
            final boolean ieProxy = (proxyIEOption != null) && proxyIEOption.getSelection();
            final boolean pacProxy = (proxyPACOption != null) && proxyPACOption.getSelection();
            // 0 = none, 1 = manual, 2 = Internet Explorer, 3 = PAC
            int proxyMode = 0;
            // The checks run in the order manual, IE, PAC. If more than one flag were true, the
            // later one would win.
            if (manualProxy) {
                proxyMode = 1;
            }
            if (ieProxy) {
                proxyMode = 2;
            }
            if (pacProxy) {
                proxyMode = 3;
            }
            // The host, port and credentials are written in every mode, so switching back to
            // manual later restores the values last typed.
            if ((proxyHostText != null) && (proxyPortText != null) ){
                systemProperties.setProxyHost(proxyHostText.getText());
                // The port text is converted with Integer.parseInt. checkOptions only guaranteed
                // it is non-empty in manual mode.
                systemProperties.setProxyPort(Integer.parseInt(proxyPortText.getText()));
                systemProperties.setProxyUser(proxyUserText.getText());
                systemProperties.setProxyPassword(proxyPassText.getText());
                systemProperties.setProxyAuth(enableAuthBut.getSelection());
            }
            if (proxyPACText != null) {
                systemProperties.setProxyPAC(proxyPACText.getText());
            }
            // The mode is set after the host, port, credentials and PAC address, so initProxy
            // starts from a complete configuration.
            systemProperties.setProxyMode(proxyMode);
            // reinit proxy service
            systemProperties.initProxy();
        }

        // The history path is saved with a trailing separator added when missing. For example,
        // "/data/hist" becomes "/data/hist/". checkOptions has already rejected an empty path, so
        // reading the last character is safe here.
        if (historyPath != null) {

            // alter the path
            String temp = historyPath.getText();

            if (temp.charAt(temp.length() - 1) != File.separatorChar) {
                temp = temp + File.separatorChar;
            }
            systemProperties.setHistoryPath(temp);
        }
        
        // Each spinner value is stored as a decimal string and is written only if its group was
        // built.
        if (historyKeepDaysSpinner != null) {
            properties.setValue("HISTORYKEEPDAYS", String
                    .valueOf(historyKeepDaysSpinner.getSelection()));
        }

        if (cacheMaxSizeSpinner != null) {
            properties.setValue("CACHEMAXSIZE", String
                    .valueOf(cacheMaxSizeSpinner.getSelection()));
        }

        if (cacheNbDaysSpinner != null) {
            properties.setValue("CACHENBDAYS", String
                    .valueOf(cacheNbDaysSpinner.getSelection()));
        }
        
        // The auto-update and statistics flags go to SystemProperties. Each is skipped when its
        // checkbox was not created.
        if (autoUpdateCheckbox != null) {
        	systemProperties.setAutoUpdate(autoUpdateCheckbox.getSelection());

        }
        
        if(allowStatsCheckbox != null){
        	systemProperties.setAllowStats(allowStatsCheckbox.getSelection());
        }

        // save the options
        properties.save();
        // ApplicationProperties is saved first, then SystemProperties. Password changes already
        // written by the security tab listeners are included in this save too.
        systemProperties.save();
    }
}
