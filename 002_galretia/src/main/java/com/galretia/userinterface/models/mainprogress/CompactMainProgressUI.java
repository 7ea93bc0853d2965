package com.galretia.userinterface.models.mainprogress;

import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.util.Skinner;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Compact view of the queue: the item in progress, its state, and the overall progress (items ended / items).
 */
final class CompactMainProgressUI extends AbstractMainProgressUI {

    private Label titleLabel;
    private Label stateLabel;
    private ProgressBar progressBar;
    private Label countLabel;

    protected void createUI(Composite composite) {
        GridLayout layout = new GridLayout(1, false);
        composite.setLayout(layout);
        titleLabel = new Label(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, titleLabel);
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        stateLabel = new Label(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, stateLabel);
        stateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        progressBar = new ProgressBar(composite, SWT.HORIZONTAL | SWT.SMOOTH);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        countLabel = new Label(composite, SWT.RIGHT);
        Skinner.getInstance().skinThis(null, countLabel);
        countLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    protected void update(ProgressEvent event) {
        if (titleLabel.isDisposed()) {
            return;
        }
        MainProgress progress = MainProgress.getInstance();
        Vector<QueueElement> elements = progress.getElements();
        int total = elements.size();
        int ended = progress.getEndedCount();
        QueueElement current = null;
        for (int i = 0; i < elements.size() && current == null; i++) {
            if (elements.elementAt(i).getState() != QueueElement.STATE_DONE) {
                current = elements.elementAt(i);
            }
        }
        if (event != null) {
            if (current != null && current.getItemIdentifier().equals(event.getItemId())) {
                stateLabel.setText(getProgressText(event));
            }
        }
        else {
            titleLabel.setText(current == null ? "" : String.valueOf(current.getTitle()));
            stateLabel.setText(current == null ? "" : getStateText(current));
        }
        progressBar.setMaximum(Math.max(total, 1));
        progressBar.setSelection(ended);
        countLabel.setText(ended + " / " + total);
    }
}
