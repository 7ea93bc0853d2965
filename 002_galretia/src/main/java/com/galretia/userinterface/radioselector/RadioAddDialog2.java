/*
 * Provides a dialog in which the user enters a new radio station: a name, a stream URL and a
 * category, plus an optional language, explicit rating and site URL. createDialog builds the
 * widgets through createPropertiesGroup. Edits to the name, category or URL run selectionChange,
 * which stores the trimmed values and enables OK only when all three are non-empty. Pressing OK
 * checks the stream URL, unless validateURL is false. If the URL passes, createRadioReference
 * copies the widget values into a RadioReference, and then the dialog closes. Callers read
 * getRadioReference after the dialog returns; it stays null unless OK was accepted.
 */
package com.galretia.userinterface.radioselector;

import com.galretia.persistentmodel.RadioDirectory;
import com.galretia.persistentmodel.RadioReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleCodeDisplayPair;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Class RadioAddDialog2.
 */
public final class RadioAddDialog2 extends OKCancelDialog {
    
    /** The Constant MARGIN. */
    public final static int MARGIN = 8;
    
    /** The Constant VSPACING. */
    private final static int VSPACING = 10;

    /** The Constant DIALOGWIDTH. */
    private final static int DIALOGWIDTH = 600;
    
    /** The Constant DIALOGHEIGHT. */
    private final static int DIALOGHEIGHT = 200;

    /** The stream url. */
    private String streamUrl = "";
    
    /** The label. */
    private String label = "";
    
    /** The category. */
    private String category = "";

    /** The radio dir. */
    private RadioDirectory radioDir;

    /** The title field. */
    private Text titleField;
    
    /** The stream url field. */
    private Text streamUrlField;
    
    /** The categories. */
    private Combo categories;

    /** The lang combo. */
    private Combo langCombo;
    
    /** The explicit combo. */
    private Combo explicitCombo;
    
    /** The html url field. */
    private Text htmlUrlField;

    /** The validate url. */
    private boolean validateURL = true;

    /**
     * Instantiates a new radio add dialog2.
     *
     * @param shell
     *            the shell
     * @param radioDir
     *            the radio dir
     * @param streamUrl
     *            the stream url
     */
    public RadioAddDialog2(Shell shell, RadioDirectory radioDir, String streamUrl) {
        // The title is localized; the second string is passed to OKCancelDialog unchanged.
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.AddRadio"), "dialog.radioadd"); //$NON-NLS-1$ //$NON-NLS-2$
        this.radioDir = radioDir;
        // A null stream URL keeps the empty default, so streamUrlField.setText later never
        // receives null.
        if (streamUrl != null)
            this.streamUrl = streamUrl;

    }

    /**
     * Creates the properties group.
     *
     * @param parentComp
     *            the parent comp
     */
    protected void createPropertiesGroup(Composite parentComp) {
        // One shared listener, so any edit to the name, category or URL field re-evaluates whether
        // OK may be enabled.
        ModifyListener changeListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                selectionChange();
            }
        };

        GroupDD propertiesGroup = new GroupDD(parentComp, SWT.NONE, null);
        propertiesGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        propertiesGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.Properties")); //$NON-NLS-1$
        GridLayout gl = new GridLayout(4, false);
        gl.marginHeight = MARGIN;
        gl.marginWidth = MARGIN;
        gl.verticalSpacing = VSPACING;
        propertiesGroup.setLayout(gl);

        Label titleIcon = new Label(propertiesGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, titleIcon);
        titleIcon.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameLabel")); //$NON-NLS-1$
        titleIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        titleField = new Text(propertiesGroup.getGroup(), SWT.MULTI | SWT.WRAP | SWT.BORDER);
        Skinner.getInstance().skinThis(null, titleField);
        titleField.setText(""); //$NON-NLS-1$
        titleField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        titleField.addModifyListener(changeListener);

        // Arrays.asList returns a fixed-size list backed by the array, which Collections.sort may
        // still reorder in place.
        List<String> cats = Arrays.asList(radioDir.getCategories().toArray(new String[0]));
        // Categories are ordered by their localized display text, ignoring case via uppercasing,
        // rather than by key; for example, keys whose messages are "jazz" and "Blues" sort as
        // Blues, jazz.
        Collections.sort(cats, new Comparator<String>() {
            public int compare(String s1, String s2) {
                String ls1 = LocaleMessageManager.getInstance().getMessage(s1).toUpperCase();
                String ls2 = LocaleMessageManager.getInstance().getMessage(s2).toUpperCase();
                return ls1.compareTo(ls2);
            }
        });
        String catValue[] = new String[cats.size()];
        cats.toArray(catValue);

        // Display strings are built index for index with catValue, so position i in the combo
        // shows catDisplay[i] and stands for catValue[i].
        String catDisplay[] = new String[catValue.length];
        for (int i = 0; i < catDisplay.length; i++) {
            catDisplay[i] = LocaleMessageManager.getInstance().getMessage(catValue[i]);
        }

        // The initial category is the empty string. selectionChange treats a selection index below
        // zero as text typed into the combo rather than a picked entry.
        categories = UIUtil.createCombo(propertiesGroup.getGroup(), catValue, catDisplay, category, "$ui.CategorySelect", true);
        categories.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        categories.addModifyListener(changeListener);
        // Picking an entry from the list also refreshes the OK state, in addition to the modify
        // listener.
        categories.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectionChange();
            }
        });

        Label streamURLIcon = new Label(propertiesGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, streamURLIcon);
        streamURLIcon.setText(LocaleMessageManager.getInstance().getMessage("$ui.RadioURLLabel")); //$NON-NLS-1$
        streamURLIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        streamUrlField = new Text(propertiesGroup.getGroup(), SWT.BORDER);
        Skinner.getInstance().skinThis(null, streamUrlField);
        // The text is set before the modify listener is attached, so a stream URL passed to the
        // constructor does not by itself enable OK.
        streamUrlField.setText(streamUrl);
        // Spans three columns so that, with its label, it fills the four-column row.
        streamUrlField.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 3, 1));
        streamUrlField.addModifyListener(changeListener);

        GroupDD optionalPropertiesGroup = new GroupDD(parentComp, SWT.NONE, null);
        optionalPropertiesGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        optionalPropertiesGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_optional")); //$NON-NLS-1$
        gl.marginHeight = MARGIN;
        gl.marginWidth = MARGIN;
        gl.verticalSpacing = VSPACING;
        // Reuses the same four-column GridLayout object as the first group, so both groups share
        // column count, margins and spacing.
        optionalPropertiesGroup.setLayout(gl);

        // Language
        String currLanguage = LocaleMessageManager.getInstance().getLangCode();
        LocaleCodeDisplayPair[] langs = LocaleMessageManager.getInstance().getLocalizedLanguageList();
        String[] displayValues = new String[langs.length];
        String[] langsValues = new String[langs.length];
        // Fills parallel arrays of display names and codes. When either one matches the current
        // language code ignoring case, currLanguage is normalized to that entry's code.
        for (int i = 0; i < langs.length; i++) {
            displayValues[i] = langs[i].getDisplayName();
            langsValues[i] = langs[i].getCode();
            if (displayValues[i].compareToIgnoreCase(currLanguage) == 0 || langsValues[i].compareToIgnoreCase(currLanguage) == 0) {
                currLanguage = langsValues[i];
            }
        }

        langCombo = UIUtil.createCombo(optionalPropertiesGroup.getGroup(), langsValues, displayValues, LocaleMessageManager.getInstance()
                .getLangCode(), "$ui.LanguageLabel", false);
        langCombo.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

        // explicit
        String explicitValues[] = new String[] { "no", "clean", "yes" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Index 0 ("no") shows an empty string, so an unrated station shows a blank choice; the
        // other entries show localized labels.
        String explicitDisplay[] = new String[] {
                "", LocaleMessageManager.getInstance().getMessage("$ui.Clean"), LocaleMessageManager.getInstance().getMessage("$ui.Explicit") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        explicitCombo = UIUtil
                .createCombo(optionalPropertiesGroup.getGroup(), explicitValues, explicitDisplay, "no", "$ui.ExplicitLabel", false); //$NON-NLS-1$ //$NON-NLS-2$
        explicitCombo.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, false, false));

        Label htmlIcon = new Label(optionalPropertiesGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, htmlIcon);
        htmlIcon.setText(LocaleMessageManager.getInstance().getMessage("$ui.RadioSiteURLLabel")); //$NON-NLS-1$
        htmlIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        htmlUrlField = new Text(optionalPropertiesGroup.getGroup(), SWT.BORDER);
        Skinner.getInstance().skinThis(null, htmlUrlField);
        htmlUrlField.setText(""); //$NON-NLS-1$
        htmlUrlField.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 3, 1));
    }

    /**
     * Creates the dialog.
     *
     * @param inner
     *            the inner
     */
    @Override
    protected void createDialog(Composite inner) {

        // The shell cannot be shrunk below 600 by 200 pixels.
        getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

        GridLayout verticalLayout = new GridLayout(1, false);
        verticalLayout.verticalSpacing = 10;
        inner.setLayout(verticalLayout);

        Label label = new Label(inner, SWT.NONE);
        Skinner.getInstance().skinThis(null, label);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        label.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddRadioDesc")); //$NON-NLS-1$

        createPropertiesGroup(inner);

        // OK starts disabled and is enabled only by selectionChange once the name, URL and
        // category are all filled in.
        getOkButton().setEnabled(false);
        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean mayContinue = true;

                if (validateURL) {
                    String urlToValidate = streamUrlField.getText().trim();
                    if (!HTTPUtils.isValidURL(urlToValidate) && !urlToValidate.startsWith("mms://")) { //$NON-NLS-1$
                        mayContinue = false;
                        // The error dialog shows the untrimmed field text. mayContinue stays
                        // false, so the dialog remains open for correction.
                        MessageInfo info = new MessageInfo(2, "ERR-DD-URL001", "$err.MalformedURL", streamUrlField //$NON-NLS-1$ //$NON-NLS-2$
                                .getText());
                        if (info != null) {
                            new MessageInfoDialog(getShell(), info).showDialog();
                        }
                    }
                }

                if (mayContinue) {
                    // The reference is built before close(), because its values are read from
                    // widgets that closing the dialog may dispose.
                    createRadioReference();
                    setAction(SWT.OK);
                    close();
                }
            }
        });
    }

    /**
     * Gets the stream url.
     *
     * @return the stream url
     */
    public String getStreamUrl() {
        // Holds the constructor value until the first edit; after that it holds the trimmed text
        // from the last selectionChange.
        return streamUrl;
    }

    /**
     * Sets the stream url.
     *
     * @param streamUrl
     *            the new stream url
     */
    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label.
     *
     * @param label
     *            the new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Selection change.
     */
    private void selectionChange() {
        // Called on every edit. It caches the trimmed stream URL and the category so the getters
        // reflect the latest input.
        String radioName = titleField.getText().trim();
        streamUrl = streamUrlField.getText().trim();
        int selCat = categories.getSelectionIndex();
        if (selCat < 0) {
            category = categories.getText().trim();
        } else {
            // The combo's data is read as the value array parallel to its display strings, so a
            // picked entry yields its key rather than its localized text.
            String[] catList = (String[]) categories.getData();
            category = catList[selCat];
        }

        // Enabled only when all three are non-empty after trimming; a name of "   " trims to ""
        // and keeps OK disabled.
        getOkButton().setEnabled(!radioName.equals("") && !streamUrl.equals("") && (category != null) && (category.equals("") == false)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the category.
     *
     * @return the category
     */
    public String getCategory() {
        // After an edit this holds the category key if an entry was picked, or the trimmed typed
        // text otherwise.
        return category;
    }

    /**
     * Sets the category.
     *
     * @param category
     *            the new category
     */
    public void setCategory(String category) {
        // Not pushed into the combo, and overwritten by the next selectionChange.
        this.category = category;
    }

    /** The radio ref. */
    private RadioReference radioRef;

    /**
     * Creates the radio reference.
     */
    private void createRadioReference() {
        radioRef = new RadioReference();
        radioRef.setTitle(titleField.getText().trim());
        radioRef.setStreamURL(streamUrlField.getText().trim());
        // The id is the MD5 of the trimmed stream URL, so two stations with the same URL get the
        // same id.
        radioRef.setId(FileHelper.md5FromString(radioRef.getStreamURL()));
        // With no selection the explicit value is left unset; otherwise the selection index is
        // mapped through the combo's value array ("no", "clean" or "yes").
        if (explicitCombo.getSelectionIndex() >= 0) {
            String vals[] = (String[]) explicitCombo.getData();
            radioRef.setExplicit(vals[explicitCombo.getSelectionIndex()]);
        }

        if (langCombo.getSelectionIndex() >= 0) {
            String vals[] = (String[]) langCombo.getData();
            radioRef.setLanguage(vals[langCombo.getSelectionIndex()]);
        }

        // The site URL is optional and may be stored as an empty string.
        radioRef.setHtmlURL(htmlUrlField.getText().trim());
    }

    /**
     * Gets the radio reference.
     *
     * @return the radio reference
     */
    public RadioReference getRadioReference() {
        // Null until OK has passed validation and createRadioReference has run.
        return radioRef;
    }

}
