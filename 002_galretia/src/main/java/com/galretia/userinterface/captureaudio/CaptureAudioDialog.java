package com.galretia.userinterface.captureaudio;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.Stream;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.persistentmodel.medias.MP3MediaReference;
import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.dialogs.ImportAlbumArtDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.DeviceListener;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.thumbnail.ThumbnailsCache;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.AlbumArtManager;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Cette classe represente la boite de dialogue de capture audio
 * elle contient la création des elements graphiques et la communication
 * avec le traitement de la capture audio
 */
public class CaptureAudioDialog extends CloseDialog {
    /**
     * Index de la colonne "Status" de la liste des pistes
     */
    private static final int COLSTATUS = 2;
    /**
     * Taille minimum de la boite de dialogue
     */
    private static final int DIALOGMINWIDTH = 580;
    /**
     * Taille minimum de la boite de dialogue
     */
    private static final int DIALOGMINHEIGHT = 550;
    /**
     * Dimension de la colonne "Title" par défaut
     */
    private static final int COLTITLEDEFAULTWIDTH = 180;
    /**
     * Dimension de la colonne "Artist" par défaut
     */
    private static final int COLARTISTEDEFAULTWIDTH = 150;
    /**
     * Dimension de la colonne "Length" par défaut
     */
    private static final int COLLENGTHDEFAULTWIDTH = 100;
    /**
     * Dimension de la colonne "ProgressText" par défaut
     */
    private static final int COLPROGRESSTEXTDEFAULTWIDTH = 150;
    /**
     * Valeur d'indentation
     */
    private static final int INDENT = 0;
    /**
     * Valeur de pourcentage indiquant que le processus est terminé
     */
    private static final int FINISHED = 100;
    /**
     * Valeur de la longueur de ".wav"
     */
    private static final int EXTENSIONLENGTH = 4;
    /**
     * Diviseur
     */
    private static final int SIXTY = 60;
    /**
     * Zone de texte pour le nom du fichier de capture
     */
    private Text fileNameText;
    /**
     * Zone de texte pour le nom de l'album
     */
    private Text albumText;
    /**
     * Zone de texte pour le nom de l'artiste
     */
    private Text artistText;
    /**
     * Combo pour la sélection du genre
     */
    private Combo genreCombo;
    /**
     * Combo pour la sélection du format de sortie
     */
    private Combo formatCombo;
    /**
     * Combo pour la sélection de la source d'entrée audio
     */
    private Combo mixerCombo;
    /**
     * Bouton pour lancer la capture
     */
    private Button startCaptureButton;
    /**
     * Bouton pour arrêter la capture
     */
    private Button stopCaptureButton;
    /**
     * Case à  cocher pour synchroniser les fichiers captureés avec le baladeur
     */
    private Button syncToDeviceButton;
    /**
     * Case à  cocher pour enregistrer les pistes séparément
     */
    private Button tracksButton;
    /**
     * Label pour l'image de la pochette de l'album captureé
     */
    private Label albumArtLabel;
    /**
     * Liste des pistes
     */
    private Tree tree;
    /**
     * Référence sur la fenêtre principale
     */
    private MainEditorUI topUI;
    /**
     * Nom du fichier de capture
     */
    private String fileName;
    /**
     * Chemin du répertoire où seront enregistrés les fichiers captureés
     */
    private String folderPath;
    /**
     * Chemin du fichier Albumart
     */
    private String albumArtPath;
    /**
     * Baladeur connecté à l'ordinateur
     */
    private DeviceInstance currentDevice = null;
    // Adapter qui sauvegarde le précédant selectionAdapter dans le formatCombo
    // A chaque mise à jour du formatCombo, on supprime l'ancien selectionAdapter
    private SelectionAdapter oldAdapter = null;
    /**
     * Objet principal de la capture audio
     */
    private CaptureAudio capture;
    /**
     * Objet ayant les informations sur l'album en cours de captured
     */
    private CdInfo cdInfo;
    /**
     * Durée de l'album (ou de la track en cours de capture)
     */
    private String duration = "0";
    /**
     * Si <code>true</code> alors le processus de capture est terminé.
     */
    private boolean end = false;
    /**
     * Si <code>true</code> alors synchronisation des fichiers captureés avec le baladeur.
     */
    private boolean syncToDevice;
    /**
     * Si <code>true</code> alors capture des pistes séparément.
     */
    private boolean tracks;
    /**
     * Statuts des pistes terminées
     */
    private Vector<StatusInfo> vStatus = new Vector<StatusInfo>();
    /**
     * ecouteur d'evenements pour la connexion et la déconnexion d'un baladeur
     */
    private DeviceListener deviceListener = new DeviceAdapter() {
        /**
         * {@inheritDoc}
         */
        public void devicePlugged(DeviceEvent e) {
            if ((topUI.getCurrentDeviceInstance() == (DeviceInstance) e.getSource()) && !getShell().isDisposed()) {
                getShell().getDisplay().syncExec(new Runnable() {
                    public void run() {
                        syncToDeviceButton.setEnabled(true);
                        currentDevice = new DeviceInstance(topUI.getCurrentDeviceInstance());
                        updateFormatCombo();
                    }
                });
            }
        }

        /**
         * {@inheritDoc}
         */
        public void deviceUnplugged(DeviceEvent e) {
            if ((topUI.getCurrentDeviceInstance() == (DeviceInstance) e.getSource()) && !getShell().isDisposed()) {
                getShell().getDisplay().syncExec(new Runnable() {
                    public void run() {
                        syncToDeviceButton.setEnabled(false);
                        if (syncToDeviceButton.getSelection()) {
                            updateFormatCombo();
                        }
                    }
                });
            }
        }
    };
    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_OK = "16-status-ok.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_ERROR = "16-status-error.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_WARNING = "16-status-warning.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_UNKNOWN = "16-status-unknown.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_WAITING = "16-status-waiting.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_SYNC = "16-sync.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_TRANSFORM = "16-status-transform.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_RIP = "16-status-rip.png";

    /**
     * Icône pour la colonne "Status" de la liste des pistes
     */
    private static final String FLOWSTATUSICON_ONDEVICE = "16-status-sync.png";

    /**
     * Constructeur.
     * 
     * @param parent Fenetre parent de la dialog
     * @param topUI UI Principal
     */
    public CaptureAudioDialog(Shell parent, MainEditorUI topUI) {
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTitle"));
        this.topUI = topUI;
        setModality(SWT.MODELESS);
        setWindowTrim(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        // Méthode spécifique
        setNoTopWindow(true);
        if (topUI.getCurrentDeviceInstance() != null) {
            currentDevice = new DeviceInstance(topUI.getCurrentDeviceInstance());
        }
    }

    /**
     * {@inheritDoc}
     */
    protected final void createDialog(Composite contents) {
        contents.setLayout(new GridLayout(1, false));
        createGroupGeneral(contents);

        Composite c = new Composite(contents, SWT.NONE);

        // Skin
        Skinner.getInstance().skinThis(null, c);

        GridLayout threeColumns = new GridLayout(3, false);

        threeColumns.marginWidth = 0;
        threeColumns.marginHeight = 0;
        c.setLayout(threeColumns);

        c.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

        createGroupThumbnail(c);
        createGroupDetails(c);
        createGroupParameter(c);
        addListener();

        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);
        topUI.addDeviceEventListener(deviceListener);

        getShell().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                topUI.removeDeviceEventListener(deviceListener);
            }
        });
    }

    /**
     * Crée le groupe d'informations générales
     * 
     * @param parent Composite parent
     */
    protected final void createGroupGeneral(Composite parent) {
        GridData gridData;

        GroupDD general = new GroupDD(parent, SWT.NONE, ".optionnal");

        general.setText(LocaleMessageManager.getInstance().getMessage("$ui.General"));

        GridLayout groupGridLayout = new GridLayout(2, false);

        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        general.setLayoutData(gridData);
        fillMixers(general.getGroup());
        general.setLayout(groupGridLayout);

        groupGridLayout = new GridLayout(2, false);

        Label details = new Label(general.getGroup(), SWT.NONE);

        // skin
        Skinner.getInstance().skinThis(null, details);

        details.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        details.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureFileName"));
        fileNameText = new Text(general.getGroup(), SWT.BORDER);

        // skin
        Skinner.getInstance().skinThis(null, fileNameText);

        fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        general.setLayout(groupGridLayout);

        int styleTree = SWT.FULL_SELECTION | SWT.NO_BACKGROUND | SWT.V_SCROLL;
        Skinner skinner = Skinner.getInstance();
        int skinStyle = skinner.getStyleBits(".list", parent, 0);

        styleTree |= skinStyle;
        tree = new Tree(general.getGroup(), styleTree);

        skinner.skinThis(".list", tree);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        tree.setLayoutData(gridData);
        tree.setHeaderVisible(true);

        TreeColumn titleColumn = new TreeColumn(tree, SWT.LEFT);

        titleColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
        titleColumn.setWidth(COLTITLEDEFAULTWIDTH);

        TreeColumn artistColumn = new TreeColumn(tree, SWT.LEFT);

        artistColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"));
        artistColumn.setWidth(COLARTISTEDEFAULTWIDTH);

        TreeColumn progressTextColumn = new TreeColumn(tree, SWT.NULL);

        progressTextColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));
        progressTextColumn.setWidth(COLARTISTEDEFAULTWIDTH);

        TreeColumn lengthColumn = new TreeColumn(tree, SWT.LEFT);

        lengthColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.Duration"));
        lengthColumn.setWidth(COLLENGTHDEFAULTWIDTH);

        GridData startTextGD = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);

        startCaptureButton = new Button(general.getGroup(), SWT.PUSH);
        startCaptureButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioStart"));
        startCaptureButton.setLayoutData(startTextGD);
        stopCaptureButton = new Button(general.getGroup(), SWT.PUSH);
        stopCaptureButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioStop"));
        stopCaptureButton.setEnabled(false);
        stopCaptureButton.setLayoutData(startTextGD);
    }

    /**
     * Remplit le combo des sources de capture.
     * 
     * @param parent Composite parent
     */
    private void fillMixers(Composite parent) {
        // Layout
        GridData gridData = new GridData();
        gridData.horizontalIndent = INDENT;

        // On récupère les sources
        Vector vMixers = getMixers();
        String preferredMixer = null;

        // On remplit le tableau
        String[] titlePossibleValues = (String[]) vMixers.toArray(new String[0]);
        String[] titles = new String[titlePossibleValues.length];

        for (int i = 0; i < titlePossibleValues.length; i++) {
            if (titlePossibleValues[i].contains("USB Audio CODEC")) {
                preferredMixer = titlePossibleValues[i];
            }
            titles[i] = titlePossibleValues[i];
        }
        // On crée le combo
        String comboAudioSource = "$ui.SourceAudio";

        mixerCombo = UIUtil.createCombo(parent, titlePossibleValues, titles, preferredMixer, comboAudioSource, false);
        if (mixerCombo.getSelectionIndex() == -1) {
            mixerCombo.select(0);
        }
    }

    /**
     * Retourne les sources d'entrée audio.
     * 
     * @return Sources d'entrée audio
     */
    private Vector<String> getMixers() {
        Vector<String> v = new Vector<String>();

        Mixer.Info[] mi = AudioSystem.getMixerInfo();

        for (int i = 0; i < mi.length; i++) {

            if (mi[i].getDescription().contains("Capture")) {
                v.add(mi[i].getName());
            }
        }
        return v;
    }

    /**
     * Crée le groupe contenant la pochette de l'album
     * 
     * @param parent Composite parent
     */
    private void createGroupThumbnail(Composite parent) {
        GroupDD image = new GroupDD(parent, SWT.NONE, ".optionnal");

        image.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumArt"));
        image.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

        GridLayout groupGridLayout = new GridLayout(1, false);

        groupGridLayout.verticalSpacing = 0;
        image.getGroup().setLayout(groupGridLayout);

        // pas de bouton browse pour l'instant
        albumArtLabel = new Label(image.getGroup(), SWT.NONE);

        // skin
        Skinner.getInstance().skinThis(null, albumArtLabel);

        albumArtLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        albumArtLabel.setCursor(CursorStock.getCursor(albumArtLabel.getDisplay(), SWT.CURSOR_HAND));
        albumArtLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtTooltip"));

        albumArtLabel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (albumArtLabel.getImage() != null) {
                    albumArtLabel.getImage().dispose();
                }
            }
        });
        albumArtLabel.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                ImportAlbumArtDialog dlg = new ImportAlbumArtDialog(getShell());

                String filePath = getAlbumArtFilePath();

                dlg.setDestinationPath(filePath);
                dlg.setAlbum(albumText.getText());
                dlg.setArtist(artistText.getText());
                dlg.open();

                if (dlg.isSuccess()) {
                    if (importAlbumArt(filePath)) {
                        albumArtPath = filePath;
                    }
                }
            }
        });
        // Init
        setImage(ThumbnailsCache.getInstance().getNewEmptyImage(albumArtLabel.getDisplay(), null));
        albumArtLabel.setEnabled(true);
    }

    /**
     * Crée le groupe des informations details
     * 
     * @param parent Composite parent
     */
    protected final void createGroupDetails(Composite parent) {
        GridData gridData;

        GroupDD detailsGroup = new GroupDD(parent, SWT.NONE, ".optionnal");

        detailsGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));
        detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailsGroup.getGroup().setLayout(new GridLayout(2, false));

        // 3.Titre Album
        Label album = new Label(detailsGroup.getGroup(), SWT.NONE);

        Skinner.getInstance().skinThis(null, album);
        album.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        album.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"));
        albumText = new Text(detailsGroup.getGroup(), SWT.BORDER);

        Skinner.getInstance().skinThis(null, albumText);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        albumText.setLayoutData(gridData);

        // 4.Artiste
        Label artist = new Label(detailsGroup.getGroup(), SWT.NONE);

        Skinner.getInstance().skinThis(null, artist);
        artist.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        artist.setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"));
        artistText = new Text(detailsGroup.getGroup(), SWT.BORDER);

        Skinner.getInstance().skinThis(null, artistText);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        artistText.setLayoutData(gridData);
        createGenreCombo(detailsGroup.getGroup());
    }

    /**
     * Crée le groupe des paramètres de capture.
     * 
     * @param parent Composite parent.
     */
    protected final void createGroupParameter(Composite parent) {
        // Add the group synchronisation
        GroupDD parameters = new GroupDD(parent, SWT.NONE, ".optionnal");

        parameters.setText(LocaleMessageManager.getInstance().getMessage("$ui.OptionsDialog"));
        parameters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        parameters.getGroup().setLayout(new GridLayout(2, false));

        // 1.regroupement par pistes
        tracksButton = new Button(parameters.getGroup(), SWT.CHECK);

        Skinner.getInstance().skinThis(null, tracksButton);
        tracksButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureTracks"));

        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);

        gridData.horizontalSpan = 2;
        tracksButton.setLayoutData(gridData);

        // 2. Synchronisation avec le Device
        syncToDeviceButton = new Button(parameters.getGroup(), SWT.CHECK);

        Skinner.getInstance().skinThis(null, syncToDeviceButton);
        syncToDeviceButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureSyncToDevice"));
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 2;
        syncToDeviceButton.setLayoutData(gridData);
        syncToDeviceButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (syncToDeviceButton.getSelection()) {
                    formatCombo.setEnabled(true);
                }
                else {
                    formatCombo.setEnabled(false);
                }
            }
        });
        DeviceInstance di = topUI.getCurrentDeviceInstance();
        boolean isConnected = ((di != null) && di.isReadyToSynchronize());

        syncToDeviceButton.setEnabled(isConnected);

        // 3. Format de sortie
        createFormatCombo(parameters.getGroup());
    }

    /**
     * Crée le combo du choix du format de sortie du fichier de capture
     * 
     * @param parent Composite parent
     */
    private void createFormatCombo(Composite parent) {
        GridData gridDataFlags;
        Label label = new Label(parent, SWT.NONE);

        Skinner.getInstance().skinThis(".label", label);
        label.setText(LocaleMessageManager.getInstance().getMessage("$ui.Format"));

        formatCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);

        Skinner.getInstance().skinThis(".combo", formatCombo);
        gridDataFlags = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridDataFlags.horizontalSpan = 2;
        formatCombo.setLayoutData(gridDataFlags);
        updateFormatCombo();
    }

    /**
     * Remplit le combo du format de sortie
     */
    private void updateFormatCombo() {
        formatCombo.removeAll();
        if (currentDevice == null) {
            formatCombo.setEnabled(false);
            return;
        }

        Vector<MediaFileContainer> supportedCodecs = currentDevice.getDeviceFormat().getSupported(OutputType.Audio);
        if (supportedCodecs.size() == 0) {
            return;
        }

        int totalFormat = 0;

        for (MediaFileContainer codec : supportedCodecs) {
            if (codec.isEncodable() && AllowedExtensions.isAllowed(codec.getExtension())) {
                totalFormat++;
            }
        }
        final String[] itemsValues = new String[totalFormat];
        String[] itemsLabels = new String[totalFormat];
        int currentFormatIndex = 0;
        String selectedFileContainerFormat = currentDevice.getMediaConfig().getAudioFileContainerFormat();

        // Search codec format for current file
        for (MediaFileContainer codec : supportedCodecs) {
            if (!codec.isEncodable() || !AllowedExtensions.isAllowed(codec.getExtension())) {
                continue;
            }

            itemsValues[currentFormatIndex] = codec.getName();
            itemsLabels[currentFormatIndex] = LocaleMessageManager.getInstance().getMessage(codec.getName());
            currentFormatIndex++;
        }

        // Search and select codec format for current file
        int selectedIndex;

        for (selectedIndex = 0; (selectedIndex < itemsValues.length)
                && !itemsValues[selectedIndex].equals(selectedFileContainerFormat); selectedIndex++) {
        }
        if (selectedIndex >= itemsValues.length) {
            selectedIndex = -1;
        }

        formatCombo.setItems(itemsLabels);
        formatCombo.setData(itemsValues);
        formatCombo.setText(selectedFileContainerFormat);
        formatCombo.select(selectedIndex);
        /*
         * On ajoute le nouveau selectionAdapter et on supprime l'ancien
         */
        SelectionAdapter s = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                int nSelectionIndex = formatCombo.getSelectionIndex();
                String selectedFileContainerFormat = itemsValues[nSelectionIndex];

                currentDevice.getMediaConfig().setType(OutputType.Audio);
                currentDevice.getMediaConfig().setAudioFileContainerFormat(selectedFileContainerFormat);
            }
        };

        if (oldAdapter != null) {
            formatCombo.removeSelectionListener(oldAdapter);
        }

        oldAdapter = s;
        formatCombo.addSelectionListener(s);
        formatCombo.setEnabled(false);
    }

    /**
     * Crée le combo du choix du genre de l'album
     * 
     * @param parent Composite parent
     */
    private void createGenreCombo(Composite parent) {
        String[] allGenres = MP3MediaReference.GENRES;
        Vector<String> v = new Vector<String>();

        for (int i = 0; i < allGenres.length; i++) {
            if (!v.contains(allGenres[i])) {
                v.add(allGenres[i]);
            }
        }
        Collections.sort(v);
        allGenres = new String[v.size()];
        v.copyInto(allGenres);

        // On crée le combo
        genreCombo = UIUtil.createCombo(parent, allGenres, allGenres, "", "$ui.GenreHeader", true);
        genreCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /**
     * Retourne le chemin de la pochette d'album,
     * 
     * @return Chemin de la pochette d'album
     */
    private String getAlbumArtFilePath() {
        String albumart = AlbumArtManager.getInstance().getAlbumArtFileName("capture", null, artistText.getText(),
                albumText.getText());

        return ThumbnailsCache.getInstance().getCachePath() + "capture_" + albumart;
    }

    /**
     * Importe la pochette d'album.
     * 
     * @param filePath Chemin du fichier contenant la pochette d'album.
     * @return true si la pochette a été importée
     */
    private boolean importAlbumArt(String filePath) {
        if ((filePath != null) && FileHelper.fileExist(filePath)) {
            setImage(new Image(albumArtLabel.getDisplay(), filePath));
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Remplace l'ancienne image temporary par celle en parametre
     * 
     * @param newImage nouvelle image
     */
    private void setImage(Image newImage) {
        if (getShell().isDisposed()) {
            return;
        }
        Image oldImage = albumArtLabel.getImage();
        Image thumbnail = GCUtils.styleThumbnail(getShell().getDisplay(), newImage, 96, true);

        if (!albumArtLabel.isDisposed()) {
            albumArtLabel.setImage(thumbnail);
            if ((oldImage != null) && (newImage != oldImage)) {
                oldImage.dispose();
                oldImage = null;
            }
        }
        else {
            return;
        }
        albumArtLabel.getParent().layout();
    }

    /**
     * Ajoute les listeners sur les boutons Start Capture/Stop Capture
     */
    protected final void addListener() {
        startCaptureButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String s = validFileName();

                if (s.equalsIgnoreCase("wrongFileName") || s.equalsIgnoreCase("noFileName")) {
                    MessageBox mb = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK
                            | SWT.ICON_INFORMATION);

                    mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureIncorrectFileName"));
                    if (s.equalsIgnoreCase("wrongFileName")) {
                        mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CaptureWrongFileName"));
                    }
                    else {
                        if (s.equalsIgnoreCase("noFileName")) {
                            mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CaptureNoFileName"));
                        }
                    }
                    mb.open();
                    return;
                }
                fileName = s;
                if (fileName.endsWith(".wav")) {
                    fileName = fileName.substring(0, fileName.length() - EXTENSIONLENGTH);
                }
                executeCapture();
            }
        });

        stopCaptureButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                stopCapture(true);
            }
        });
    }

    /**
     * Vérifie si le titre est valide
     * 
     * @return title Si le titre est correct
     * @return wrongFileName Si le titre est incorrect
     * @return noFileName Si le titre est absent
     */
    private String validFileName() {
        String title;

        if (fileNameText.getText().length() == 0) {

            if (albumText.getText().length() == 0) {
                // si les deux sont absents
                return "noFileName";
            }
            else {
                if (albumText.getText().contains("\\") || albumText.getText().contains(":")
                        || albumText.getText().contains("?") || albumText.getText().contains("<")
                        || albumText.getText().contains(">") || albumText.getText().contains("|")
                        || albumText.getText().contains("/")) {
                    return "wrongFileName";
                }
                else {
                    title = albumText.getText();
                }
                return title;
            }
        }
        else {
            if (fileNameText.getText().contains("/") || fileNameText.getText().contains("\\")
                    || fileNameText.getText().contains(":") || fileNameText.getText().contains("?")
                    || fileNameText.getText().contains("<") || fileNameText.getText().contains(">")
                    || fileNameText.getText().contains("|") || fileNameText.getText().contains("/")) {
                return "wrongFileName";
            }
            else {
                title = fileNameText.getText();
            }
            return title;
        }
    }

    /**
     * Lance la capture audio
     */
    private void startCapture() {
        capture.start();
    }

    /**
     * Lance la capture.
     */
    private void executeCapture() {
        setupCapture();
        startCapture();
    }

    /**
     * Renseigne les variables avant la capture
     */
    private void setupCapture() {
        tree.removeAll();
        end = false;
        duration = "";
        // Crée le folder de capture
        String docs = SystemProperties.getInstance().getUserDocumentsPath();
        folderPath = FileHelper.ensureLastFSEP(docs != null ? docs : SystemProperties.getUserApplicationDataDir()) + "capture";
        if (artistText.getText().trim().length() > 0) {
            folderPath += File.separatorChar + FileHelper.cleanupFileName(artistText.getText(), 30);
        }
        if (albumText.getText().trim().length() > 0) {
            folderPath += File.separatorChar + FileHelper.cleanupFileName(albumText.getText(), 30);
        }
        folderPath += File.separatorChar;
        cdInfo = new CdInfo(artistText.getText(), albumText.getText(), genreCombo.getText(), albumArtPath);
        capture = new CaptureAudio(currentDevice, mixerCombo.getText(), fileName, tracksButton.getSelection(),
                syncToDeviceButton.getSelection(), cdInfo);

        syncToDevice = syncToDeviceButton.getSelection();
        tracks = tracksButton.getSelection();
        capture.addTrackProgressEventListener(new ProgressAdapter() {
            /**
             * {@inheritDoc}
             */
            public void progress(ProgressEvent e) {
                if (e.getItemId() != null) {
                    ItemIdentifier item = e.getItemId();

                    if (tracks) {
                        if (!end) {
                            if (capture != null) {
                                setProgress(item, e.getProgressPhase(), (int) e.getProgressValue(),
                                        e.getProgressType(), e.getExecCtx());
                            }
                        }
                    }
                    else {
                        if (!end) {
                            setProgress(item, e.getProgressPhase(), (int) e.getProgressValue(), e.getProgressType(), e
                                    .getExecCtx());
                        }
                    }
                }
            }

            /**
             * {@inheritDoc}
             */
            public void progressDone(ProgressEvent e, boolean success) {
                if ((e.getItemId() != null) && (e.getItemId().getFlowHistoryItemId() == 0)) {
                    if (e.getProgressPhase() == 65536) {
                        IExecutionContext ctx = (IExecutionContext) e.getExecCtx();

                        if (ctx != null) {
                            DataResultUnit result = ctx.getFinalResult();

                            if (result != null) {
                                Stream s = (Stream) result.getValue();
                                /*
                                 * déplacement du fichier après la capture
                                 */
                                Stream stream = moveFile(s);

                                if (stream != null) {
                                    PlayListTrack plt = new PlayListTrack(ctx.getPos(), stream.getMediaReference(), ctx
                                            .getItemId());

                                    plt.setProgressIndicator(ctx);
                                    /*
                                     * Transfère le fichier vers le baladeur
                                     */
                                    topUI.transferToDevice(plt, topUI.getCurrentDeviceInstance());
                                }
                            }
                        }
                    }
                }
            }
        });
        updateWidgetsEnabled(false);
    }

    /**
     * déplacement des fichiers capturés du répertoire tmp vers le répertoire
     * "Mes documents"
     * 
     * @param stream stream contenant l'emplacement du fichier capturé
     * @return Stream ayant le nouvel emplacement du fichier capturé
     */
    private Stream moveFile(Stream stream) {
        String fileReference = stream.getFileReference();
        File src = new File(fileReference);

        if (src == null) {
            return null;
        }
        // créer le répertoire de destination
        FileHelper.checkAndCreate(folderPath);
        // chemin complet de la destination
        String destPath = folderPath + FileHelper.getFileNameFromPath(fileReference);
        deleteFile(FileHelper.changeFileExtension(destPath, "wav"));
        File dest = new File(destPath);

        if (dest == null) {
            return null;
        }
        try {
            // sur un autre volume : copie puis suppression
            if (!src.renameTo(dest)) {
                FileHelper.move(src, dest);
            }
            stream = new Stream(destPath);
            return stream;
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
        }
        return null;
    }

    /**
     * Initialise les valeurs du statusInfo
     * 
     * @param item Item à  brancher
     * @param phase Traitement en cours
     * @param percentValue Pourcentage d'avancement du traitement
     * @param type Type de traitement
     * @param progressIndicator Indicateur de progression
     */
    public final void setProgress(ItemIdentifier item, int phase, int percentValue, int type,
            ProgressIndicator progressIndicator) {
        if (tree.isDisposed()) {
            return;
        }

        final StatusInfo statusInfo = new StatusInfo();
        String newStatus = "";
        boolean error = false;
        // 5 : en cours, 0 : terminé, 2 : erreur
        int status = 5;

        switch (phase) {
            case 16777216:
                newStatus = LocaleMessageManager.getInstance().getMessage("$ui.Recording");
                break;
            case 1048576:
                newStatus = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
                break;
            case 65536:
            case 4096:
                newStatus = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
                break;
        }
        if (percentValue > 0) { // Avec une valeur
            if ((type & 2) == 2) {
                newStatus += transformDuration(percentValue);
            }
            else {
                newStatus += "(" + percentValue + "%)";
                if (percentValue == FINISHED) {
                    if (phase == 1048576) {
                        newStatus = "";
                        status = 0;
                        statusInfo.setOnDevice(true);
                    }
                    if ((phase == 16777216) && (!syncToDevice)) {
                        status = 0;
                        newStatus = "";
                    }
                }
            }
        }
        MessageInfo messageInfo = null;

        error = ((type & 8) == 8);
        if (error) {
            if ((progressIndicator != null) && (progressIndicator.getLastException() != null)) {
                messageInfo = progressIndicator.getLastException().getMessageInfo();
            }
            else {
                messageInfo = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", null);
            }
            status = 2;
        }
        statusInfo.setStatus(status);
        statusInfo.setPhase(phase);
        statusInfo.setMessageInfo(messageInfo);

        final String text = new String(newStatus);

        // actualiser la table
        if (!tree.isDisposed()) {
            tree.getDisplay().syncExec(new Runnable() {
                public void run() {
                    updateStatus(statusInfo, text, item.getFlowHistoryItemId());
                }
            });
        }
    }

    /**
     * Transform durée en minutes-secondes
     * 
     * @param duration Durée en secondes
     * @return String Durée en minutes-secondes
     */
    private String transformDuration(long duration) {
        String s = "";

        if (duration >= SIXTY) {
            int m = (int) (double) duration;

            m /= SIXTY;
            String s1 = String.valueOf(duration - (m * SIXTY));

            if (s1.length() == 1) {
                s1 = "0" + s1;
            }
            s = "(" + String.valueOf(m) + "'" + s1 + ")";
        }
        else {
            s = "(" + String.valueOf(duration) + "s)";
        }
        return s;
    }

    /**
     * Met à  jour l'arbre de l'état d'avancement de la capture
     * 
     * @param statusInfo Status
     * @param text Texte
     * @param itemIndex Numéro de la piste (ligne) à  mettre à  jour
     */
    private void updateStatus(StatusInfo statusInfo, String text, int itemIndex) {
        if (itemIndex > 0) {

            tree.setItemCount(itemIndex);
            TreeItem item = tree.getItem(itemIndex - 1);
            Image image = null;
            String tipText = null;

            switch (statusInfo.getStatus()) {
                case 1:
                case 2:
                    if (statusInfo.getStatus() == 1) {
                        image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_WARNING);
                        tipText = LocaleMessageManager.getInstance().getMessage("$ui.Warning");
                    }
                    else {
                        image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_ERROR);
                        tipText = LocaleMessageManager.getInstance().getMessage("$ui.Error");
                    }

                    if (statusInfo.getMessageInfo() != null) {
                        if (statusInfo.getMessageInfo().getCause() != null
                                && !statusInfo.getMessageInfo().getCause().equals("")) {
                            tipText += "\n" + LocaleMessageManager.getInstance().getMessage(
                                    statusInfo.getMessageInfo().getCause());
                        }
                        if (statusInfo.getMessageInfo().getDetails() != null
                                && !statusInfo.getMessageInfo().getDetails().equals("")) {
                            tipText += "\n" + statusInfo.getMessageInfo().getDetails();
                        }
                    }
                    break;
                case 4:
                    image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_WAITING);
                    tipText = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
                    break;
                case 5:
                    switch (statusInfo.getPhase()) {
                        case 1048576:
                            image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_SYNC);
                            tipText = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
                            break;
                        case 65536:
                        case 4096:
                            image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_TRANSFORM);
                            tipText = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
                            break;
                        case 16777216:
                            image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_RIP);
                            tipText = LocaleMessageManager.getInstance().getMessage("$ui.Ripping");
                            break;
                        case 16:
                            image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_WAITING);
                            tipText = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
                            break;
                        default:
                            image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_UNKNOWN);
                            break;
                    }
                    break;
                case 6:
                    if (statusInfo.isOnDevice()) {
                        image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_ONDEVICE);
                        tipText = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
                    }
                    else {
                        image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_UNKNOWN);
                        tipText = "";
                    }
                    break;
                default:
                    // pour les autres status : sur le baladeur ou terminé avec succès
                    if (statusInfo.isOnDevice()) {
                        image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_ONDEVICE);
                        tipText = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
                        if (vStatus.size() < itemIndex) {
                            vStatus.add(statusInfo);
                        }
                    }
                    else {
                        if (statusInfo.getStatus() == 0) {
                            image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_OK);
                            tipText = LocaleMessageManager.getInstance().getMessage("$ui.OK");
                            if (vStatus.size() < itemIndex) {
                                vStatus.add(statusInfo);
                            }
                        }
                        else {
                            image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_UNKNOWN);
                            tipText = "";
                        }
                    }
                    break;
            }
            // applique
            if (tracks) {
                duration = "";
            }
            if (image != item.getImage(COLSTATUS)) {
                item.setImage(COLSTATUS, image);
            }
            if (capture != null) {
                if (capture.getDuration().size() > 0) {
                    if (capture.getDuration().size() > itemIndex - 1) {
                        duration = capture.getDuration().elementAt(itemIndex - 1);
                    }
                }
            }
            if (tracks) {
                item.setText(new String[] {
                        (fileName
                                + " - " + LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTrack")
                                + " " + (itemIndex)), artistText.getText(), text, duration });
                item.setData("TIP_TEXT2", tipText);
            }
            else {
                item.setText(new String[] { fileName, artistText.getText(), text, duration });
            }
            item.setData("TIP_TEXT2", tipText);
        }
        if (capture != null) {
            if ((capture.isEndCapture() && vStatus.size() > 0) || (itemIndex == 0)) {
                updateTreeAfterEndCapture(true);
            }
        }
    }

    /**
     * A la fin de la capture, l'arbre n'affiche que les
     * pistes terminées avec succès
     * 
     * @param stop Valeur true si il faut stopper la capture après
     * actualisation du statut, false sinon
     */
    private void updateTreeAfterEndCapture(boolean stop) {
        if (vStatus.size() == 0) {
            tree.removeAll();
        }
        else {
            tree.removeAll();
            tree.setItemCount(vStatus.size());
            for (int i = 0; i < vStatus.size(); i++) {
                StatusInfo status = vStatus.elementAt(i);
                TreeItem item = tree.getItem(i);

                if (status.getStatus() == 0) {
                    Image image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_OK);
                    String tipText = LocaleMessageManager.getInstance().getMessage("$ui.OK");
                    if (status.isOnDevice()) {
                        image = UIUtil.blendIcon(item.getParent(), FLOWSTATUSICON_ONDEVICE);
                        tipText = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
                    }
                    item.setImage(COLSTATUS, image);
                    String d = capture.getDuration().elementAt(i);

                    item.setText(new String[] {
                            (fileName
                                    + " - "
                                    + LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTrack") + " " + (i + 1)),
                            artistText.getText(), "", d });
                    item.setData("TIP_TEXT2", tipText);
                }
            }
        }
        if (stop) {
            stopCapture(false);
        }
    }

    /**
     * Désactive tous les widgets dialog si la capture est actuellement en cours
     * 
     * @param b si false tout est désactivé, si true tout est activé
     */
    private void updateWidgetsEnabled(boolean b) {
        startCaptureButton.setEnabled(b);
        stopCaptureButton.setEnabled(!b);
        tracksButton.setEnabled(b);
        fileNameText.setEnabled(b);
        albumText.setEnabled(b);
        artistText.setEnabled(b);
        genreCombo.setEnabled(b);
        mixerCombo.setEnabled(b);
        albumArtLabel.setEnabled(b);
        getCloseButton().setEnabled(b);
        if (b) {
            if ((currentDevice != null) && currentDevice.isReadyToSynchronize()) {
                formatCombo.setEnabled(b);
                syncToDeviceButton.setEnabled(b);
            }
            fileNameText.setText("");
            albumText.setText("");
            artistText.setText("");
            genreCombo.setText("");
            syncToDeviceButton.setSelection(false);
            tracksButton.setSelection(false);
        }
    }

    /**
     * Stoppe la capture.
     * 
     * @param stop A <code>true</code> pour actualiser le statut de la capture.
     */
    private void stopCapture(boolean stop) {
        if (capture != null) {
            end = true;
            if (stop && tracks) {
                end = true;
                updateTreeAfterEndCapture(false);
            }
            capture.stop();
            updateWidgetsEnabled(true);
            capture = null;
            vStatus.clear();
        }
    }

    /**
     * remove existing file (ex : existing toto.wav, new toto.aiff)
     * 
     * @param filePath File path
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected final void specificClose(ShellEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    protected void dialogCreated() {
    }
}
