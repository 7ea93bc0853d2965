/*
 * Shows a registration dialog that collects user details in a required group, an optional group
 * and an information group with mailing-list checkboxes and a partner offer. Every widget starts
 * from the UserInfo held by the base dialog, and the show flags decide which widgets get built;
 * the reading and validating code tests the same flags, so the flags must be set before the groups
 * are created. On OK, validateUserInfos marks bad labels, getUserInfoFromUI builds a fresh
 * UserInfo, and sendUserRegistration submits it; on success the info is stored and applied through
 * RegisterManager and the dialog closes. The partner offer is fetched by a background
 * AbstractProgressTask, and its widgets are added later on the display thread through asyncExec.
 * Subclasses extend the dialog through empty hook methods for extra rows, extra fields and extra
 * validation.
 */
package com.galretia.userinterface.register;

import com.galretia.basetype.DeviceFormat;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.persistentmodel.DeviceRepository;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.util.controls.ImageCombo;
import com.galretia.utils.Brand;
import com.galretia.utils.CacheManager;
import com.galretia.utils.LocaleCodeDisplayPair;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a 2 panel dialog that gets user information for
 * registration. The first panel is a required panel. The second panel is an
 * optional panel.
 */
public class RegisterDialogGeneric extends RegisterDialog
{
    /**
     * Minimum width in pixels for the single-line text fields and the address box, so the grid
     * layout never squeezes them below it.
     */
    private static final int MINIMUMFIELDWIDTH = 200;

    /**
     * Minimum height in pixels for the multi-line address field, which leaves room for a few
     * lines.
     */
    private static final int MINIMUMMULTIFIELDHEIGHT = 60;

    /*
     * Widgets variables for register information layout
     */
    protected Label logoLabel;

    /**
     * Bold label beside the logo; its text is "$ui.reg_detail" filled with the brand name and the
     * product name.
     */
    protected Label detailText;

    private Label titleLabel;

    private Combo titleCombo;

    private Label firstnameLabel;

    private Text firstnameText;

    private Label lastnameLabel;

    private Text lastnameText;

    private Label emailLabel;

    private Text emailText;

    /**
     * Private and only set here, so within this class the product row is always built and read
     * back.
     */
    private boolean showProduct = true;

    private Label productLabel;

    /**
     * Its data is a String[] of device ids in the same order as its items, with "OTHER" last, so a
     * selection index maps straight to an id.
     */
    private ImageCombo productCombo;

    private Label ageLabel;

    /**
     * Like the other show flags, this is tested both when widgets are built and when they are
     * read, so changing it after the groups exist makes the two disagree.
     */
    private boolean showAge = true;

    private Spinner ageSpin;

    private boolean showAddress = true;

    private Text addressText;

    private Text cityText;

    private Text zipcodeText;

    /**
     * Read back through getData() as a String[] of country codes indexed by the selection, in the
     * same order as the display names.
     */
    private Combo countryCombo;

    private boolean showSerialNum = true;

    private Text serialNumText;

    private boolean showLinespeed = true;

    /**
     * The selection index itself is stored as the line speed, so the order of the thirteen entries
     * added in fillOptionalGroup defines the stored values.
     */
    private Combo linespeedCombo;

    private boolean showInfo = true;

    /**
     * Created only when showInfo is set; otherwise it stays null.
     */
    private Button checkGetInfo;

    private boolean showPartnerInfo = true;

    /**
     * Created only when showPartnerInfo is set; otherwise it stays null.
     */
    private Button checkGetPartnerInfo;

    private boolean showSpecialPartnerInfo = true;

    /**
     * Created only after the background partner lookup finds a partner, so it can still be null
     * when the user presses OK.
     */
    private Button checkGetSpecialPartnerInfo;

    /**
     * Shows the partner image, or the partner name when no image could be loaded; clicking it
     * opens the partner URL.
     */
    private Button specialPartnerInfoLogo;

    /**
     * Written by the background task in fillSpecialPartner and read on the display thread; null
     * until a partner is loaded.
     */
    private PartnerReference partner = null;

    private Link cnilMessage;

    /**
     * Source of the product list; fillMandatoryGroup iterates it without a null check, so it must
     * be set before the group is built.
     */
    private DeviceRepository deviceRepo;

    /**
     * Activation value in days. Negative means a lifelong trial.
     */
    private int expiresIn = -1;

    /**
     * Runs the OK flow in a fixed order: validate, build a UserInfo, send it, and only if sending
     * succeeds store it, apply it and close. If sending fails, the dialog stays open with the
     * entries kept.
     */
    protected final SelectionListener defaultOKButtonListener = new SelectionAdapter()
    {
        public void widgetSelected(SelectionEvent event)
        {
            if (validateUserInfos())
            {
                UserInfo info = getUserInfoFromUI();
                if (sendUserRegistration(info))
                {
                    setUserInfo(info);
                    // The stored info is handed to RegisterManager as a query string, so any field
                    // set on it before this point is part of what is applied.
                    RegisterManager.getInstance().applyUserInfo(getUserInfo().getAsQueryString());
                    setAction(SWT.OK);
                    close();
                }
            }
            else
            {
                // By now validateUserInfos has already marked the faulty labels; this box only
                // tells the user that mandatory fields are missing.
                MessageBox messageBox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error")); //$NON-NLS-1$
                messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_mandatoryalert")); //$NON-NLS-1$
                messageBox.open();
            }
        }
    };

    /**
     * Closes without validating or sending anything; the caller sees SWT.CANCEL as the action.
     */
    protected final SelectionListener defaultCancelButtonListener = new SelectionAdapter()
    {
        public void widgetSelected(SelectionEvent event)
        {
            setAction(SWT.CANCEL);
            close();
        }
    };

    /**
     * Builds and creates the shell
     * 
     * @param parent Parent shell object for this dialog box
     * @param deviceRepo A device repository to get the product list. <b>Cannot
     *        be null!</b>
     */
    public RegisterDialogGeneric(Shell parent, DeviceRepository deviceRepo)
    {
        // The repository is only kept here and is read later when the required group is built.
        super(parent);
        this.deviceRepo = deviceRepo;
        // OK is registered first and Cancel second; setButtonSpecific may later replace both
        // labels depending on the registration state.
        addDialogButtons(SWT.OK, LocaleMessageManager.getInstance().getMessage("$ui.OK"), //$NON-NLS-1$
                0, true);
        addDialogButtons(SWT.CANCEL, LocaleMessageManager.getInstance().getMessage("$ui.Cancel"), //$NON-NLS-1$
                1, false);
    }

    /**
     * Construct a UserInfo object and return it from the UI.
     * 
     * @return the built UserInfo object
     */
    protected UserInfo getUserInfoFromUI()
    {
        // A new object is built instead of editing the stored one, so the stored info stays
        // unchanged until sending succeeds.
        UserInfo result = new UserInfo();
        // Id and activation key have no widgets, so they are copied from the current info to keep
        // them in the result.
        result.setId(getUserInfo().getId());
        result.setActivationKey(getUserInfo().getActivationKey());

        // The title is stored as an index: 0, 1 or 2 for the three entries, or -1 when nothing is
        // selected.
        result.setTitle(titleCombo.getSelectionIndex());
        result.setFirstName(firstnameText.getText());
        result.setLastName(lastnameText.getText());
        result.setEmail(emailText.getText());

        if (showProduct)
        {
            // The id is looked up through the parallel ids array; for example, selection 2 gives
            // ids[2], and the last index gives "OTHER". With no selection the owned product id is
            // not set on the new object.
            if (productCombo.getSelectionIndex() >= 0)
                result.setOwnedProductId(((String[]) productCombo.getData())[productCombo
                        .getSelectionIndex()]);
            // The serial field lives inside the product row, so it is read only when that row
            // exists.
            if (showSerialNum)
                result.setOwnedProductSN(serialNumText.getText());
        }

        if (showAge)
            result.setAge(ageSpin.getSelection());

        if (showAddress)
        {
            result.setAddress(addressText.getText());
            result.setCity(cityText.getText());
            result.setZipcode(zipcodeText.getText());
            // Stores the country code rather than the display name, taken from the combo data by
            // the selection index.
            if (countryCombo.getSelectionIndex() >= 0)
                result
                        .setCountry(((String[]) countryCombo.getData())[countryCombo
                                .getSelectionIndex()]);
        }

        if (showLinespeed)
        {
            // Combo.getSelectionIndex returns -1 with no selection, which fillOptionalGroup treats
            // as nothing chosen when the dialog is reopened.
            result.setLinespeed(linespeedCombo.getSelectionIndex());
        }

        if (showInfo)
        {
            result.setMailInfo(checkGetInfo.getSelection());
        }

        if (showPartnerInfo)
        {
            result.setMailPartnersInfo(checkGetPartnerInfo.getSelection());
        }

        // When the partner lookup has not finished or found nothing, the checkbox or partner is
        // null and the partner id is left as the new UserInfo's default.
        if (showSpecialPartnerInfo && checkGetSpecialPartnerInfo != null && partner != null)
        {
            if (checkGetSpecialPartnerInfo.getSelection())
                result.setPartnerId(partner.getId());
            else
                result.setPartnerId(null);
        }

        // Called last, so a subclass can add its own fields or overwrite any field set above.
        readCustomUserInfoFromUI(result);

        return result;
    }

    /**
     * Creates the corporate part in the top of the dialog box, containing
     * information about the user/product to register
     * 
     * @param dialog
     */
    protected void createLogoBar(Composite dialog)
    {
        // Border and colours come from the skin entry ".logo", with SWT.BORDER as the default
        // style.
        int style = Skinner.getInstance().getStyleBits(".logo", dialog, SWT.BORDER); //$NON-NLS-1$
        Composite logoBar = new Composite(dialog, style);
        Skinner.getInstance().skinThis(".logo", logoBar); //$NON-NLS-1$
        logoBar.setLayout(new GridLayout(2, false));
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        logoBar.setLayoutData(layoutData);

        logoLabel = new Label(logoBar, SWT.NO_BACKGROUND);
        Skinner.getInstance().skinThis(null, logoLabel);
        // The logo file name is built from the lowercased manufacturer; when
        // UIUtil.getIconFullName cannot find that file, the generic register image is used
        // instead.
        String imageName = "200-register-" //$NON-NLS-1$
                + SystemProperties.getInstance().getManufacturer().toLowerCase() + ".png"; //$NON-NLS-1$
        if (UIUtil.getIconFullName(imageName) == null)
            imageName = "200-register-galretia.png"; //$NON-NLS-1$
        logoLabel.setImage(UIUtil.getIcon(logoBar.getDisplay(), imageName));
        detailText = new Label(logoBar, SWT.NO_BACKGROUND);
        Skinner.getInstance().skinThis(null, detailText);
        // getFontData returns copies, so setting bold here changes only the new font and not the
        // system font.
        FontData[] infoText = dialog.getDisplay().getSystemFont().getFontData();
        int styleFont = infoText[0].getStyle();
        infoText[0].setStyle(styleFont | SWT.BOLD);
        detailText.setFont(new Font(dialog.getDisplay(), infoText));
        String[] args = new String[]{Brand.getInstance().getName(),
                SystemProperties.getInstance().getProductName()};
        detailText.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_detail", args)); //$NON-NLS-1$
        detailText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));

    }

    /**
     * Fills its cell both ways but grabs only vertical space, so the optional group beside it
     * takes the extra width.
     */
    protected void createMandatoryGroup(Composite dialogcontent)
    {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();

        GroupDD mandatoryGroup = new GroupDD(dialogcontent, SWT.NONE, ".mandatory"); //$NON-NLS-1$
        mandatoryGroup.setLayout(new GridLayout(2, false));
        mandatoryGroup.setText(messages.getMessage("$ui.reg_mandatory")); //$NON-NLS-1$
        mandatoryGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

        fillMandatoryGroup(mandatoryGroup.getGroup());
    }

    /**
     * The group is a two-column grid, so each label must be followed directly by its input; an
     * extra or missing widget shifts every following pair.
     */
    private void fillMandatoryGroup(Composite mandatoryGroup)
    {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();

        titleLabel = new Label(mandatoryGroup, SWT.NONE);
        Skinner.getInstance().skinThis(null, titleLabel);
        titleLabel.setText(messages.getMessage("$ui.reg_title")); //$NON-NLS-1$
        titleCombo = new Combo(mandatoryGroup, SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, titleCombo);
        titleCombo.add(messages.getMessage("$ui.mister")); //$NON-NLS-1$
        titleCombo.add(messages.getMessage("$ui.misses")); //$NON-NLS-1$
        titleCombo.add(messages.getMessage("$ui.miss")); //$NON-NLS-1$
        // The stored title index is preselected; SWT ignores an index outside 0..2, which leaves
        // the combo empty.
        titleCombo.select(getUserInfo().getTitle());

        firstnameLabel = new Label(mandatoryGroup, SWT.NONE);
        Skinner.getInstance().skinThis(null, firstnameLabel);
        firstnameLabel.setText(messages.getMessage("$ui.reg_firstname")); //$NON-NLS-1$
        firstnameText = new Text(mandatoryGroup, SWT.BORDER);
        Skinner.getInstance().skinThis(null, firstnameText);
        // Fills the cell width with a floor of MINIMUMFIELDWIDTH; the same layout data is also
        // given to the last name, email and serial fields.
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
        layoutData.minimumWidth = MINIMUMFIELDWIDTH;
        firstnameText.setLayoutData(layoutData);
        firstnameText.setText(getUserInfo().getFirstName());
        lastnameLabel = new Label(mandatoryGroup, SWT.NONE);
        Skinner.getInstance().skinThis(null, lastnameLabel);
        lastnameLabel.setText(messages.getMessage("$ui.reg_lastname")); //$NON-NLS-1$
        lastnameText = new Text(mandatoryGroup, SWT.BORDER);
        Skinner.getInstance().skinThis(null, lastnameText);
        lastnameText.setLayoutData(layoutData);
        lastnameText.setText(getUserInfo().getLastName());
        emailLabel = new Label(mandatoryGroup, SWT.NONE);
        Skinner.getInstance().skinThis(null, emailLabel);
        emailLabel.setText(messages.getMessage("$ui.reg_email")); //$NON-NLS-1$
        emailText = new Text(mandatoryGroup, SWT.BORDER);
        Skinner.getInstance().skinThis(null, emailText);
        emailText.setLayoutData(layoutData);
        emailText.setText(getUserInfo().getEmail());

        // The age spinner accepts 0 to 120 and starts at the stored age.
        if (showAge)
        {
            ageLabel = new Label(mandatoryGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, ageLabel);
            ageLabel.setText(messages.getMessage("$ui.reg_age")); //$NON-NLS-1$
            ageSpin = new Spinner(mandatoryGroup, SWT.BORDER);
            Skinner.getInstance().skinThis(null, ageSpin);
            ageSpin.setMinimum(0);
            ageSpin.setMaximum(120);
            ageSpin.setSelection(getUserInfo().getAge());
        }

        if (showProduct)
        {
            productLabel = new Label(mandatoryGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, productLabel);
            productLabel.setText(messages.getMessage("$ui.reg_product")); //$NON-NLS-1$
            // A nested two-column composite with zero margins puts the product combo and the
            // serial field side by side in a single cell of the group grid.
            Composite comboSerialComposite = new Composite(mandatoryGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, comboSerialComposite);
            GridLayout comboSerialLayout = new GridLayout(2, false);
            comboSerialLayout.marginHeight = 0;
            comboSerialLayout.marginWidth = 0;
            comboSerialComposite.setLayout(comboSerialLayout);

            productCombo = new ImageCombo(comboSerialComposite, SWT.BORDER | SWT.SMOOTH,
                    ".players"); //$NON-NLS-1$
            // >>>>> Load device repository
            Iterator<String> it = deviceRepo.getKeyIterator();
            // The loop skips hidden devices and, when the manufacturer is forced, any device whose
            // manufacturer differs ignoring case. Counter i grows only for added devices, so it
            // matches combo positions: with A hidden, B and C shown and a stored id of "c", B is 0
            // and C is 1, giving selectedIndex 1.
            Vector<String> list = new Vector<String>();
            int selectedIndex = -1;
            int i = 0;
            while (it.hasNext())
            {
                String id = it.next();
                DeviceFormat d = deviceRepo.getDeviceByName(id);
                if ((!d.isHidden())
                        && (!SystemProperties.getInstance().isForceDeviceManufacturer() || (d
                                .getManufacturer().compareToIgnoreCase(SystemProperties
                                .getInstance().getManufacturer()) == 0)))
                {
                    // The stored product id is matched ignoring case, so a stored id in another
                    // letter case still preselects its entry.
                    if (getUserInfo().getOwnedProductId().compareToIgnoreCase(id) == 0)
                        selectedIndex = i;
                    list.add(id);
                    productCombo.add(d.getLocalizedName(), UIUtil.getIcon(mandatoryGroup.getDisplay(), d
                            .getIcon()), UIUtil.getIcon(mandatoryGroup.getDisplay(), d.getIcon32()));
                    i++;
                }
            }

            // Add "Other" device.
            list.add("OTHER"); //$NON-NLS-1$
            productCombo.add(messages.getMessage("$ui.Other"), UIUtil.getIcon(mandatoryGroup.getDisplay(), //$NON-NLS-1$
                    "devices/64-other.png"), UIUtil.getIcon(mandatoryGroup.getDisplay(), //$NON-NLS-1$
                    "devices/32-other.png")); //$NON-NLS-1$

            String[] ids = list.toArray(new String[list.size()]);
            // getUserInfoFromUI casts this data back to String[] to turn the selection index into
            // an id.
            productCombo.setData(ids);
            if (selectedIndex >= 0)
                productCombo.select(selectedIndex);
            // <<<<< Load device repository

            if (showSerialNum)
            {
                // A one-column composite puts the serial label above its text field.
                Composite serialComposite = new Composite(comboSerialComposite, SWT.NONE);
                Skinner.getInstance().skinThis(null, serialComposite);
                serialComposite.setLayout(new GridLayout(1, false));

                Label serialLabel = new Label(serialComposite, SWT.NONE);
                Skinner.getInstance().skinThis(null, serialLabel);
                serialLabel.setText(messages.getMessage("$ui.reg_serialnum")); //$NON-NLS-1$
                serialNumText = new Text(serialComposite, SWT.BORDER);
                Skinner.getInstance().skinThis(null, serialNumText);
                serialNumText.setLayoutData(layoutData);
                serialNumText.setText(getUserInfo().getOwnedProductSN());
            }
        }

        // Called after the built-in rows, so subclass rows appear below them and must also come in
        // label/widget pairs to fit the two columns.
        addMandatoryContent(mandatoryGroup);
    }

    /**
     * Hook method for subclasses
     * 
     * @param mandatoryGroup where the mandatory content will be created/added
     */
    protected void addMandatoryContent(Composite mandatoryGroup)
    {
        // default implementation is empty
    }

    /**
     * Hook method for subclasses
     * 
     * @param optionalGroup where the optional content will be created/added
     */
    protected void addOptionalContent(Composite optionalGroup)
    {
        // default implementation is empty
    }

    /**
     * Hook method for subclasses. This method is called at the end of
     * getUserInfoFromUI, so custom fields can be stored in the result.
     * 
     * @param result containing user information
     */
    protected void readCustomUserInfoFromUI(UserInfo result)
    {
        // Do nothing (default implementation)
    }

    /**
     * Unlike the required group, this group grabs horizontal space too, so it takes the extra
     * width of the dialog.
     */
    protected void createOptionalGroup(Composite dialogcontent)
    {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();

        GroupDD optionalGroup = new GroupDD(dialogcontent, SWT.NONE, ".optional"); //$NON-NLS-1$
        optionalGroup.setLayout(new GridLayout(2, false));
        optionalGroup.setText(messages.getMessage("$ui.reg_optional")); //$NON-NLS-1$
        optionalGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        fillOptionalGroup(optionalGroup.getGroup());
    }

    private void fillOptionalGroup(Composite optionalGroup)
    {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        if (showAddress)
        {
            Label label = new Label(optionalGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, label);
            label.setText(messages.getMessage("$ui.reg_address")); //$NON-NLS-1$
            // SWT.MULTI lets the address span several lines; its layout data fills both ways with
            // the minimum sizes above.
            addressText = new Text(optionalGroup, SWT.MULTI | SWT.BORDER);
            Skinner.getInstance().skinThis(null, addressText);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
            layoutData.minimumWidth = MINIMUMFIELDWIDTH;
            layoutData.minimumHeight = MINIMUMMULTIFIELDHEIGHT;
            addressText.setLayoutData(layoutData);
            addressText.setText(getUserInfo().getAddress());

            Label cityLabel = new Label(optionalGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, cityLabel);
            cityLabel.setText(messages.getMessage("$ui.reg_city")); //$NON-NLS-1$
            cityText = new Text(optionalGroup, SWT.BORDER);
            Skinner.getInstance().skinThis(null, cityText);
            GridData layoutData2 = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
            layoutData2.minimumWidth = MINIMUMFIELDWIDTH;
            cityText.setLayoutData(layoutData2);
            cityText.setText(getUserInfo().getCity());

            Label zipcodeLabel = new Label(optionalGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, zipcodeLabel);
            zipcodeLabel.setText(messages.getMessage("$ui.reg_zipcode")); //$NON-NLS-1$
            zipcodeText = new Text(optionalGroup, SWT.BORDER);
            Skinner.getInstance().skinThis(null, zipcodeText);
            zipcodeText.setLayoutData(layoutData2);
            zipcodeText.setText(getUserInfo().getZipcode());

            //
            // Country
            //
            String selectedCountry = getUserInfo().getCountry();
            LocaleCodeDisplayPair[] countries = LocaleMessageManager.getInstance().getCountryList();
            String[] countryTexts = new String[countries.length];
            String[] countryDatas = new String[countries.length];
            for (int i = 0; i < countries.length; i++)
            {
                countryTexts[i] = countries[i].getDisplayName();
                countryDatas[i] = countries[i].getCode();
                if (countryTexts[i].compareToIgnoreCase(selectedCountry) == 0
                        || countryDatas[i].compareToIgnoreCase(selectedCountry) == 0)
                    selectedCountry = countryDatas[i];
            }
            // The codes and display names are passed as parallel arrays, and the stored country is
            // passed as the selection.
            this.countryCombo = UIUtil.createCombo(optionalGroup, countryDatas, countryTexts,
                    selectedCountry, "$ui.reg_country", false); //$NON-NLS-1$
        }

        if (showLinespeed)
        {
            Label label = new Label(optionalGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, label);
            label.setText(messages.getMessage("$ui.reg_linespeed")); //$NON-NLS-1$
            linespeedCombo = new Combo(optionalGroup, SWT.READ_ONLY);
            Skinner.getInstance().skinThis(null, linespeedCombo);
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeed56K")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedCable")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedCablePlus")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedDSL")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedDSLPlus")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedMobileEdge")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedMobileGPRS")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedMobile3G")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedMobileOther")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedOther1")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedOther2")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedOther3")); //$NON-NLS-1$
            linespeedCombo.add(messages.getMessage("$ui.reg_linespeedOther4")); //$NON-NLS-1$
            // A negative stored line speed means none was chosen, so the combo is left without a
            // selection.
            if (getUserInfo().getLinespeed() >= 0)
                linespeedCombo.select(getUserInfo().getLinespeed());
        }

        addOptionalContent(optionalGroup);
    }

    /**
     * When both mail checkboxes are hidden, the method returns before anything is built, so the
     * partner offer and the cnilMessage link are skipped even if showSpecialPartnerInfo is set.
     */
    protected void createInfoGroup(final Composite dialogcontent)
    {
        if (!showInfo && !showPartnerInfo)
            return;

        GroupDD infoGroup = new GroupDD(dialogcontent, SWT.NONE, ".information"); //$NON-NLS-1$
        infoGroup.setLayout(new GridLayout(2, false));
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 2;
        infoGroup.setLayoutData(layoutData);

        infoGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information")); //$NON-NLS-1$

        fillInfoGroup(infoGroup.getGroup());

        // The link sits below the info group across both columns of the content grid.
        cnilMessage = new Link(dialogcontent, SWT.CENTER | SWT.WRAP);
        Skinner.getInstance().skinThis(null, cnilMessage);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // The width hint is taken from the content's current width so the long text wraps there,
        // and the height hint set below allows about seven lines of small font.
        layoutData2.widthHint = dialogcontent.getSize().x;
        cnilMessage.setLayoutData(layoutData2);

        FontData[] infoText = dialogcontent.getDisplay().getSystemFont().getFontData();
        // Only the copied font data gets the small height; the system font itself is not changed.
        infoText[0].setHeight(UIConstant.SMALLFONTHEIGHT);

        layoutData2.heightHint = 7 * UIConstant.SMALLFONTHEIGHT;

        // This font is created here and freed in the dispose listener below, because SWT fonts
        // hold native resources until disposed.
        Font tmp = new Font(dialogcontent.getDisplay(), infoText);
        cnilMessage.setFont(tmp);
        // A mail address is built from the lowercased manufacturer name and inserted into the
        // "$ui.CNILMessage" text as its argument.
        String cnilMailTo = "cnil." + //$NON-NLS-1$
                SystemProperties.getInstance().getManufacturer().toLowerCase() + "@registration.example"; //$NON-NLS-1$
        cnilMessage.setText(LocaleMessageManager.getInstance().getMessage("$ui.CNILMessage", //$NON-NLS-1$
                new String[]{cnilMailTo}));
        cnilMessage.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                cnilMessage.getFont().dispose();
            }
        });
        // For a Link, event.text is the target of the clicked anchor; if no browser can be opened,
        // the error is shown in an info dialog instead of being dropped.
        cnilMessage.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                try
                {
                    UIUtil.openBrowser(event.text);
                }
                catch (ExceptionCantOpenBrowser e)
                {
                    new MessageInfoDialog(dialogcontent.getShell(), e.getMessageInfo())
                            .showDialog();
                }
            }
        });

    }

    /**
     * && binds tighter than ||, so the checkbox composite spans both columns when the partner
     * offer is hidden, and each composite takes one column when both are shown, placing them side
     * by side.
     */
    private void fillInfoGroup(Composite infoGroup)
    {
        int composite1vspan = 1, composite2hspan = 1;
        if (!showSpecialPartnerInfo || !showInfo && !showPartnerInfo)
            composite2hspan = 2;

        if (showInfo || showPartnerInfo)
        {
            Composite infoChkComposite = new Composite(infoGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, infoChkComposite);
            infoChkComposite.setLayout(new GridLayout(1, false));
            infoChkComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false,
                    composite2hspan, composite1vspan));
            if (showInfo)
            {
                checkGetInfo = new Button(infoChkComposite, SWT.CHECK);
                Skinner.getInstance().skinThis(null, checkGetInfo);
                String[] args2 = new String[]{SystemProperties.getInstance().getManufacturerName()};
                checkGetInfo.setText(LocaleMessageManager.getInstance().getMessage(
                        "$ui.reg_receiveInfo", args2)); //$NON-NLS-1$
                checkGetInfo.setSelection(getUserInfo().isMailInfo());
            }
            if (showPartnerInfo)
            {
                checkGetPartnerInfo = new Button(infoChkComposite, SWT.CHECK);
                Skinner.getInstance().skinThis(null, checkGetPartnerInfo);
                checkGetPartnerInfo.setText(LocaleMessageManager.getInstance().getMessage(
                        "$ui.reg_receivePartnersInfo")); //$NON-NLS-1$
                checkGetPartnerInfo.setSelection(getUserInfo().isMailPartnersInfo());
            }
        }

        // create the special partner registration
        if (showSpecialPartnerInfo)
        {
            // Only the empty container is created now; its widgets are added later by
            // updateSpecialPartnerUI once the background lookup ends.
            Composite comboComposite = new Composite(infoGroup, SWT.NONE);
            Skinner.getInstance().skinThis(null, comboComposite);
            comboComposite.setLayout(new GridLayout(1, false));
            comboComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false,
                    composite2hspan, composite1vspan));
            fillSpecialPartner(comboComposite);
        }
    }

    private void fillSpecialPartner(final Composite comp)
    {
        // A one-element array lets the anonymous task pass the downloaded icon path out, because
        // captured locals must be final.
        final String[] stIconFile = new String[1];
        AbstractProgressTask specialTask = new AbstractProgressTask()
        {
            protected void execute()
            {
                PartnersDirectory dir = new PartnersDirectory();
                // The partner list is read from the folder of the register URL: the text is cut
                // after the last "/", so "base/path/page" becomes "base/path/" and
                // "regpartners.xml" is appended. With no "/", lastIndexOf gives -1, and the base
                // becomes empty.
                String absoluRegisterURL = Brand.getInstance().getRegisterURL();
                String repositoryURL = absoluRegisterURL.substring(0, absoluRegisterURL
                        .lastIndexOf("/") + 1); //$NON-NLS-1$
                String url = repositoryURL + "regpartners.xml"; //$NON-NLS-1$
                PartnersDirLoader loader = new PartnersDirLoader(url, dir);
                loader.loadRepository();

                // Only the first id in the directory's iteration order is used, so at most one
                // partner is shown.
                if (!dir.getIds().isEmpty())
                {
                    if (!isInterrupted())
                    {
                        String id = dir.getIds().iterator().next();
                        partner = dir.getPartner(id);
                        // The icon path is relative to the repository folder; the cache returns a
                        // local file name. When there is no icon or the download fails, stIconFile
                        // stays null and the button shows the partner name instead.
                        if (partner.getIcon() != null && partner.getIcon().length() > 0)
                            try
                            {
                                String iconURL = partner.getIcon();
                                iconURL = repositoryURL + iconURL;
                                stIconFile[0] = CacheManager.getInstance().download(iconURL);
                            }
                            catch (ExceptionCantDownloadFile e)
                            {
                                e.printStackTrace();
                            }
                            catch (ExceptionInterrupt e)
                            {
                                e.printStackTrace();
                            }
                    }
                }
                progress(16, 100L, 4);
            }
        };
        specialTask.addEventListener(new ProgressAdapter()
        {
            // When the task reports an error, no partner widgets are added and the checkbox stays
            // null.
            public void progressDone(ProgressEvent e, boolean error)
            {
                if (!error)
                    if (!comp.isDisposed())
                    {
                        // The task does not run on the display thread, so widget creation is
                        // posted to the display with asyncExec.
                        getShell().getDisplay().asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                updateSpecialPartnerUI(comp, stIconFile[0]);
                            }
                        });
                    }
            }
        });
        specialTask.start();

    }

    /**
     * Returns at once when no partner was loaded, leaving the container empty and
     * checkGetSpecialPartnerInfo null.
     */
    private void updateSpecialPartnerUI(Composite comboComposite, String iconFileName)
    {
        if (partner == null)
            return;

        checkGetSpecialPartnerInfo = new Button(comboComposite, SWT.CHECK);
        Skinner.getInstance().skinThis(null, checkGetSpecialPartnerInfo);
        checkGetSpecialPartnerInfo.setText(partner.getDescription());
        // The offer starts checked whenever the stored info already has a partner id, whatever
        // that id is.
        checkGetSpecialPartnerInfo.setSelection(getUserInfo().getPartnerId() != null);

        specialPartnerInfoLogo = new Button(comboComposite, SWT.FLAT | SWT.PUSH);
        Skinner.getInstance().skinThis(null, specialPartnerInfoLogo);

        Image img = null;
        // The image is loaded from the downloaded file; without a file name the button falls back
        // to the partner name as text.
        if (iconFileName != null && iconFileName.length() > 0)
            img = new Image(specialPartnerInfoLogo.getDisplay(), iconFileName);

        if (img != null)
            specialPartnerInfoLogo.setImage(img);
        else
            // If there is no image, just display its name
            specialPartnerInfoLogo.setText(partner.getName());

        specialPartnerInfoLogo.setToolTipText(partner.getTooltip());
        specialPartnerInfoLogo.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent arg0)
            {
                try
                {
                    UIUtil.openBrowser(partner.getUrl());
                }
                catch (ExceptionCantOpenBrowser e)
                {
                    e.printStackTrace();
                }
            }
        });
        // The image was created here, so it is freed when the button is disposed.
        specialPartnerInfoLogo.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                Image image = ((Button) e.widget).getImage();
                if (image != null)
                    image.dispose();
            }
        });
        // The widgets are added after the first layout, so the shell is packed again to make room
        // for them.
        getShell().pack();
    }

    /**
     * Gives a rough approximation of the human entered strings
     * 
     * @return the validated status
     */
    protected boolean validateUserInfos()
    {
        // Each check first marks or clears its label and then folds into valid with
        // non-short-circuit operators, so one pass marks every bad field. For example, an empty
        // first name plus a bad email marks both labels and returns false.
        boolean valid;
        flagErrorLabel(titleLabel, titleCombo.getSelectionIndex() < 0);
        valid = titleCombo.getSelectionIndex() >= 0;
        flagErrorLabel(firstnameLabel, firstnameText.getText().equals("")); //$NON-NLS-1$
        valid &= !firstnameText.getText().equals(""); //$NON-NLS-1$
        flagErrorLabel(lastnameLabel, lastnameText.getText().equals("")); //$NON-NLS-1$
        valid &= !lastnameText.getText().equals(""); //$NON-NLS-1$
        boolean emailvalid = validateEmail(emailText.getText());
        flagErrorLabel(emailLabel, !emailvalid);
        valid &= emailvalid;

        // Optional SerialNum
        if (showSerialNum && !serialNumText.getText().equals("")) //$NON-NLS-1$
            valid &= validateSerialNumber();

        // Using & instead of && means validateCustomInfos always runs, so subclass fields are
        // marked even when a built-in field already failed.
        return valid & validateCustomInfos();
    }

    /**
     * This is a hook method for subclasses. The default implementation only
     * checks that the product serial number is not empty.
     * 
     * @return the validated status of the serial number
     */
    protected boolean validateSerialNumber()
    {
        // Called only for a non-empty field, so this default always passes; subclasses override it
        // to check the format.
        return !serialNumText.getText().equals(""); //$NON-NLS-1$
    }

    /**
     * Hook function to be overridden by register dialog to allow custom user
     * infos validation
     * 
     * @return <code>true</code> if the custom user infos are valid
     */
    protected boolean validateCustomInfos()
    {
        // The default accepts everything; subclasses return false to block the OK flow.
        return true;
    }

    /**
     * Shows the expiration message and quits the application.
     */
    protected final void quitApplication()
    {
        // The box blocks until the user closes it, and then System.exit(0) ends the whole JVM, not
        // just this dialog.
        MessageBox messageBox = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
        messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information")); //$NON-NLS-1$
        messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_expired")); //$NON-NLS-1$
        messageBox.open();
        System.exit(0);
    }

    /**
     * Connects the default OK and Cancel listeners and sets the labels. An unregistered user gets
     * a register button plus a later button; for example, expiresIn 30 fills "$ui.reg_later_days"
     * with "30", and -1 uses "$ui.reg_later". A registered user keeps OK and Cancel.
     */
    protected void setButtonSpecific()
    {
        getButton(SWT.OK).addSelectionListener(defaultOKButtonListener);
        getButton(SWT.CANCEL).addSelectionListener(defaultCancelButtonListener);

        // By default, the OK button is a registration button
        if (!RegisterManager.getInstance().isUserRegisteredActive())
            getButton(SWT.OK).setText(
                    LocaleMessageManager.getInstance().getMessage("$ui.reg_button")); //$NON-NLS-1$

        // The cancel button keeps its label if the user is registered,
        // else it becomes a "register later" button
        String cancellabel = LocaleMessageManager.getInstance().getMessage("$ui.Cancel"); //$NON-NLS-1$
        if (!RegisterManager.getInstance().isUserRegisteredActive())
        {
            if (expiresIn >= 0)
            {
                // Non-lifelong trial
                cancellabel = LocaleMessageManager.getInstance().getMessage(
                        "$ui.reg_later_days", new String[]{String.valueOf(expiresIn)});
            }
            else
                cancellabel = LocaleMessageManager.getInstance().getMessage("$ui.reg_later");
        }

        getButton(SWT.CANCEL).setText(cancellabel);
    }

    /**
     * Read when the optional group is built and when values are read back, so it must be set
     * before the groups are created.
     */
    public final void setShowAddress(boolean showAddress)
    {
        this.showAddress = showAddress;
    }

    /**
     * Must be set before the required group is built, since getUserInfoFromUI reads ageSpin
     * whenever this is true.
     */
    public final void setShowAge(boolean showAge)
    {
        this.showAge = showAge;
    }

    /**
     * Together with setShowPartnerInfo, turning both off removes the whole information group and
     * the cnilMessage link.
     */
    public final void setShowInfo(boolean showInfo)
    {
        this.showInfo = showInfo;
    }

    public final void setShowLinespeed(boolean showLinespeed)
    {
        this.showLinespeed = showLinespeed;
    }

    public final void setShowPartnerInfo(boolean showPartnerInfo)
    {
        this.showPartnerInfo = showPartnerInfo;
    }

    public final void setShowSpecialPartnerInfo(boolean showSpecialPartnerInfo)
    {
        this.showSpecialPartnerInfo = showSpecialPartnerInfo;
    }

    /**
     * Affects both building and validation of the serial field inside the product row.
     */
    public final void setShowSerialNum(boolean showSerialNum)
    {
        this.showSerialNum = showSerialNum;
    }

    /**
     * Days left in the trial; negative means a lifelong trial.
     */
    public final int getExpiresIn()
    {
        return expiresIn;
    }

    /**
     * Read by setButtonSpecific to choose the later button label, so it must be set before the
     * buttons are labeled.
     */
    public final void setExpiresIn(int expiresIn)
    {
        this.expiresIn = expiresIn;
    }

    /**
     * Returns a new activation dialog on the given parent each time it is called.
     */
    public OKCancelDialog getActivationDialog(Shell parent)
    {
        return new RegisterActivationDialog(parent);
    }
}
