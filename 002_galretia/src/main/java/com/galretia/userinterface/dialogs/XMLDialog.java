package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Form built from XML parameter definitions, editing a map of values.
 * Each definition element: id (key of the value), name (label: message id or text),
 * type: "checkbox" (true/false), "list" (values and labels separated by ';') or
 * "text" (length = maximum length). open() returns SWT.OK, then getParameters() gives the values.
 */
public class XMLDialog extends OKCancelDialog {

	private static final String IDATTRIBUTE = "id";
	private static final String NAMEATTRIBUTE = "name";
	private static final String TYPEATTRIBUTE = "type";
	private static final String VALUESATTRIBUTE = "values";
	private static final String LABELSATTRIBUTE = "labels";
	private static final String LENGTHATTRIBUTE = "length";
	private static final String TYPECHECKBOX = "checkbox";
	private static final String TYPELIST = "list";
	private static final String SEPARATOR = ";";
	private static final int TEXTWIDTH = 200;

	private NodeList definitions = null;
	private HashMap<String, String> values = new HashMap<String, String>();
	private Vector<String> ids = new Vector<String>();
	private Vector<Control> controls = new Vector<Control>();
	private Vector<String[]> listValues = new Vector<String[]>();

	/**
	 * @param shell parent shell
	 * @param title dialog title
	 */
	public XMLDialog(Shell shell, String title) {
		super(shell, title);
	}

	/**
	 * Set the definitions of the form and the values edited.
	 * 
	 * @param parameterDefinitions the definition elements
	 * @param parameterValues the values by id
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setParameters(NodeList parameterDefinitions, HashMap parameterValues) {
		definitions = parameterDefinitions;
		values = new HashMap<String, String>();
		if (parameterValues != null) {
			values.putAll(parameterValues);
		}
	}

	/**
	 * @return the values (edited ones after OK)
	 */
	public HashMap<String, String> getParameters() {
		return values;
	}

	private static String localize(String text) {
		if (text == null) {
			return "";
		}
		return text.startsWith("$") ? LocaleMessageManager.getInstance().getMessage(text) : text;
	}

	private static boolean isTrue(String value) {
		return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
	}

	@Override
	protected void createDialog(Composite comp) {
		comp.setLayout(new GridLayout(2, false));
		if (definitions != null) {
			for (int i = 0; i < definitions.getLength(); i++) {
				Node node = definitions.item(i);
				if (node instanceof Element) {
					createItem(comp, (Element) node);
				}
			}
		}

		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				readValues();
				setAction(SWT.OK);
				close();
			}
		});
		setAction(SWT.CANCEL);
	}

	private void createItem(Composite comp, Element item) {
		String id = item.getAttribute(IDATTRIBUTE);
		if (id.length() == 0) {
			return;
		}
		String type = item.getAttribute(TYPEATTRIBUTE);
		String value = values.get(id);
		String name = localize(item.getAttribute(NAMEATTRIBUTE));
		Control control;
		String[] itemValues = null;

		if (TYPECHECKBOX.equalsIgnoreCase(type)) {
			new Label(comp, SWT.NONE);
			Button check = new Button(comp, SWT.CHECK);
			Skinner.getInstance().skinThis(null, check);
			check.setText(name);
			check.setSelection(isTrue(value));
			control = check;
		} else {
			Label label = new Label(comp, SWT.NONE);
			Skinner.getInstance().skinThis(".label", label);
			label.setText(name);
			if (TYPELIST.equalsIgnoreCase(type)) {
				itemValues = item.getAttribute(VALUESATTRIBUTE).split(SEPARATOR);
				String[] labels = item.getAttribute(LABELSATTRIBUTE).split(SEPARATOR);
				Combo combo = new Combo(comp, SWT.READ_ONLY);
				Skinner.getInstance().skinThis(".combo", combo);
				for (int j = 0; j < itemValues.length; j++) {
					combo.add(j < labels.length && labels[j].length() > 0 ? localize(labels[j]) : itemValues[j]);
					if (itemValues[j].equals(value)) {
						combo.select(j);
					}
				}
				control = combo;
			} else {
				Text text = new Text(comp, SWT.BORDER | SWT.SINGLE);
				Skinner.getInstance().skinThis(null, text);
				try {
					int length = Integer.parseInt(item.getAttribute(LENGTHATTRIBUTE));
					if (length > 0) {
						text.setTextLimit(length);
					}
				} catch (NumberFormatException e) {
					// no limit
				}
				text.setText(value == null ? "" : value);
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.widthHint = TEXTWIDTH;
				text.setLayoutData(gd);
				control = text;
			}
		}
		ids.add(id);
		controls.add(control);
		listValues.add(itemValues);
	}

	private void readValues() {
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			Control control = controls.get(i);
			if (control instanceof Button) {
				boolean checked = ((Button) control).getSelection();
				String old = values.get(id);
				if (old != null && (old.equals("0") || old.equals("1"))) {
					values.put(id, checked ? "1" : "0");
				} else {
					values.put(id, checked ? "true" : "false");
				}
			} else if (control instanceof Combo) {
				int index = ((Combo) control).getSelectionIndex();
				String[] itemValues = listValues.get(i);
				if (index >= 0 && itemValues != null && index < itemValues.length) {
					values.put(id, itemValues[index]);
				}
			} else if (control instanceof Text) {
				values.put(id, ((Text) control).getText());
			}
		}
	}
}
