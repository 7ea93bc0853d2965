package com.galretia.userinterface.uimain;

import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.Skin;
import com.galretia.userinterface.util.Skinner;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * The short pane ("flow pane" / favorite pane) shown beside the tabs of the main window,
 * on the side given by the skin. Subclasses fill it with labels (shortcuts) or other controls.
 */
public abstract class AbstractShortPane {

    /** Key of the label data holding the shortcut dragged from a label */
    public static final String SHORTCUT = "SHORTCUT";

    private static final int DEFAULTSIZELIMIT = 74;

    private MainEditorUI parentUI;
    private Composite pane;
    private boolean hideable = true;
    private boolean resizable = true;
    private int sizeLimit = DEFAULTSIZELIMIT;
    private Vector<Label> labels = new Vector<Label>();
    private int selectedLabel = -1;

    /**
     * Constructor for the creation by reflection (the parent UI is set later)
     */
    public AbstractShortPane() {
        super();
    }

    /**
     * @param mainEditorUI the main editor
     */
    public AbstractShortPane(MainEditorUI mainEditorUI) {
        this();
        parentUI = mainEditorUI;
    }

    /**
     * Fill the pane.
     *
     * @param composite the composite of the pane
     */
    protected abstract void populatePane(Composite composite);

    /**
     * Open what a label points to (double click).
     *
     * @param label the label
     */
    protected abstract void launchLabel(Label label);

    public MainEditorUI getParentUI() {
        return parentUI;
    }

    public void setParentUI(MainEditorUI parentUI) {
        this.parentUI = parentUI;
    }

    /**
     * Create the pane on the shell and fill it.
     *
     * @param shell the main window
     */
    public void initPane(Shell shell) {
        pane = new Composite(shell, SWT.NONE);
        Skinner.getInstance().skinThis("favpane", pane);
        boolean horizontal = false;
        Skin skin = UIRepository.getInstance().getSkin();
        if (skin != null) {
            PositionType.PositionID pos = skin.getFavoritePosition();
            horizontal = (pos == PositionType.PositionID.Top) || (pos == PositionType.PositionID.Bottom);
        }
        RowLayout layout = new RowLayout(horizontal ? SWT.HORIZONTAL : SWT.VERTICAL);
        layout.wrap = false;
        layout.center = true;
        pane.setLayout(layout);
        populatePane(pane);
    }

    /**
     * @return the composite of the pane (null before initPane)
     */
    public Composite getPane() {
        return pane;
    }

    /**
     * Fill the pane again (texts in the new language)
     */
    public void changeLanguage() {
        if (pane == null || pane.isDisposed()) {
            return;
        }
        Control[] children = pane.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].dispose();
        }
        labels.clear();
        selectedLabel = -1;
        populatePane(pane);
        pane.layout(true);
    }

    public boolean isHideable() {
        return hideable;
    }

    protected void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public boolean isResizable() {
        return resizable;
    }

    protected void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    protected void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    protected Vector<Label> getLabels() {
        return labels;
    }

    protected void setLabels(Vector<Label> labels) {
        this.labels = labels;
    }

    /**
     * @param widget a widget of the pane
     * @return the position of the widget in the labels, or -1
     */
    protected int findSelected(Widget widget) {
        return labels.indexOf(widget);
    }

    /**
     * Highlight one label (the others get their normal colors).
     *
     * @param index position in the labels, -1 for none
     */
    protected void setSelectedLabel(int index) {
        selectedLabel = index;
        for (int i = 0; i < labels.size(); i++) {
            Label label = labels.get(i);
            if (label.isDisposed()) {
                continue;
            }
            if (i == index) {
                label.setBackground(label.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
            } else {
                label.setBackground(null);
            }
        }
    }

    protected int getSelectedLabel() {
        return selectedLabel;
    }

    /**
     * Let the user drag the label; the dragged text is the label's shortcut data.
     *
     * @param label the label
     */
    protected void setDragSrc(final Label label) {
        DragSource source = new DragSource(label, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
        source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        source.addDragListener(new DragSourceAdapter() {
            public void dragSetData(DragSourceEvent event) {
                Object data = label.getData(SHORTCUT);
                event.data = (data != null) ? data.toString() : label.getText();
            }
        });
    }
}
