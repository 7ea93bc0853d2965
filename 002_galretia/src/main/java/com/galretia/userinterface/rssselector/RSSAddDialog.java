package com.galretia.userinterface.rssselector;

import com.galretia.persistentmodel.RSSDirectory;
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

/**
 * Dialog to add an RSS feed to a category.
 * 
 */
public final class RSSAddDialog extends OKCancelDialog {
  // ^ ================================= Constants ===================================

  /** The width in pixels of this dialog. */
  private static final int DIALOGWIDTH = 600;

  /** The height in pixels of this dialog. */
  private static final int DIALOGHEIGHT = 100;

  /** The <code>Text</code> widget. */
  private Text textText;

  /** The default text. */
  private String text = "";

  /** The default label. */
  private String label = "";

  /** The <code>RSSDirectory</code> providing the categories. */
  private RSSDirectory rssDir;

  /** The default category. */
  private String category = "";

  /** The <code>Combo</code> widget for the category. */
  private Combo categories;

  /** Indicates whether the URL should be validated. */
  private boolean validateURL = true;

  // ^
  // ================================= Public interface
  // =======================================

  /**
   * Creates a new instance of <code>RSSAddDialog</code> in given parent
   * <code>Shell</code>.
   * 
   * @param parent the parent <code>Shell</code>.
   * @param rssDir the <code>RSSDirectory</code> providing the categories.
   * @param text the default text.
   */
  public RSSAddDialog(Shell parent, RSSDirectory rssDir, String text) {
    super(parent, LocaleMessageManager.getInstance().getMessage("$ui.AddRSS"),
        "dialog.rssadd");

    this.rssDir = rssDir;

    // A null argument keeps the empty default, so the text widget is never given null.
    if (text != null)
      this.text = text;
  }

  // ^
  // ================================= Protected interface
  // =============================

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.galretia.userinterface.dialogs.OKCancelDialog#createDialog(org.eclipse
   * .swt.widgets.Composite)
   */
  protected void createDialog(Composite composite) {
    getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

    GridLayout gridLayout = new GridLayout();
    // Four columns: the description label spans all of them, and the label, text field and
    // category combo follow on the next row.
    gridLayout.numColumns = 4;
    gridLayout.verticalSpacing = 10;
    composite.setLayout(gridLayout);

    // Message
    Label messageLabel = new Label(composite, SWT.NONE);
    Skinner.getInstance().skinThis(null, messageLabel);
    GridData messageData = new GridData(SWT.LEFT, SWT.TOP, true, false, 4, 1);
    messageLabel.setLayoutData(messageData);
    messageLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddRSSDesc"));

    // The label
    Label labelLabel = new Label(composite, SWT.NONE);
    Skinner.getInstance().skinThis(null, labelLabel);
    labelLabel.setText(label);

    // Text
    textText = new Text(composite, SWT.BORDER);
    textText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    textText.setText(text);
    textText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        selectionChange();
      }
    });
    // Category
    List<String> categ = Arrays.asList(rssDir.getCategories().toArray(new String[0]));
    // Sorts the category keys by their localized display name, ignoring case. Arrays.asList is
    // backed by an array, so the in-place sort is allowed because it only sets elements.
    Collections.sort(categ, new Comparator<String>() {
      public int compare(String o1, String o2) {
        String s1 = LocaleMessageManager.getInstance().getMessage(o1);
        String s2 = LocaleMessageManager.getInstance().getMessage(o2);
        return s1.toUpperCase().compareTo(s2.toUpperCase());
      }
    });
    String[] cats = new String[categ.size()];
    categ.toArray(cats);

    // Display names run parallel to the sorted keys. updateFields reads the combo data as a
    // String[] indexed by the selection, so both arrays must keep this order.
    String[] catNames = new String[cats.length];
    for (int i = 0; i < catNames.length; i++)
      catNames[i] = LocaleMessageManager.getInstance().getMessage(cats[i]);
    categories = UIUtil.createCombo(composite, cats, catNames, this.category,
        "$ui.CategorySelect", true);
    // Typing a category and picking one from the list both re-check whether OK may be enabled.
    categories.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        selectionChange();
      }
    });
    categories.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        selectionChange();
      }
    });

    // OK starts disabled even with a preset text and category. The text listener is added after
    // the initial setText, so nothing enables OK until the user edits a field.
    getOkButton().setEnabled(false);

    getOkButton().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        boolean ok = true;
        // If the URL is not mandatory, then there is no need to check.
        if (validateURL && !HTTPUtils.isValidURL(textText.getText())) {
          ok = false;
          // Error message
          MessageInfo info = new MessageInfo(2, "ERR-DD-URL001",
              "$err.MalformedURL", textText.getText());
          if (info != null)
            new MessageInfoDialog(getShell(), info).showDialog();
        }
        if (ok) {
          // Stores the trimmed values before closing, so getText and getCategory give the entered
          // data once the widgets are gone.
          updateFields();
          RSSAddDialog.this.setAction(SWT.OK);
          RSSAddDialog.this.close();
        }
      }
    });
  }

  /**
   * Gets the default text.
   * 
   * @return the default text.
   */
  public String getText() {
    return text;
  }

  /**
   * Sets the default text.
   * 
   * @param text the default text.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Gets the label displayed beside the <code>Text</code> widget.
   * 
   * @return the label displayed beside the <code>Text</code> widget.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the label displayed beside the <code>Text</code> widget.
   * 
   * @param label the label displayed beside the <code>Text</code> widget.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /*
   * Item was selected or new text was typed, update field.
   */
  private void updateFields() {
    // A negative selection index means the category was typed rather than picked. The typed text
    // is used as the category name; otherwise the key behind the chosen display name is stored.
    text = textText.getText().trim();
    int index = categories.getSelectionIndex();
    if (index < 0)
      this.category = categories.getText().trim();
    else
      this.category = ((String[]) categories.getData())[index];
  }

  /*
   * The selection changed. Update text and category. Then enable the OK button.
   */
  private void selectionChange() {
    updateFields();
    // OK needs non-empty URL text and a non-empty category. This runs on every edit, so the stored
    // fields always track the widgets.
    getOkButton().setEnabled(
        !textText.getText().equals("") && (category != null) && !category.equals(""));
  }

  /**
   * Gets the category selected.
   * 
   * @return the category selected.
   */
  public String getCategory() {
    return category;
  }

  /**
   * Sets the category to be selected.
   * 
   * @param category the category to set.
   */
  public void setCategory(String category) {
    this.category = category;
  }
}
