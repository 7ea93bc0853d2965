package com.galretia.userinterface.models.mainprogress;

import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Full view of the queue: the list of the items with the state or progress of each, and the overall progress.
 */
final class FullMainProgressUI extends AbstractMainProgressUI {

    private static final int LISTHEIGHT = 140;
    private static final int STATUSWIDTH = 130;

    private Table table;
    private ProgressBar progressBar;
    private Label countLabel;

    protected void createUI(Composite composite) {
        composite.setLayout(new GridLayout(1, false));
        table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        Skinner.getInstance().skinThis(null, table);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = LISTHEIGHT;
        table.setLayoutData(gd);
        table.setHeaderVisible(true);
        TableColumn name = new TableColumn(table, SWT.NONE);
        name.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
        TableColumn status = new TableColumn(table, SWT.NONE);
        status.setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));
        status.setWidth(STATUSWIDTH);
        name.setWidth(STATUSWIDTH * 2);
        progressBar = new ProgressBar(composite, SWT.HORIZONTAL | SWT.SMOOTH);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        countLabel = new Label(composite, SWT.RIGHT);
        Skinner.getInstance().skinThis(null, countLabel);
        countLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    protected void update(ProgressEvent event) {
        if (table.isDisposed()) {
            return;
        }
        MainProgress progress = MainProgress.getInstance();
        Vector<QueueElement> elements = progress.getElements();
        if (event != null) {
            for (int i = 0; i < elements.size() && i < table.getItemCount(); i++) {
                if (elements.elementAt(i).getItemIdentifier().equals(event.getItemId())
                        && elements.elementAt(i).getState() != QueueElement.STATE_DONE) {
                    table.getItem(i).setText(1, getProgressText(event));
                }
            }
            return;
        }
        table.setRedraw(false);
        table.setItemCount(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            TableItem item = table.getItem(i);
            QueueElement element = elements.elementAt(i);
            item.setText(0, String.valueOf(element.getTitle()));
            item.setText(1, getStateText(element));
        }
        table.setRedraw(true);
        int ended = progress.getEndedCount();
        progressBar.setMaximum(Math.max(elements.size(), 1));
        progressBar.setSelection(ended);
        countLabel.setText(ended + " / " + elements.size());
    }
}
