/*
 * Dialog that asks for a text entry, checked as a URL, and a category taken from the radio
 * directory. OK starts disabled and is enabled only while the field holds text and a category is
 * chosen or typed. Pressing OK validates the URL and shows an error dialog if it fails; otherwise
 * it copies the trimmed values into fields, sets action 32 and closes. Callers then read getText
 * and getCategory.
 */
package com.galretia.userinterface.radioselector;

import com.galretia.persistentmodel.RadioDirectory;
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

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class RadioAddDialog extends OKCancelDialog
	{
	// ------------------------------------------------------------------ //
	// Data members
	// ------------------------------------------------------------------ //
	private static final int DIALOGWIDTH = 600;
	private static final int DIALOGHEIGHT = 100;

	/**
	 * Initial content of the text field; a null passed to the constructor leaves it as "".
	 */
	private String text = "";

	/** The custom label */
	private String label = "";

	/** Text text widget */
	private Text textText;
	/** Category combo */
	private Combo categories;

	private String category = "";

	private boolean validateURL = true;

	/** The current radio directory */
	private RadioDirectory radioDir;

	/**
	 * Main constructor for a RadioAddDialog.
	 */
	public RadioAddDialog(Shell parent, RadioDirectory radioDir, String text)
		{
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.AddRadio"), "dialog.radioadd");
		this.radioDir = radioDir;
		if( text != null)
			{
			this.text = text;
			}
	}

	/**
	 * Build the dialog contents.
	 */
	protected void createDialog(Composite c)
		{
		getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

		GridLayout gridLayout = new GridLayout();
		// Four columns; the description label spans all four on its own row.
		gridLayout.numColumns = 4;
		gridLayout.verticalSpacing = 10;
		c.setLayout(gridLayout);

        Label text1 = new Label (c, SWT.NONE);
        Skinner.getInstance().skinThis(null, text1);
        GridData gridd = new GridData(SWT.LEFT, SWT.TOP, true, false);
        gridd.horizontalSpan = 4;
		text1.setLayoutData(gridd);
		text1.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddRadioDesc"));

        Label labelURL = new Label (c, SWT.NONE);
        Skinner.getInstance().skinThis(null, labelURL);
        // The label is read once, when the dialog is built, so setLabel must be called before
        // that.
        labelURL.setText(label);

        textText = new Text(c, SWT.BORDER);
		GridData gridD = new GridData(GridData.FILL_HORIZONTAL);
		textText.setLayoutData(gridD);
		// The text is set before the modify listener is added, so prefilled text does not enable
		// OK until the user edits a field.
		textText.setText(text);
		textText.addModifyListener( new ModifyListener()
			{
		public void modifyText(ModifyEvent event)
			{
			selectionChange();
			}
			});

		// Category combo
		List cats = Arrays.asList(radioDir.getCategories().toArray(new String[0]));
		// Category ids are sorted by their localized names, ignoring case. For example, messages
		// "rock" and "Jazz" compare as "ROCK" and "JAZZ", so the "Jazz" id comes first.
		Collections.sort(cats, new Comparator<String>()
			{
			public int compare(String o1, String o2)
				{
				return LocaleMessageManager.getInstance().getMessage(o1).toUpperCase().compareTo(LocaleMessageManager.getInstance().getMessage(o2).toUpperCase());
			}
		});
		String[] ids = new String[cats.size()];
		cats.toArray(ids);
		// The localized names are built in the same order as ids. updateFields reads the combo's
		// data as a String[] and indexes it by selection position, so the two arrays must stay
		// parallel.
		String[] categoryLoc = new String[ids.length];
		for( int i=0; i<categoryLoc.length; i++) {
			categoryLoc[i] = LocaleMessageManager.getInstance().getMessage(ids[i]);
		}
		// The current category value is passed as the initial selection.
		categories = UIUtil.createCombo(c, ids, categoryLoc, category, "$ui.CategorySelect", true);
		categories.addModifyListener( new ModifyListener()
			{
		public void modifyText(ModifyEvent e)
			{
			selectionChange();
			}
			});
		categories.addSelectionListener(new SelectionAdapter()
			{
		public void widgetSelected(SelectionEvent e)
			{
			selectionChange();
			}
			});

		getOkButton().setEnabled(false);
		getOkButton().addSelectionListener(new SelectionAdapter()
			{
		public void widgetSelected(SelectionEvent e)
			{
			boolean ok = true;
			// An invalid URL shows the error and leaves the dialog open with its stored values
			// unchanged.
			if( validateURL && !HTTPUtils.isValidURL(textText.getText())) {
				ok = false;
				final MessageInfo dialogMessage = new MessageInfo(2,
					"ERR-DD-URL001", "$err.MalformedURL", textText.getText());
				if( dialogMessage != null) {
					new MessageInfoDialog(getShell(), dialogMessage).showDialog();
				}
			}
			if( ok) {
				// Fields are refreshed before closing, so the getters return the trimmed values.
				updateFields();
				setAction(32);
				close();
			}
		}
			});
	}

	public String getText()
		{
		return text;
		}

	public void setText(String text)
		{
		this.text = text;
		}

// --------------------- GETTER / SETTER METHODS ---------------------

	/**
	 * Returns the label.
	 *
	 * @return the label
	 */
	public String getLabel()
		{
		return label;
	}

	/**
	 * Sets the label.
	 *
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label)
		{
		this.label = label;
	}

	/**
	 * Read the entered text and the chosen category
	 */
	private void updateFields()
		{
		text = textText.getText().trim();

		int selectIndex = categories.getSelectionIndex();
		//No index selected
		if (selectIndex < 0)
			{
			// With no list item selected, the typed text is the category, e.g. "  Talk " becomes
			// "Talk". Otherwise the id at the selected position is used.
			category = categories.getText().trim();
		} else
			{
			String[] catList = (String[]) categories.getData();
			category = catList[selectIndex];
		}
	}

	private void selectionChange()
		{
		/* Refresh the fields and enable OK only when text and category are set */
		updateFields();
		// The test uses the raw field text, so text made only of spaces still enables OK; the URL
		// check on OK then decides.
		getOkButton().setEnabled( (textText.getText().equals("") ||
				category == null || category.equals(""))?false:true
				);
	}

	/**
	 * @return the category
	 */
	public String getCategory()
		{
		return category;
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category)
		{
		// The value is passed to createCombo when the dialog is built, so it has to be set before
		// then.
		this.category = category;
	}

	}
