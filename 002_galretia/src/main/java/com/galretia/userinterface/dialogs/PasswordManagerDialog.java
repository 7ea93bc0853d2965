package com.galretia.userinterface.dialogs;

import com.galretia.persistentmodel.PasswordRepository;
import com.galretia.security.UserInfo;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Password manager: the logins and passwords kept for web sites (the password repository).
 * Changes are written to the repository only when OK is pressed.
 */
public final class PasswordManagerDialog extends OKCancelDialog {

    private static final int TABLEWIDTH = 420;
    private static final int TABLEHEIGHT = 200;
    private static final int SITECOLUMNWIDTH = 260;
    private static final int LOGINCOLUMNWIDTH = 150;

    private PasswordRepository repository;
    /** Working copy of the repository: site to login / password */
    private TreeMap<String, UserInfo> entries = new TreeMap<String, UserInfo>();

    private Table table;
    private Label siteLabel;
    private Text siteText;
    private Text loginText;
    private Text passwordText;
    private Button deleteButton;

    /**
     * @param shell parent shell
     * @param repository the password repository to edit
     */
    public PasswordManagerDialog(Shell shell, PasswordRepository repository) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.PassMan"), "dialog.passwords");
        this.repository = repository;
        setCentered(true);
        if (repository != null) {
            Iterator<String> it = repository.getSites().iterator();
            while (it.hasNext()) {
                String site = it.next();
                UserInfo info = repository.getUserInfo(site);
                entries.put(site, new UserInfo(info.getLogin(), info.getPassword()));
            }
        }
    }

    protected void createDialog(Composite comp) {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        comp.setLayout(new GridLayout(2, false));

        table = new Table(comp, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        Skinner.getInstance().skinThis(null, table);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.widthHint = TABLEWIDTH;
        gd.heightHint = TABLEHEIGHT;
        table.setLayoutData(gd);
        TableColumn col = new TableColumn(table, SWT.LEFT);
        col.setText(messages.getMessage("$ui.PassManSite"));
        col.setWidth(SITECOLUMNWIDTH);
        col = new TableColumn(table, SWT.LEFT);
        col.setText(messages.getMessage("$ui.PassManLogin"));
        col.setWidth(LOGINCOLUMNWIDTH);

        siteLabel = newLabel(comp, messages.getMessage("$ui.PassManSite"));
        siteText = newText(comp, SWT.BORDER);
        newLabel(comp, messages.getMessage("$ui.PassManLogin"));
        loginText = newText(comp, SWT.BORDER);
        newLabel(comp, messages.getMessage("$ui.Password"));
        passwordText = newText(comp, SWT.BORDER | SWT.PASSWORD);

        Composite buttons = new Composite(comp, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttons);
        buttons.setLayout(new GridLayout(2, true));
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        Button applyButton = new Button(buttons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, applyButton);
        applyButton.setText(messages.getMessage("$ui.PassManApply"));
        applyButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        deleteButton = new Button(buttons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, deleteButton);
        deleteButton.setText(messages.getMessage("$ui.Delete"));
        deleteButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        table.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showSelection();
            }
        });
        applyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                applyEntry();
            }
        });
        deleteButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                deleteSelection();
            }
        });
        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                saveEntries();
                setAction(SWT.OK);
                close();
            }
        });
        setAction(SWT.CANCEL);

        fillTable(null);
    }

    private Label newLabel(Composite comp, String text) {
        Label label = new Label(comp, SWT.NONE);
        Skinner.getInstance().skinThis(".label", label);
        label.setText(text);
        return label;
    }

    private Text newText(Composite comp, int style) {
        Text text = new Text(comp, style);
        Skinner.getInstance().skinThis(null, text);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    /**
     * Fill the table with the working copy.
     *
     * @param selectedSite site to select, or null
     */
    private void fillTable(String selectedSite) {
        table.removeAll();
        Iterator<String> it = entries.keySet().iterator();
        while (it.hasNext()) {
            String site = it.next();
            UserInfo info = entries.get(site);
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, site);
            item.setText(1, info.getLogin() == null ? "" : info.getLogin());
            item.setData(site);
            if (site.equals(selectedSite)) {
                table.setSelection(item);
            }
        }
        deleteButton.setEnabled(table.getSelectionCount() > 0);
    }

    private void showSelection() {
        TableItem[] sel = table.getSelection();
        if (sel.length == 0) {
            deleteButton.setEnabled(false);
            return;
        }
        String site = (String) sel[0].getData();
        UserInfo info = entries.get(site);
        siteText.setText(site);
        loginText.setText(info.getLogin() == null ? "" : info.getLogin());
        passwordText.setText(info.getPassword() == null ? "" : info.getPassword());
        deleteButton.setEnabled(true);
    }

    /**
     * Add or replace the entry typed in the fields
     */
    private void applyEntry() {
        String site = siteText.getText().trim();
        flagErrorLabel(siteLabel, site.length() == 0);
        if (site.length() == 0) {
            getShell().layout(true, true);
            return;
        }
        entries.put(site, new UserInfo(loginText.getText(), passwordText.getText()));
        fillTable(site);
    }

    private void deleteSelection() {
        TableItem[] sel = table.getSelection();
        if (sel.length == 0) {
            return;
        }
        entries.remove(sel[0].getData());
        siteText.setText("");
        loginText.setText("");
        passwordText.setText("");
        fillTable(null);
    }

    /**
     * Write the working copy into the repository and save it
     */
    private void saveEntries() {
        if (repository == null) {
            return;
        }
        Vector<String> oldSites = new Vector<String>(repository.getSites());
        for (int i = 0; i < oldSites.size(); i++) {
            if (!entries.containsKey(oldSites.get(i))) {
                repository.remove(oldSites.get(i));
            }
        }
        Iterator<String> it = entries.keySet().iterator();
        while (it.hasNext()) {
            String site = it.next();
            repository.setUserInfo(site, entries.get(site));
        }
        repository.save();
    }
}
