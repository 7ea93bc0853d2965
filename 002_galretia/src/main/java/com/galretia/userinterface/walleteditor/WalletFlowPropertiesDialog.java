package com.galretia.userinterface.walleteditor;

import com.galretia.engine.FlowInstance;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.dialogs.UIFlowInputEvent;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.inputplugins.TextUI;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.ParameterUIRepository;
import com.galretia.userinterface.models.ScheduleItem;
import com.galretia.userinterface.models.WalletProperties;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Properties dialog of a wallet or of one of its flows.
 * <p>
 * For a wallet: general tab (name, author, city) and schedule tab (times of the planned synchronisations).
 * For a flow: general tab (name and input, edited by the parameter UI that parameterui.xml gives for the kind of
 * flow), filter tab (which history items are selected for the synchronisation) and history tab ({@link TabHistory}).
 * The tab numbers of {@link #setDefaultTab(int)} are: 0 general, 1 schedule, 2 filter, 3 history; a tab the
 * dialog does not have opens the general tab.
 */
public final class WalletFlowPropertiesDialog extends OKCancelDialog {

    public static final int TABGENERAL = 0;
    public static final int TABSCHEDULE = 1;
    public static final int TABFILTER = 2;
    public static final int TABHISTORY = 3;

    private static final int MARGIN = 8;
    private static final int FIELDWIDTH = 300;
    private static final int LISTHEIGHT = 120;
    private static final int MAXITEMS = 999;
    private static final int MAXDAYS = 365;
    private static final int LASTHOUR = 23;
    private static final int LASTMINUTE = 59;

    private AllRepositories allRepo;
    private int defaultTab = TABGENERAL;
    private boolean addMode = false;
    private FlowProperties flowModel = null;
    private WalletProperties walletModel = null;

    private TabFolder tabFolder;
    private TabItem[] tabs = new TabItem[TABHISTORY + 1];

    // general tab
    private Text nameText;
    private Text authorText;
    private Text cityText;
    private IParameterUI inputUI;

    // schedule tab
    private Vector<ScheduleItem> schedules = new Vector<ScheduleItem>();
    private org.eclipse.swt.widgets.List scheduleList;
    private Combo dayCombo;
    private Spinner hourSpinner;
    private Spinner minuteSpinner;

    // filter tab
    private Button newestCheck;
    private Spinner newestSpinner;
    private Button daysCheck;
    private Spinner daysSpinner;

    // history tab
    private TabHistory tabHistory;

    /**
     * Constructor.
     *
     * @param shell the parent shell
     * @param repositories the repositories (given to the parameter UIs)
     */
    public WalletFlowPropertiesDialog(Shell shell, AllRepositories repositories) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.Properties"), "dialog.walletproperties");
        this.allRepo = repositories;
    }

    /**
     * @param tab the tab shown first (0 general, 1 schedule, 2 filter, 3 history)
     */
    public void setDefaultTab(int tab) {
        defaultTab = tab;
    }

    /**
     * @param flow the flow to edit
     */
    public void setFlowModel(FlowProperties flow) {
        flowModel = flow;
        walletModel = null;
    }

    /**
     * @param add true when the flow was just added (its input is asked at once)
     */
    public void setAddMode(boolean add) {
        addMode = add;
    }

    /**
     * @param wallet the wallet properties to edit
     */
    public void setWalletModel(WalletProperties wallet) {
        walletModel = wallet;
        flowModel = null;
    }

    @Override
    protected void createDialog(Composite parent) {
        parent.setLayout(new FillLayout());
        tabFolder = new TabFolder(parent, SWT.TOP);
        Skinner.getInstance().skinThis(null, tabFolder);

        if (flowModel != null) {
            getShell().setText(flowModel.getName() == null ? "" : flowModel.getName());
            createFlowGeneralTab();
            createFilterTab();
            createHistoryTab();
        }
        else if (walletModel != null) {
            createWalletGeneralTab();
            createScheduleTab();
        }

        int shown = (defaultTab >= 0 && defaultTab < tabs.length && tabs[defaultTab] != null) ? defaultTab : TABGENERAL;
        if (tabs[shown] != null) {
            tabFolder.setSelection(tabs[shown]);
        }

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                apply();
                setAction(SWT.OK);
                close();
            }
        });

        if (addMode && inputUI != null && inputUI.isAutoRun()) {
            // ask the input of the new flow once the dialog is shown
            parent.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (inputUI != null && !((Control) inputUI).isDisposed()) {
                        inputUI.autoRun();
                    }
                }
            });
        }
    }

    private Composite newTab(int index, String titleKey) {
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        item.setText(LocaleMessageManager.getInstance().getMessage(titleKey));
        Composite comp = new Composite(tabFolder, SWT.NONE);
        Skinner.getInstance().skinThis(null, comp);
        item.setControl(comp);
        tabs[index] = item;
        return comp;
    }

    private static GridLayout newLayout(int columns) {
        GridLayout layout = new GridLayout(columns, false);
        layout.marginHeight = MARGIN;
        layout.marginWidth = MARGIN;
        layout.verticalSpacing = MARGIN;
        return layout;
    }

    private static Label newLabel(Composite parent, String key) {
        Label label = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, label);
        label.setText(LocaleMessageManager.getInstance().getMessage(key));
        return label;
    }

    private static Text newText(Composite parent, String value) {
        Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        Skinner.getInstance().skinThis(null, text);
        text.setText(value == null ? "" : value);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = FIELDWIDTH;
        text.setLayoutData(gd);
        return text;
    }

    // ------------------------------------------------------------------ wallet

    private void createWalletGeneralTab() {
        Composite comp = newTab(TABGENERAL, "$ui.General");
        comp.setLayout(newLayout(2));
        newLabel(comp, "$ui.NameLabel");
        nameText = newText(comp, walletModel.getName());
        newLabel(comp, "$ui.AuthorLabel");
        authorText = newText(comp, walletModel.getAuthor());
        newLabel(comp, "$ui.CityLabel");
        cityText = newText(comp, walletModel.getCity());
    }

    private static final String[] DAYKEYS = { "$ui.EveryDay", "$ui.Sunday", "$ui.Monday", "$ui.Tuesday",
        "$ui.Wednesday", "$ui.Thursday", "$ui.Friday", "$ui.Saturday" };

    private void createScheduleTab() {
        for (int i = 0; i < walletModel.getScheduleList().size(); i++) {
            ScheduleItem item = walletModel.getScheduleList().get(i);
            schedules.add(new ScheduleItem(item.getDay(), item.getHour(), item.getMinute()));
        }
        Composite comp = newTab(TABSCHEDULE, "$ui.WFP_Schedule");
        comp.setLayout(newLayout(4));

        scheduleList = new org.eclipse.swt.widgets.List(comp, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        Skinner.getInstance().skinThis(null, scheduleList);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
        gd.heightHint = LISTHEIGHT;
        scheduleList.setLayoutData(gd);

        dayCombo = new Combo(comp, SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, dayCombo);
        for (int i = 0; i < DAYKEYS.length; i++) {
            dayCombo.add(LocaleMessageManager.getInstance().getMessage(DAYKEYS[i]));
        }
        dayCombo.select(ScheduleItem.EVERYDAY);

        hourSpinner = new Spinner(comp, SWT.BORDER);
        hourSpinner.setValues(0, 0, LASTHOUR, 0, 1, 1);
        minuteSpinner = new Spinner(comp, SWT.BORDER);
        minuteSpinner.setValues(0, 0, LASTMINUTE, 0, 1, 1);

        Composite buttons = new Composite(comp, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttons);
        buttons.setLayout(new FillLayout(SWT.HORIZONTAL));
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        Button add = new Button(buttons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, add);
        add.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddButton"));
        add.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                schedules.add(new ScheduleItem(dayCombo.getSelectionIndex(), hourSpinner.getSelection(),
                    minuteSpinner.getSelection()));
                fillScheduleList();
                scheduleList.select(schedules.size() - 1);
            }
        });
        Button remove = new Button(buttons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, remove);
        remove.setText(LocaleMessageManager.getInstance().getMessage("$ui.DelButton"));
        remove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int index = scheduleList.getSelectionIndex();
                if (index >= 0 && index < schedules.size()) {
                    schedules.remove(index);
                    fillScheduleList();
                }
            }
        });
        fillScheduleList();
    }

    private void fillScheduleList() {
        scheduleList.removeAll();
        for (int i = 0; i < schedules.size(); i++) {
            ScheduleItem item = schedules.get(i);
            int day = (item.getDay() >= 0 && item.getDay() < DAYKEYS.length) ? item.getDay() : ScheduleItem.EVERYDAY;
            String time = String.format("%02d:%02d", Integer.valueOf(item.getHour()), Integer.valueOf(item.getMinute()));
            scheduleList.add(LocaleMessageManager.getInstance().getMessage(DAYKEYS[day]) + " " + time);
        }
    }

    // ------------------------------------------------------------------ flow

    private void createFlowGeneralTab() {
        Composite comp = newTab(TABGENERAL, "$ui.General");
        comp.setLayout(newLayout(2));
        newLabel(comp, "$ui.NameLabel");
        nameText = newText(comp, flowModel.getName());

        newLabel(comp, "$ui.WFP_Input");
        inputUI = createInputUI(comp);
        if (inputUI != null) {
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gd.widthHint = FIELDWIDTH;
            ((Control) inputUI).setLayoutData(gd);
            inputUI.setParameter(newMainInput());
            inputUI.addFlowInputListener(new UIFlowInputListener() {
                public void inputChanged(UIFlowInputEvent event) {
                    String title = inputUI.getDefaultTitle();
                    if (title != null && title.length() > 0
                        && (addMode || nameText.getText().trim().length() == 0)) {
                        nameText.setText(title);
                    }
                }

                public void inputCancelled(UIFlowInputEvent event) {
                    if (addMode) {
                        // no input for the new flow: nothing to add
                        setAction(SWT.CANCEL);
                        close();
                    }
                }
            });
        }
    }

    /**
     * @return the kind of input UI (parameterui.xml name) of the flow
     */
    private String getInputUIType() {
        if (FlowInstance.PODCAST.equals(flowModel.getRefId())) {
            return "podcast";
        }
        if (FlowInstance.RSS.equals(flowModel.getRefId())) {
            return "rss";
        }
        return "text";
    }

    /**
     * @return the description of the main input of the flow (the feed URL, or the media file)
     */
    private IInputParameter newMainInput() {
        final String value = flowModel.getInput(FlowInstance.MAININPUT);
        final String uiType = getInputUIType();
        return new IInputParameter() {
            public String getId() {
                return FlowInstance.MAININPUT;
            }

            public String getDefaultValue() {
                return value == null ? "" : value;
            }

            public int getLength() {
                return 0;
            }

            public String getAllowedChars() {
                return "";
            }

            public String getUIType() {
                return uiType;
            }
        };
    }

    /**
     * Create the input UI parameterui.xml gives for the kind of flow, a text field if none.
     */
    private IParameterUI createInputUI(Composite parent) {
        Class<?> uiClass = null;
        try {
            ParameterUIRepository repository = new ParameterUIRepository();
            repository.loadRepository();
            uiClass = repository.getParamUIClass(getInputUIType());
        } catch (RuntimeException e) {
            MessageStack.getInstance().addException(e);
        }
        if (uiClass != null) {
            try {
                Constructor<?> constructor = uiClass.getConstructor(Composite.class, AllRepositories.class);
                Object ui = constructor.newInstance(parent, allRepo);
                if (ui instanceof IParameterUI && ui instanceof Control) {
                    return (IParameterUI) ui;
                }
                if (ui instanceof Control) {
                    ((Control) ui).dispose();
                }
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return new TextUI(parent, allRepo);
    }

    private void createFilterTab() {
        Composite comp = newTab(TABFILTER, "$ui.WFP_Filter");
        comp.setLayout(newLayout(2));

        newestCheck = new Button(comp, SWT.CHECK);
        Skinner.getInstance().skinThis(null, newestCheck);
        newestCheck.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_FilterNewest"));
        newestSpinner = new Spinner(comp, SWT.BORDER);
        newestSpinner.setValues(1, 1, MAXITEMS, 0, 1, 10);

        daysCheck = new Button(comp, SWT.CHECK);
        Skinner.getInstance().skinThis(null, daysCheck);
        daysCheck.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_FilterDays"));
        daysSpinner = new Spinner(comp, SWT.BORDER);
        daysSpinner.setValues(7, 1, MAXDAYS, 0, 1, 7);
    }

    private void createHistoryTab() {
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        item.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_History"));
        tabHistory = new TabHistory(tabFolder, flowModel);
        tabHistory.setLayout(new GridLayout(1, false));
        item.setControl(tabHistory);
        tabs[TABHISTORY] = item;
    }

    // ------------------------------------------------------------------ OK

    /**
     * Store the values of the tabs in the model.
     */
    private void apply() {
        if (walletModel != null) {
            walletModel.setName(nameText.getText().trim());
            walletModel.setAuthor(authorText.getText().trim());
            walletModel.setCity(cityText.getText().trim());
            walletModel.getScheduleList().clear();
            walletModel.getScheduleList().addAll(schedules);
        }
        else if (flowModel != null) {
            if (inputUI != null) {
                String value = inputUI.getText();
                if (value != null && value.length() > 0) {
                    flowModel.setInput(FlowInstance.MAININPUT, value);
                }
            }
            String name = nameText.getText().trim();
            if (name.length() > 0) {
                flowModel.setName(name);
            }
            if (tabHistory != null) {
                tabHistory.getHistory();
            }
            applyFilter();
        }
    }

    /**
     * Select for the synchronisation only the items the filter keeps (the items are newest first).
     */
    private void applyFilter() {
        boolean newest = newestCheck.getSelection();
        boolean days = daysCheck.getSelection();
        if (!newest && !days) {
            return;
        }
        Date limit = null;
        if (days) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -daysSpinner.getSelection());
            limit = cal.getTime();
        }
        List<FlowHistoryItemProperties> items = flowModel.getHistoryItems();
        for (int i = 0; i < items.size(); i++) {
            FlowHistoryItemProperties item = items.get(i);
            boolean keep = true;
            if (newest && i >= newestSpinner.getSelection()) {
                keep = false;
            }
            if (limit != null && (item.getRssItem().getDate() == null || item.getRssItem().getDate().before(limit))) {
                keep = false;
            }
            item.setSelected(keep);
        }
    }
}
