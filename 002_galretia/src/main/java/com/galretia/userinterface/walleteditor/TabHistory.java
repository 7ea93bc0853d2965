package com.galretia.userinterface.walleteditor;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.FlowPropertiesHistory;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * TabHistory is the tab that shows the history settings and the history
 * items of a flow.
 * 
 */
public final class TabHistory extends Composite {

    /**
     * Margin around the components.
     */
    public static final int MARGIN = 8;

    /**
     * width between two inputs.
     */
    private static final int VSPACING = MARGIN + 2;

    /**
     * Default height of the list.
     */
    private static final int LISTHEIGHT = 200;

    /**
     * Default minimum width of a list.
     */
    private static final int LISTMINWIDTH = 200;

    /**
     * Separator to add some space.
     */
    private static final int VSEPARATOR = VSPACING;

    /**
     * MagicNumber avoided.
     */
    private static final int THREECOL = 3;

    private Button keepDataSource;

    private Button keepOutput;

    private Table itemList;

    private FlowProperties flowProp;



    private ControlAdapter itemListResizeListener;

    private List<FlowHistoryItemProperties> hiList;

    /**
     * Default constructor.
     * 
     * @param parent
     *            the parent composite
     * @param flowPropertiesp
     *            the Property model used in the tab
     */
    public TabHistory(final Composite parent, final FlowProperties flowPropertiesp) {
	// The constructor builds the options group before the item list.
	super(parent, SWT.NONE);
	Skinner.getInstance().skinThis(null, this);

	flowProp = flowPropertiesp;

	// This must run before fillGroupHistory, because updateHistoryList(true) sets the check boxes
	// created here.
	createHistoryGroup(this);

	final GroupDD groupHistory = new GroupDD(this, SWT.NONE, null);
	final GridData gd =
		new GridData(SWT.FILL, SWT.FILL, true, true,
		    1, 1);
	groupHistory.setLayoutData(gd);
	groupHistory.setText(LocaleMessageManager.getInstance().getMessage(
	    "$ui.HistorySync"));
	final GridLayout gridLayout = new GridLayout(THREECOL, false);
	gridLayout.marginHeight = MARGIN;
	gridLayout.marginWidth = MARGIN;
	gridLayout.verticalSpacing = VSPACING;
	groupHistory.setLayout(gridLayout);
	fillGroupHistory(groupHistory.getGroup());

    }

    /**
     * Fills the group with the history item list and its buttons.
     * 
     * @param group
     *            group to fill
     */
    private void fillGroupHistory(final Composite group) {

	GridData gd;

	gd =
	    new GridData(SWT.FILL, SWT.FILL, true, true, THREECOL,
		1);
	gd.heightHint = LISTHEIGHT;
	gd.minimumWidth = LISTMINWIDTH;

	itemList =
		new Table(group, SWT.BORDER | SWT.VIRTUAL | SWT.CHECK
		    | SWT.FULL_SELECTION | SWT.V_SCROLL);
	Skinner.getInstance().skinThis(null, itemList);
	// Virtual table: rows are filled lazily through SetData. Until a row has been shown, its data
	// is null.
	itemList.addListener(SWT.SetData, new Listener() {
	    @Override
	    public void handleEvent(final Event e) {
		final TableItem item = (TableItem) e.item;
		final int itemIndex = e.index;
		// The index is checked against the list size in case SetData asks for a row past the
		// current list.
		if (itemIndex < hiList.size()) {
		    final FlowHistoryItemProperties hitem =
			    hiList.get(itemIndex);
		    updateVirtualItem(item, hitem);
		}
	    }

	});
	itemList.setLayoutData(gd);
	itemList.setHeaderVisible(true);

	TableColumn tc = new TableColumn(itemList, SWT.NONE);
	tc.setMoveable(false);
	tc.setResizable(false);
	tc.setText(LocaleMessageManager.getInstance()
	    .getMessage("$ui.NameHeader"));

	tc = new TableColumn(itemList, SWT.NONE);
	tc.setMoveable(false);
	tc.setResizable(false);
	tc.setText(LocaleMessageManager.getInstance()
	    .getMessage("$ui.DateHeader"));

	itemListResizeListener = new ControlAdapter() {
	    @Override
	    public void controlResized(ControlEvent e) {
		sizeColumns();
	    }
	};
	itemList.addControlListener(itemListResizeListener);

	final Button selectAll = new Button(group, SWT.NONE);
	Skinner.getInstance().skinThis(null, selectAll);
	selectAll.setText(LocaleMessageManager.getInstance()
	    .getMessage("$ui.SelectAllButton"));
	gd =
		new GridData(SWT.LEFT, SWT.TOP, false, false);
	selectAll.setLayoutData(gd);
	selectAll.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
	    	selectAll(true);
	    }
	}); 

	final Button unselectAll = new Button(group, SWT.NONE);
	Skinner.getInstance().skinThis(null, unselectAll);
	unselectAll.setText(LocaleMessageManager.getInstance()
	    .getMessage("$ui.DeselectAllButton"));
	gd =
		new GridData(SWT.LEFT, SWT.TOP, false, false);
	unselectAll.setLayoutData(gd);
	unselectAll.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		selectAll(false);
	    }
	});

	final Button refresh = new Button(group, SWT.NONE);
	Skinner.getInstance().skinThis(null, refresh);
	refresh.setText(LocaleMessageManager.getInstance().getMessage(
	    "$ui.RefreshHistory"));

	gd =
	    new GridData(SWT.TRAIL, SWT.TOP, true, false);
	refresh.setLayoutData(gd);
	refresh.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(final SelectionEvent e) {
		try {
		    CursorStock.startWaitCursor(itemList.getShell());
		    // Item checks are saved to the model before the history is reloaded, so the user's
		    // picks are not lost. The option check boxes are left as the user set them.
		    updateHistorySelection();
		    flowProp.updateHistory();
		    updateHistoryList(false);
		    CursorStock.stopWaitCursor(itemList.getShell());
		} catch (ExceptionCantLoadFlowHistory ex) {
		    CursorStock.stopWaitCursor(itemList.getShell());
		    final MessageInfo messageInfo = ex.getMessageInfo();
		    if (messageInfo != null) {
			MessageInfoDialog dlg =
			    new MessageInfoDialog(TabHistory.this.getShell(),
				messageInfo);
			dlg.showDialog();
		    }

		}
	    }
	});

	// The first fill also sets the option check boxes from the model.
	updateHistoryList(true);

    }

    /**
     * Creates the group holding the history options.
     * 
     * @param parent
     *            group to fill.
     * 
     * @return the composite created
     */
    public Composite createHistoryGroup(final Composite parent) {
	GridData gd;
	final GroupDD groupInounts = new GroupDD(parent, 262144, null);
	groupInounts.setText(LocaleMessageManager.getInstance().getMessage(
	    "$ui.WFP_History"));
	final GridLayout gridLayout = new GridLayout(2, false);
	gridLayout.marginHeight = MARGIN;
	gridLayout.marginWidth = MARGIN;
	gridLayout.verticalSpacing = VSPACING;
	groupInounts.setLayout(gridLayout);
	gd =
	    new GridData(SWT.FILL, SWT.CENTER, true, false,
		1, 1);
	groupInounts.setLayoutData(gd);
	fillHistoryGroup(groupInounts.getGroup());
	return groupInounts.getGroup();
    }

    /**
     * Fills the group with the history option check boxes.
     * 
     * @param group
     *            group to fill
     */
    private void fillHistoryGroup(final Composite group) {
	keepDataSource = new Button(group, SWT.CHECK);
	Skinner.getInstance().skinThis(null, keepDataSource);
	keepDataSource.setText(LocaleMessageManager.getInstance().getMessage(
	    "$ui.WFP_KeepDataSource"));
	keepOutput = new Button(group, SWT.CHECK);
	Skinner.getInstance().skinThis(null, keepOutput);
	keepOutput.setText(LocaleMessageManager.getInstance().getMessage(
	    "$ui.WFP_KeepOutput"));
    }

    /**
     * The goal of this method is to ensure that the date column always use the
     * same space and that the rest is for the name of the flow
     */
    private void sizeColumns() {
	// The listener is removed while columns are resized, so width changes made here do not
	// re-enter this method.
	itemList.removeControlListener(itemListResizeListener);

	// We force the size of the date column
	TableColumn column = itemList.getColumn(1);
	column.pack();
	final int dateColumnWidth = column.getWidth();

	// For example, a 400 px client area with the date column packed to 120 px leaves 280 px for
	// the name column.
	final int tableInnerWidth =
		itemList.getClientArea().width - dateColumnWidth;

	// We size the flow column so that every remaining px is used for it
	column = itemList.getColumn(0);

	column.setWidth(tableInnerWidth);

	itemList.addControlListener(itemListResizeListener);
    }

    /**
     * Reloads the history items in the list.
     * 
     * @param updateSelection
     *            whether the history option check boxes are updated too
     */
    public void updateHistoryList(final boolean updateSelection) {
	if (updateSelection) {
	    keepDataSource.setSelection(flowProp.getHistory()
		    .isKeepSourceHistory());
	    keepOutput.setSelection(flowProp.getHistory().isKeepOutputHistory());
	}
	// After removeAll, setItemCount creates empty virtual rows. hiList must keep the same order as
	// the rows, because rows without data are looked up in it by index.
	itemList.removeAll();

	hiList = flowProp.getHistoryItems();
	itemList.setItemCount(hiList.size());

    }

    private void updateVirtualItem(final TableItem item,
	    final FlowHistoryItemProperties hitem) {
	item.setData(hitem);
	item.setChecked(hitem.isSelected());

	// Only items with their own title get an icon. Otherwise the subtitle, then the summary, is
	// shown, and column 0 stays empty if neither exists.
	if (hitem.getTitle() != null) {
	    item.setImage(UIUtil.blendIcon(itemList, hitem.getIcon16Name()));
	    item.setText(0, hitem.getTitle());
	} else if (hitem.getRssItem().getSubtitle() != null) {
	    item.setText(0, hitem.getRssItem().getSubtitle());
	} else if (hitem.getRssItem().getSummary() != null) {
	    item.setText(0, hitem.getRssItem().getSummary());
	}

	if (hitem.getRssItem().getDate() != null) {
	    item.setText(1, LocaleMessageManager.getInstance()
		    .getUserDateTimeString(hitem.getRssItem().getDate()));
	}
    }

    /**
     * Stores the tab settings and selection in the flow history.
     * 
     * @return the history of the flow
     */
    public FlowPropertiesHistory getHistory() {
	// The check boxes and item checks are written into the model before it is returned.
	flowProp.getHistory().setKeepSourceHistory(
	    keepDataSource.getSelection());
	flowProp.getHistory().setKeepOutputHistory(keepOutput.getSelection());
	updateHistorySelection();
	return flowProp.getHistory();
    }

    /**
     * Checks or unchecks every item of the list.
     * 
     * @param b
     *            the check state to set
     */
    private void selectAll(boolean b) {
	final TableItem[] items = itemList.getItems();
	for (int i = 0; i < items.length; i++) {
	    TableItem item = items[i];
	    FlowHistoryItemProperties hitem =
		    (FlowHistoryItemProperties) item.getData();
	    // A row never shown is filled first. Otherwise a later SetData would reset its check from
	    // the model and undo the state set here.
	    if (hitem == null) {
		updateVirtualItem(item, hiList.get(i));
	    }
	    item.setChecked(b);
	}
    }

    /**
     * Copies the check state of the list items into the history items.
     */
    private void updateHistorySelection() {
	final TableItem[] items = itemList.getItems();
	for (int i = 0; i < items.length; i++) {
	    TableItem item = items[i];
	    FlowHistoryItemProperties hitem =
		    (FlowHistoryItemProperties) item.getData();
	    // Rows never shown have no data, so the item is taken from hiList at the same index.
	    if (hitem == null) {
		hitem = hiList.get(i);
		updateVirtualItem(item, hitem);
	    }
	    hitem.setSelected(item.getChecked());
	}
    }

}
