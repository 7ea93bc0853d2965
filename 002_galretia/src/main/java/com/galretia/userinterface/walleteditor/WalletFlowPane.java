package com.galretia.userinterface.walleteditor;

import com.galretia.persistentmodel.FlowReference;
import com.galretia.userinterface.uimain.AbstractShortPane;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * This pane allows the user to choose one of the flows of the flow repository.
 * The chosen flow is added to the wallet.
 */
public final class WalletFlowPane extends AbstractShortPane {

    /**
     * Constructor.
     * 
     * @param mainEditorUI
     *            reference to parent UI
     */
    public WalletFlowPane(final MainEditorUI mainEditorUI) {
	super(mainEditorUI);
    }



    /**
     * {@inheritDoc}
     */
    @Override
    protected void populatePane(final Composite parent) {
	// Clear the pane
	Control[] liste = parent.getChildren();
	// Labels from a previous call are disposed, so repopulating does not stack them.
	for (int i = 0; i < liste.length; i++) {
	    liste[i].dispose();
	}
	final Iterator iter =
		getParentUI().getAllRepo().getFlowRepository()
		    .getIterator();
	// The selection and the label list are reset, and labels are added in repository order.
	setSelectedLabel(0);
	setLabels(new Vector<>());
	// Browse the flow repository
	while (iter.hasNext()) {
	    final FlowReference refURL = (FlowReference) iter.next();
	    // Skip hidden flows, and explicit ones when parental control
	    // is on
	    if ((refURL.isExplicit() && SystemProperties.getInstance()
		.isUseParentalControl()) || refURL.isHidden()) {
		continue;
	    }

	    // We create the label of the flow
	    final Label newLabel = new Label(parent, SWT.NULL);
	    Skinner.getInstance().skinThis(null, newLabel);
	    // We register the label
	    getLabels().add(newLabel);

	    newLabel.addMouseTrackListener(new MouseTrackListener() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void mouseHover(final MouseEvent e) {
		    // No implementation
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void mouseExit(final MouseEvent e) {
		    // No implementation
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void mouseEnter(final MouseEvent e) {
		    setSelectedLabel(findSelected(e.widget));
		}
	    });

	    newLabel.addMouseListener(new MouseAdapter() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void mouseDoubleClick(final MouseEvent me) {
		    launchLabel((Label) me.widget);
		}
	    });
	    
	    setDragSrc(newLabel);
	    newLabel.setToolTipText(LocaleMessageManager.getInstance()
		    .getMessage(refURL.getName()));

	    // We attach the flow id
	    newLabel.setData("SHORTCUT", refURL.getId());

	    // We load the icon of the flow
	    Image newImage = null;

	    // An empty icon name, or an icon that cannot be loaded, falls back to a text label.
	    if (refURL.getIconName().length() > 0) {
		    newImage = UIUtil.blendIcon(newLabel, refURL.getIconName());
	    }

	    if (newImage != null) {
		final Image scaledImage = GCUtils.scaleImage(newLabel.getDisplay(), newImage, 64, 3);
		newLabel.setImage(scaledImage);
		
		// The scaled image is disposed together with its label, so rebuilding the pane releases
		// it.
		newLabel.addDisposeListener(new DisposeListener() {
		    
		    /**
		     * {@inheritDoc}
		     */
		    public void widgetDisposed(DisposeEvent e) {
			if (scaledImage != null && !scaledImage.isDisposed()) {
				scaledImage.dispose();
			}
		    }
		});
		
	    } else {
		// We give a title
		newLabel.setText(LocaleMessageManager.getInstance().getMessage(
		    refURL.getName()));
	    }

	}
	// The parent is laid out again so the new labels are placed.
	parent.layout(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void launchLabel(final Label he) {
	    // The flow is added to the wallet editor before switching to the wallet tab.
	    getParentUI().getWalletEditor().addNewFlow((String) (he.getData("SHORTCUT")));
	    getParentUI().switchTab("WALLET", null);

    }

}
