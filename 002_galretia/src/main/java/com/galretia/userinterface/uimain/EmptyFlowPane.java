package com.galretia.userinterface.uimain;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Short pane with no content, used when the brand has no favorite pane.
 */
public final class EmptyFlowPane extends AbstractShortPane {

    public EmptyFlowPane(MainEditorUI mainEditorUI) {
        super(mainEditorUI);
        setHideable(true);
    }

    protected void populatePane(Composite composite) {
        // nothing to show
    }

    protected void launchLabel(Label label) {
        // no label
    }
}
