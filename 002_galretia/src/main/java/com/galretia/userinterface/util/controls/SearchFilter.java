package com.galretia.userinterface.util.controls;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * Search bar of the lists: a search text, and optionally a combo of the fields to search in
 * (first field = all fields), a combo of types (value "" = all types) and a combo of languages
 * (value "" = all languages). Modify listeners follow the text, selection listeners the combos.
 */
public class SearchFilter extends Composite {

	private Text searchText;
	private Combo fieldCombo = null;
	private Combo typeCombo = null;
	private Combo langCombo = null;

	private String[] fields = new String[0];
	private boolean showFields = false;
	private String[] typeValues = null;
	private String[] typeLabels = null;
	private String[] langValues = null;
	private String[] langLabels = null;

	private Vector<SelectionListener> selectionListeners = new Vector<SelectionListener>();

	public SearchFilter(Composite parent, int style) {
		super(parent, style);
		Skinner.getInstance().skinThis(".searchfilter", this);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		setLayout(layout);

		searchText = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		Skinner.getInstance().skinThis(".text", searchText);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchText.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.Search"));
	}

	/**
	 * Set the fields the search can be restricted to.
	 * 
	 * @param fieldLabels labels of the fields, the first one meaning all the fields
	 * @param showFieldChoice true to let the user choose the field, false to search in all the fields
	 */
	public void setFilterFields(String[] fieldLabels, boolean showFieldChoice) {
		fields = (fieldLabels != null) ? fieldLabels : new String[0];
		showFields = showFieldChoice;
	}

	/**
	 * Set the types of the type combo.
	 * 
	 * @param values type values ("" = all types)
	 * @param labels labels shown
	 */
	public void setFilterTypeValues(String[] values, String[] labels) {
		typeValues = values;
		typeLabels = labels;
	}

	/**
	 * Set the languages of the language combo.
	 * 
	 * @param values language codes ("" = all languages)
	 * @param labels labels shown
	 */
	public void setFilterLangValues(String[] values, String[] labels) {
		langValues = values;
		langLabels = labels;
	}

	/**
	 * Create the combos from the fields, types and languages set.
	 */
	public void fillFilter() {
		int columns = 1;
		fieldCombo = fillCombo(fieldCombo, (showFields && fields.length > 1) ? fields : null);
		if (fieldCombo != null) {
			columns++;
		}
		typeCombo = fillCombo(typeCombo, typeLabels != null && typeValues != null && typeValues.length > 1 ? typeLabels : null);
		if (typeCombo != null) {
			columns++;
		}
		langCombo = fillCombo(langCombo, langLabels != null && langValues != null && langValues.length > 1 ? langLabels : null);
		if (langCombo != null) {
			columns++;
		}
		((GridLayout) getLayout()).numColumns = columns;
		layout(true);
	}

	private Combo fillCombo(Combo combo, String[] labels) {
		if (labels == null) {
			if (combo != null) {
				combo.dispose();
			}
			return null;
		}
		if (combo == null) {
			combo = new Combo(this, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".combo", combo);
			combo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			combo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					fireSelection(e);
				}
			});
		}
		int selection = Math.max(0, combo.getSelectionIndex());
		combo.removeAll();
		for (int i = 0; i < labels.length; i++) {
			combo.add(labels[i] == null ? "" : labels[i]);
		}
		combo.select(Math.min(selection, labels.length - 1));
		return combo;
	}

	private void fireSelection(SelectionEvent e) {
		Vector<SelectionListener> copy = new Vector<SelectionListener>(selectionListeners);
		for (int i = 0; i < copy.size(); i++) {
			copy.get(i).widgetSelected(e);
		}
	}

	private void fireSelection() {
		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.type = SWT.Selection;
		fireSelection(new SelectionEvent(event));
	}

	/**
	 * @return the value of the selected type, "" for all types
	 */
	public String getFilterTypeValue() {
		if (typeCombo == null || typeValues == null) {
			return "";
		}
		int index = typeCombo.getSelectionIndex();
		if (index < 0 || index >= typeValues.length || typeValues[index] == null) {
			return "";
		}
		return typeValues[index];
	}

	private String getFilterLangValue() {
		if (langCombo == null || langValues == null) {
			return "";
		}
		int index = langCombo.getSelectionIndex();
		if (index < 0 || index >= langValues.length || langValues[index] == null) {
			return "";
		}
		return langValues[index];
	}

	/**
	 * Check the search text against the texts of an element.
	 * 
	 * @param texts the texts of the element, in the order of the fields after "all fields"
	 * @return true if the element matches (always true when the search text is empty)
	 */
	public boolean match(String[] texts) {
		String search = searchText.getText().trim().toLowerCase();
		if (search.length() == 0) {
			return true;
		}
		if (texts == null) {
			return false;
		}
		int field = (fieldCombo != null) ? fieldCombo.getSelectionIndex() : 0;
		if (field > 0) {
			int index = field - 1;
			return index < texts.length && texts[index] != null && texts[index].toLowerCase().indexOf(search) >= 0;
		}
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null && texts[i].toLowerCase().indexOf(search) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check the language of an element against the language chosen.
	 * 
	 * @param lang language code of the element
	 * @return true if no language is chosen or the element has this language
	 */
	public boolean matchLang(String lang) {
		String value = getFilterLangValue();
		if (value.length() == 0) {
			return true;
		}
		return lang != null && lang.toLowerCase().startsWith(value.toLowerCase());
	}

	/**
	 * @return true if nothing filters (empty text, all types, all languages)
	 */
	public boolean isEmpty() {
		return searchText.getText().length() == 0 && getFilterTypeValue().length() == 0
				&& getFilterLangValue().length() == 0;
	}

	/**
	 * Clear the search: empty text, first field, all types and languages.
	 */
	public void resetSearch() {
		boolean combosChanged = false;
		Combo[] combos = { fieldCombo, typeCombo, langCombo };
		for (int i = 0; i < combos.length; i++) {
			if (combos[i] != null && combos[i].getSelectionIndex() > 0) {
				combos[i].select(0);
				combosChanged = true;
			}
		}
		if (searchText.getText().length() > 0) {
			// the modify listeners refresh the list
			searchText.setText("");
		} else if (combosChanged) {
			fireSelection();
		}
	}

	/**
	 * Set the search text.
	 */
	public void setFilterText(String text) {
		searchText.setText(text == null ? "" : text);
	}

	public String getFilterText() {
		return searchText.getText();
	}

	public void addModifyListener(ModifyListener listener) {
		searchText.addModifyListener(listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		super.addFocusListener(listener);
		searchText.addFocusListener(listener);
	}

	@Override
	public boolean setFocus() {
		return searchText.setFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		searchText.setEnabled(enabled);
		Combo[] combos = { fieldCombo, typeCombo, langCombo };
		for (int i = 0; i < combos.length; i++) {
			if (combos[i] != null) {
				combos[i].setEnabled(enabled);
			}
		}
	}
}
