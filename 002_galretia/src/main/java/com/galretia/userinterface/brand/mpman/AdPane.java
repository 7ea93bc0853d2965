package com.galretia.userinterface.brand.mpman;

import com.galretia.userinterface.uimain.AbstractShortPane;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Pane at right of the block model editor showing the brand ad
 */
public final class AdPane extends AbstractShortPane {
    /**
     * This pane is shorter, so get back this size when it's split.
     */
    private final static int MAXSIZE = 50;

    /**
     * This pane cannot be hidden
     *
     * @see AbstractShortPane#AbstractShortPane()
     */
    public AdPane() {
        // Both constructors apply the same two settings after the superclass constructor, so keep
        // them in step: the pane can never be hidden and is limited to MAXSIZE.
        super();

        setHideable(false);
        setSizeLimit(MAXSIZE);
    }

    /**
     * This pane cannot be hidden
     *
     * @param mainEditorUI The main editor UI
     * @see AbstractShortPane#AbstractShortPane(MainEditorUI)
     */
    public AdPane(MainEditorUI mainEditorUI) {
        super(mainEditorUI);

        setHideable(false);
        setSizeLimit(MAXSIZE);
    }

    /**
     * Fill the pane with the ad
     *
     * @param addsComposite The composite on which we must work.
     * @see AbstractShortPane#populatePane(Composite)
     */
    @Override
    protected void populatePane(Composite addsComposite) {
        // FillLayout makes the browser, the only child, take the whole pane.
        addsComposite.setLayout(new FillLayout());
        final Browser browserAdds = new Browser(addsComposite, SWT.NONE);
        // The browser is skinned with the ".browser" key before its content is loaded.
        Skinner.getInstance().skinThis(".browser", browserAdds);

        browserAdds.setUrl("http://www.vendor.example/images/logo.gif");
    }

    /**
     * Handle the click on the label at top of the right block editor
     *
     * @param label The label
     */
    @Override
    protected void launchLabel(Label label) {
        // There is no link to follow
    }
}
