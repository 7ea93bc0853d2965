/*
 * Shows a read-only details dialog for one radio station. createDialog builds an icon-and-title
 * group and then a properties group, and both read radioRef, so setRadioRef has to be called
 * first. Each property appears as a label followed by a wrapping, read-only text field. The
 * language, explicit flag, type and bitrate are turned into display text, and a website button
 * appears only for a valid page URL. If the browser cannot be opened, the error is shown in a
 * message dialog.
 */
package com.galretia.userinterface.radioselector;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.persistentmodel.RadioReference;
import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** The details dialog box for a radio station. 
 */
public class RadioDetailsDialog extends CloseDialog {

	/** Radio station reference. */
	private RadioReference radioRef = null;

	/** Margin around the group contents. */
	public static final int MARGIN = 8;
	/** Vertical space between children. */
	private static final int VSPACING = 10;

	/** Dialog box minimum width. */
	private static final int DIALOGMINWIDTH = 400;
	/** Dialog box minimum height. */
	private static final int DIALOGMINHEIGHT = 330;

	/** Dialog box default width. */
	private static final int DIALOGWIDTH = 500;
	/** Dialog box default height. */
	private static final int DIALOGHEIGHT = 330;

	/** The title group font height. */
	private static final int TITLEFONTHEIGHT = 12;

	/** Creates a dialog box for a radio properties display. */
	public RadioDetailsDialog(Shell shell) {
		// The dialog title is looked up through the locale manager rather than hard-coded.
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.RadioDetailsDialog"), "dialog.radiodetails");
	}

	/** Creates the group containing the radio icon and title. */
	protected final void createIconTitleGroup(Composite compParent) {

		// Group
		Composite composite = new Composite(compParent, SWT.NONE);
		Skinner.getInstance().skinThis(null, composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		// Two columns put the logo icon on the left and the wrapping title beside it.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = MARGIN;
		layout.marginWidth = MARGIN;
		layout.verticalSpacing = VSPACING;
		composite.setLayout(layout);

		// Icon
		Label icon = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(".logo", icon);
		icon.setImage(UIUtil.getIcon(icon.getDisplay(), "64-radio.png"));

		// Title
		Label title = new Label(composite, SWT.WRAP);
		FontData fd = new FontData();
		fd.setHeight(TITLEFONTHEIGHT);
		fd.setStyle(SWT.BOLD);
		// A new bold font at TITLEFONTHEIGHT is built from an empty FontData each time this group
		// is created.
		title.setFont(new Font(title.getDisplay(), fd));
		Skinner.getInstance().skinThis(".title", title);
		// radioRef is read without a null check, so it must already be set here.
		title.setText(radioRef.getTitle());
	}

	/** Creates a group containing the properties fields of the radio station. */
	protected final void createPropertiesGroup(Composite compParent) {

		// Group
		GroupDD group = new GroupDD(compParent, SWT.NONE, null);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		group.setText(LocaleMessageManager.getInstance().getMessage("$ui.Properties"));
		// Four columns let two label/value pairs share a row: language with explicit, then type
		// with bitrate, then the URL label with its field spanning the remaining three columns.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = MARGIN;
		layout.marginWidth = MARGIN;
		layout.verticalSpacing = VSPACING;
		group.setLayout(layout);

		// Language
		Label label = new Label(group.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.LanguageLabel"));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		Text text = new Text(group.getGroup(), SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, text);
		// The stored language code is converted to a readable language name before display.
		text.setText(LocaleMessageManager.getInstance().getLanguageFromCode(radioRef.getLanguage()));
		text.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

		// Explicit
		label = new Label(group.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.ExplicitLabel"));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		text = new Text(group.getGroup(), SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, text);
		// Only "yes" and "clean" map to localized words, and they must match exactly because the
		// comparison is case-sensitive. A null or any other value leaves the field empty.
		String explicit = "";
		if (radioRef.getExplicit() != null) {
			explicit = radioRef.getExplicit();
			if (explicit.equals("yes"))
				explicit = LocaleMessageManager.getInstance().getMessage("$ui.Explicit");
			else if (explicit.equals("clean"))
				explicit = LocaleMessageManager.getInstance().getMessage("$ui.Clean");
			else
				explicit = "";
		}
		text.setText(explicit);
		text.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

		// Type
		label = new Label(group.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeLabel"));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		String type = "";
		// Codes 1 to 4 map to Audio, Image, Video and Mixed. Any other code leaves type empty, so
		// only a format suffix can appear. For example, code 1 with format "mp3" becomes the
		// localized word for Audio followed by " (mp3)".
		switch (radioRef.getType()) {
		case 1:
			type = LocaleMessageManager.getInstance().getMessage("$ui.Audio");
			break;
		case 2:
			type = LocaleMessageManager.getInstance().getMessage("$ui.Image");
			break;
		case 3:
			type = LocaleMessageManager.getInstance().getMessage("$ui.Video");
			break;
		case 4:
			type = LocaleMessageManager.getInstance().getMessage("$ui.Mixed");
			break;

		}
		// The format is appended only when it is non-null and non-empty, which avoids a trailing "
		// ()".
		if (radioRef.getFormat() != null && radioRef.getFormat().length() > 0)
			type += " (" + radioRef.getFormat() + ")";
		text = new Text(group.getGroup(), SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, text);
		text.setText(type);
		text.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

		// Bitrate
		label = new Label(group.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.BitrateLabel"));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		text = new Text(group.getGroup(), SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, text);
		String bitrate = "";
		// A bitrate of zero or less leaves the field blank; a bitrate of 128 displays "128 Kbps".
		if (radioRef.getBitrate() > 0)
			bitrate = "" + radioRef.getBitrate() + " Kbps";
		text.setText(bitrate);
		text.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));

		// URL
		label = new Label(group.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.RadioURLLabel"));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		text = new Text(group.getGroup(), SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, text);
		text.setText(radioRef.getStreamURL());
		// The horizontal span of 3 fills the row after the URL label, giving long stream URLs the
		// full width.
		text.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 3, 1));

		// Button
		if (radioRef.getHtmlURL() != null && HTTPUtils.isValidURL(radioRef.getHtmlURL())) {
			label = new Label(group.getGroup(), SWT.NONE);
			Skinner.getInstance().skinThis(null, label);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			Button btn = new Button(group.getGroup(), SWT.PUSH);
			Skinner.getInstance().skinThis(null, btn);
			btn.setText(LocaleMessageManager.getInstance().getMessage("$ui.Website"));			
			btn.addSelectionListener(new SelectionAdapter() {
				/** {@inheritDoc} */
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// radioRef is read when the button is clicked, not when the button is
						// built.
						UIUtil.openBrowser(radioRef.getHtmlURL());
					} catch (ExceptionCantOpenBrowser ebrowser) {
						// The exception carries its own message info, which is passed straight to
						// the info dialog.
						MessageInfoDialog md = new MessageInfoDialog(getShell(), ebrowser.getMessageInfo());
						md.showDialog();
					}
				}
			});
		}

	}

	/** Creates the dialog box. */
	@Override
	public final void createDialog(Composite compParent) {

		// The minimum size is set on the shell before any content is created.
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		// Layout
		compParent.setLayout(new GridLayout(1, false));

		// The wait cursor stays on while both groups are built and the dialog is sized.
		CursorStock.startWaitCursor(getShell());

		// The icon and title group is created first so that it sits above the properties in the
		// one-column layout.
		createIconTitleGroup(compParent);
		createPropertiesGroup(compParent);

		// The default size is applied after the content exists and is larger than the minimum
		// width; both heights are 330.
		setSize(DIALOGWIDTH, DIALOGHEIGHT);
		CursorStock.stopWaitCursor(getShell());
	}

	/** {@inheritDoc} */
	@Override
	protected void dialogCreated() {
	}

	/** {@inheritDoc} */
	@Override
	protected void specificClose(ShellEvent e) {
	}

	public final RadioReference getRadioRef() {
		return radioRef;
	}

	public final void setRadioRef(RadioReference radioRef) {
		this.radioRef = radioRef;
	}

}
