package com.galretia.userinterface.dialogs;

import com.galretia.basetype.DeviceFormat;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Manages the favourite devices: add a device model to the favourites, remove
 * a favourite, configure one (ConfigureDeviceDialog). Additions and removals
 * are applied, and the favourites saved, when the dialog is closed with OK.
 */
public final class DeviceManagerDialog extends OKCancelDialog {

    private static final int LISTWIDTH = 320;

    private static final int LISTHEIGHT = 200;

    private AllRepositories allRepositories;

    /** the favourite devices as the user edits them */
    private Vector<DeviceInstance> favorites = new Vector<DeviceInstance>();

    /** visible device models not in the favourites, in combo order */
    private Vector<DeviceFormat> others = new Vector<DeviceFormat>();

    private List favoriteList;

    private Combo modelCombo;

    private Button addButton;

    private Button removeButton;

    private Button configureButton;

    /**
     * @param shell the parent shell
     * @param allRepositories the repositories
     */
    public DeviceManagerDialog(Shell shell, AllRepositories allRepositories) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.DeviceMan"));
        this.allRepositories = allRepositories;
        setCentered(true);

        Iterator<DeviceInstance> it = allRepositories.getFavoriteDeviceRepository().getFavoriteDevices();
        while (it.hasNext()) {
            DeviceInstance device = it.next();
            if (device.isVisible()) {
                favorites.add(device);
            }
        }
    }

    @Override
    protected void createDialog(Composite parent) {
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = ELEMVSPACING;
        parent.setLayout(layout);

        Label favoritesLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, favoritesLabel);
        favoritesLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceManagerFavorites"));
        favoritesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        favoriteList = new List(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        Skinner.getInstance().skinThis(null, favoriteList);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = LISTWIDTH;
        gd.heightHint = LISTHEIGHT;
        favoriteList.setLayoutData(gd);

        Composite buttons = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttons);
        GridLayout buttonsLayout = new GridLayout(1, true);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;
        buttons.setLayout(buttonsLayout);
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

        configureButton = new Button(buttons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, configureButton);
        configureButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Configure"));
        configureButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        configureButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                configureSelected();
            }
        });

        removeButton = new Button(buttons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, removeButton);
        removeButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.RemoveFromFavorites"));
        removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int index = favoriteList.getSelectionIndex();
                if (index >= 0) {
                    favorites.remove(index);
                    refresh();
                }
            }
        });

        modelCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        Skinner.getInstance().skinThis(null, modelCombo);
        modelCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        modelCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateButtons();
            }
        });

        addButton = new Button(parent, SWT.PUSH);
        Skinner.getInstance().skinThis(null, addButton);
        addButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddToFavorites"));
        addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int index = modelCombo.getSelectionIndex();
                if (index >= 0) {
                    DeviceInstance device = new DeviceInstance(allRepositories);
                    device.setId(others.get(index).getId());
                    if (device.getId() != null) {
                        favorites.add(device);
                    }
                    refresh();
                    favoriteList.select(favorites.indexOf(device));
                    updateButtons();
                }
            }
        });

        favoriteList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateButtons();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                configureSelected();
            }
        });

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                apply();
                setAction(SWT.OK);
                close();
            }
        });

        refresh();
    }

    /**
     * Fill the favourite list and the combo of the other models.
     */
    private void refresh() {
        Comparator<DeviceFormat> byName = new Comparator<DeviceFormat>() {
            private Collator collator = Collator.getInstance();

            public int compare(DeviceFormat d1, DeviceFormat d2) {
                return collator.compare(d1.getLocalizedName(), d2.getLocalizedName());
            }
        };

        favoriteList.removeAll();
        for (DeviceInstance device : favorites) {
            favoriteList.add(device.getLocalizedName());
        }

        others.clear();
        Iterator<String> keys = allRepositories.getDeviceRepository().getKeyIterator();
        while (keys.hasNext()) {
            DeviceFormat format = allRepositories.getDeviceRepository().getDeviceByName(keys.next());
            if (format != null && !format.isHidden() && indexOfFavorite(format.getId()) < 0) {
                others.add(format);
            }
        }
        Collections.sort(others, byName);
        modelCombo.removeAll();
        for (DeviceFormat format : others) {
            modelCombo.add(format.getLocalizedName());
        }
        if (others.size() > 0) {
            modelCombo.select(0);
        }
        updateButtons();
    }

    private int indexOfFavorite(String id) {
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void updateButtons() {
        boolean selected = favoriteList.getSelectionIndex() >= 0;
        configureButton.setEnabled(selected);
        removeButton.setEnabled(selected);
        addButton.setEnabled(modelCombo.getSelectionIndex() >= 0);
    }

    private void configureSelected() {
        int index = favoriteList.getSelectionIndex();
        if (index >= 0) {
            new ConfigureDeviceDialog(getShell(), favorites.get(index), allRepositories).open();
        }
    }

    /**
     * Store the edited favourites (hidden pseudo devices are kept) and save them.
     */
    private void apply() {
        Iterator<DeviceInstance> it = allRepositories.getFavoriteDeviceRepository().getFavoriteDevices();
        while (it.hasNext()) {
            DeviceInstance device = it.next();
            if (device.isVisible() && indexOfFavorite(device.getId()) < 0) {
                it.remove();
            }
        }
        for (DeviceInstance device : favorites) {
            allRepositories.getFavoriteDeviceRepository().add(device);
        }
        allRepositories.getFavoriteDeviceRepository().save();
    }
}
