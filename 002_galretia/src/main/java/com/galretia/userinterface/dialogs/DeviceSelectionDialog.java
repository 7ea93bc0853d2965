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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user choose the device to work with among the known device models:
 * the favourite devices come first (marked with a star) and may be removed
 * from the favourites here. getDeviceId() gives the chosen device once the
 * dialog returned SWT.OK.
 */
public final class DeviceSelectionDialog extends OKCancelDialog {

    private static final int LISTWIDTH = 320;

    private static final int LISTHEIGHT = 240;

    private static final String FAVORITEMARK = "* ";

    private AllRepositories allRepositories;

    /** ids of the listed devices, in list order */
    private Vector<String> deviceIds = new Vector<String>();

    private List deviceList;

    private Button removeButton;

    private String deviceId = null;

    /**
     * @param shell the parent shell
     * @param allRepositories the repositories
     */
    public DeviceSelectionDialog(Shell shell, AllRepositories allRepositories) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.DeviceSelectionTitle"));
        this.allRepositories = allRepositories;
        setCentered(true);
    }

    @Override
    protected void createDialog(Composite parent) {
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = ELEMVSPACING;
        parent.setLayout(layout);

        Label message = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, message);
        message.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceSelectionMessage"));
        message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        deviceList = new List(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        Skinner.getInstance().skinThis(null, deviceList);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = LISTWIDTH;
        gd.heightHint = LISTHEIGHT;
        deviceList.setLayoutData(gd);

        removeButton = new Button(parent, SWT.PUSH);
        Skinner.getInstance().skinThis(null, removeButton);
        removeButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.RemoveFromFavorites"));
        removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeSelectedFavorite();
            }
        });

        deviceList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateButtons();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                choose();
            }
        });

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                choose();
            }
        });

        fillList(allRepositories.getFavoriteDeviceRepository().getDefaultDeviceId());
    }

    /**
     * List the favourite devices then the other visible device models.
     */
    private void fillList(String selectedId) {
        deviceList.removeAll();
        deviceIds.clear();

        Vector<DeviceFormat> favorites = new Vector<DeviceFormat>();
        Vector<DeviceFormat> others = new Vector<DeviceFormat>();
        Iterator<String> keys = allRepositories.getDeviceRepository().getKeyIterator();
        while (keys.hasNext()) {
            DeviceFormat format = allRepositories.getDeviceRepository().getDeviceByName(keys.next());
            if (format == null || format.isHidden()) {
                continue;
            }
            if (isFavorite(format.getId())) {
                favorites.add(format);
            } else {
                others.add(format);
            }
        }
        Comparator<DeviceFormat> byName = new Comparator<DeviceFormat>() {
            private Collator collator = Collator.getInstance();

            public int compare(DeviceFormat d1, DeviceFormat d2) {
                return collator.compare(d1.getLocalizedName(), d2.getLocalizedName());
            }
        };
        Collections.sort(favorites, byName);
        Collections.sort(others, byName);

        for (DeviceFormat format : favorites) {
            deviceList.add(FAVORITEMARK + format.getLocalizedName());
            deviceIds.add(format.getId());
        }
        for (DeviceFormat format : others) {
            deviceList.add(format.getLocalizedName());
            deviceIds.add(format.getId());
        }

        int index = selectedId == null ? -1 : deviceIds.indexOf(selectedId);
        if (index < 0 && deviceIds.size() > 0) {
            index = 0;
        }
        if (index >= 0) {
            deviceList.select(index);
            deviceList.showSelection();
        }
        updateButtons();
    }

    private boolean isFavorite(String id) {
        DeviceInstance favorite = allRepositories.getFavoriteDeviceRepository().getFavoriteDevice(id);
        return favorite != null && favorite.isVisible();
    }

    private String getSelectedId() {
        int index = deviceList.getSelectionIndex();
        return index < 0 ? null : deviceIds.get(index);
    }

    private void updateButtons() {
        String id = getSelectedId();
        removeButton.setEnabled(id != null && isFavorite(id));
        getOkButton().setEnabled(id != null);
    }

    /**
     * Remove the selected device from the favourites (and from the saved file).
     */
    private void removeSelectedFavorite() {
        String id = getSelectedId();
        if (id == null) {
            return;
        }
        Iterator<DeviceInstance> favorites = allRepositories.getFavoriteDeviceRepository().getFavoriteDevices();
        while (favorites.hasNext()) {
            if (id.equals(favorites.next().getId())) {
                favorites.remove();
            }
        }
        allRepositories.getFavoriteDeviceRepository().save();
        fillList(id);
    }

    private void choose() {
        deviceId = getSelectedId();
        if (deviceId != null) {
            setAction(SWT.OK);
            close();
        }
    }

    /**
     * @return the id of the chosen device, null if none was chosen
     */
    public String getDeviceId() {
        return deviceId;
    }
}
