/*
 * Shows a modal dialog that asks for a podcast text (a URL when validation is on), a category and
 * whether to add it to the wallet. Callers set the label, initial text, category and browse option
 * before the dialog is built, then read getText, getCategory and isAddToWallet afterwards. Every
 * edit in the text box or category combo reruns selectionChange, which copies the widget values
 * into the fields and enables OK only when both are non-empty. Pressing OK validates the URL,
 * shows an error dialog and stays open if it is malformed, or else stores the fields and closes
 * with SWT.OK. The browse button closes the dialog with BROWSEPODDIR instead.
 */
package com.galretia.userinterface.podcastselector;

import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class PodcastAddDialog extends OKCancelDialog {

	private static final int DIALOGWIDTH = 600;
	private static final int DIALOGHEIGHT = 100;

	/**
	 * Action code set by the browse button, different from SWT.OK so the caller can tell the two
	 * ways of closing apart.
	 */
	public static final int BROWSEPODDIR = 1234;

	private String text = "";
	private String label = "";
	private Text textText;
	private Combo comboCategs;
	private String category = "";
	private Button buttonAddToWallet;
	private boolean addToWallet = true;
	/**
	 * Read only in createDialog, so setEnableBrowse has effect only when called before the dialog
	 * is built.
	 */
	private boolean enableBrowse = true;
	private boolean validateURL = true;

	private Set<String> categories;

	public PodcastAddDialog(Shell shell, Set<String> categories, String name) {
		super(shell, LocaleMessageManager.getInstance().getMessage(
				"$ui.AddPodcast"), "dialog.podcastadd");
		this.categories = categories;
		// A null name keeps the empty default text.
		if (name != null) {
			this.text = name;
		}
	}

	@Override
	protected void createDialog(Composite parent) {
		getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

		GridLayout layout = new GridLayout();
		// The title row and the check box each span all five columns and take their own row; the
		// label, text box, optional browse button and combo share the row between them.
		layout.numColumns = 5;
		layout.verticalSpacing = 10;

		parent.setLayout(layout);

		CLabel labelTitle = new CLabel(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, labelTitle);
		labelTitle.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 5, 1));
		labelTitle.setImage(UIUtil.blendIcon(labelTitle, "24-addpodcast.png"));
		labelTitle.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddPodcastDesc"));

		Label labelName = new Label(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, labelName);
		labelName.setText(label);

		textText = new Text(parent, SWT.BORDER);
		textText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textText.setText(text);
		textText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				selectionChange();
			}
		});

		if (enableBrowse) {
			Button buttonBrowse = new Button(parent, SWT.PUSH);
			Skinner.getInstance().skinThis(null, buttonBrowse);
			buttonBrowse.setImage(UIUtil.getIcon(buttonBrowse.getDisplay(), "16-poddir.png"));
			buttonBrowse.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.PodcastDir"));
			buttonBrowse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setAction(BROWSEPODDIR);
					close();
				}
			});
		}

		// Copies the set into a list so it can be sorted; the asList view has a fixed size, but
		// sorting in place is allowed.
		List<String> categs = Arrays
				.asList(categories.toArray(new String[0]));

		// Orders categories by their localized labels in upper case, so the combo follows the
		// displayed text, not the keys.
		Collections.sort(categs, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return LocaleMessageManager.getInstance().getMessage(o1)
						.toUpperCase().compareTo(
								LocaleMessageManager.getInstance().getMessage(
										o2).toUpperCase());
			}
		});

		String[] categStrings = new String[categs.size()];
		categs.toArray(categStrings);
		String[] categLabels = new String[categStrings.length];
		for (int i = 0; i < categLabels.length; i++) {
			categLabels[i] = LocaleMessageManager.getInstance().getMessage(categStrings[i]);
		}
		// Both the keys and their labels are passed in; updateFields later maps a selection index
		// back to a key through the combo's data array.
		comboCategs = UIUtil.createCombo(parent, categStrings, categLabels, category,
				"$ui.CategorySelect", true);
		comboCategs.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				selectionChange();
			}
		});
		comboCategs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}
		});

		buttonAddToWallet = new Button(parent, SWT.CHECK);
		Skinner.getInstance().skinThis(null, buttonAddToWallet);
		buttonAddToWallet.setLayoutData(new GridData(
				SWT.LEFT,
				SWT.TOP, true, false, 5, 1));
		buttonAddToWallet.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddToWallet"));
		buttonAddToWallet.setSelection(addToWallet);

		// OK starts disabled; the modify and selection listeners enable it once text and category
		// are both filled.
		getOkButton().setEnabled(false);

		getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean ok = true;
				// URL validation runs only on the OK press, not in selectionChange; a failure
				// keeps the dialog open with its input intact.
				if (validateURL && !HTTPUtils.isValidURL(textText.getText())) {
					ok = false;

					MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-URL001",
							"$err.MalformedURL", textText.getText());
					if (msgInfo != null) {
						new MessageInfoDialog(getShell(), msgInfo).showDialog();
					}
				}

				if (ok) {
					// Copies the widget values into the fields before closing, so the getters
					// return what was entered.
					updateFields();

					setAction(SWT.OK);
					close();
				}
			}
		});
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	private void updateFields() {
		text = textText.getText().trim();

		int index = comboCategs.getSelectionIndex();
		// Index -1 means the user typed free text, which is used trimmed; otherwise the key is
		// taken from the data array, so picking the second entry yields the second sorted key, not
		// its label.
		if (index < 0) {
			category = comboCategs.getText().trim();
		} else {
			category = ((String[]) comboCategs.getData())[index];
		}

		addToWallet = buttonAddToWallet.getSelection();
	}

	private void selectionChange() {
		updateFields();
		getOkButton().setEnabled(
				!textText.getText().equals("") && category != null
						&& !category.equals(""));
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isAddToWallet() {
		return addToWallet;
	}

	public void setAddToWallet(boolean addToWallet) {
		this.addToWallet = addToWallet;
	}

	public void setEnableBrowse(boolean enableBrowse) {
		this.enableBrowse = enableBrowse;
	}
}
