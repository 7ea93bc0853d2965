package com.galretia.userinterface.devicepane2;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.Stream;
import com.galretia.basetype.TransferOptions;
import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateAdapter;
import com.galretia.events.ErrorStateEvent;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLWriter;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.MessageBox;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;

/**
 * <p>
 * Regroupe les comportements communs à tous les explorateurs de médiathèques.
 * </p>
 * 
 */
public abstract class DeviceMediaLibExplorer implements IDeviceBrowser {

	/** Variable USERNAME de l'ApplicationProperties. */
	public static final String USERNAME = "USERNAME";

	/** Flux identifiant les medias. */
	public static final String MEDIAFILEFLOWID = "9";
 
	/** Fenêtre principale. */
	private MainEditorUI topUI;

	/** UI du périphérique. */
	private DeviceUI2 deviceUI;

	/** Médiathèque affichée par l'explorateur. */
	
	private MediaLib mediaLib = null;
	/** Est-ce-que l'écouteur des événements périphérique est installé. */
	private boolean deviceEventsInstalled;


	
	/** list of UI update task to execute */
	private Hashtable<ItemIdentifier, Runnable> uiUpdateTasks = new Hashtable<ItemIdentifier, Runnable>();
	/** last timer update */
	private Hashtable<ItemIdentifier, Long> uiUpdateTasksTimes = new Hashtable<ItemIdentifier, Long>();
	/** time between two update task execution for same identifier in ns*/
	private static final long UPDATEUIDELAY = 500000000L; /* = 500ms */
	
	/**
	 * Constructeur commun à tous les DeviceMediaLibExplorer.
	 * 
	 * @param topUIparam
	 *            fenêtre principale
	 * @param deviceUIparam
	 *            UI du périphérique
	 */
	protected DeviceMediaLibExplorer(final MainEditorUI topUIparam,
			final DeviceUI2 deviceUIparam) {
		super();
		topUI = topUIparam;
		deviceUI = deviceUIparam;
		// The device listener is registered here, before any subclass has called setMediaLib, so
		// until createUI runs the media library is still null.
		this.initCheckDeviceTask();
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean canCopySelectedItems() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean canPaste() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean canRemoveSelectedItems() {
		// Needs createUI to have run first, because mediaLib is only set through setMediaLib.
		return !mediaLib.getFullSelection().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean canRenameSelectedItems() {	  	
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void changeLanguage() {
		mediaLib.changeLanguage();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void copyCurrent() {
		// Not implemented.
	}

	/**
	 * <p>
	 * Détermine si un appareil est supporté par la médiathèque.
	 * </p>
	 * <p>
	 * Cela correspond à conditions:
	 * <ul>
	 * <li>L'identifiant correspond à un appareil connu du dépôt</li>
	 * <li>L'appareil doit supporter au moins une des sorties possibles de la médiathèque</li>
	 * </ul>
	 * </p>
	 * 
	 * @param deviceId
	 *            identifiant du terminal
	 * @return <code>true</code> si l'appareil est supporté, <code>false</code> sinon. 
	 */
	private boolean isSupportedDevice(final String deviceId) {
		// The device counts as supported as soon as one possible output of the library is
		// supported. A null id, an unknown device or an empty output list all give false.
		boolean supported = false;
		if (deviceId != null) {
			DeviceFormat device = topUI.getAllRepo().getDeviceRepository().getDeviceById(deviceId);
			if (device != null) {
				for (OutputType output: mediaLib.getPossibleOutputs()) {
					supported |= device.isSupported(output);
				}	
			}
		}
		return supported;		
	}

	/**
	 * {@inheritDoc}
	 */
	public final void dropFiles(final String[] files,
			final DropTargetEvent event) {
		// Not implemented.
	}


	/**
	 * {@inheritDoc}
	 */
	public final boolean getDragStarted() {
		// Not implemented.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void pasteClipboard() {
		// Not implemented.
	}

	/**
	 * {@inheritDoc}
	 */
	public final void renameSelectedFile() {
		// Not implemented.
	}

	/**
	 * {@inheritDoc}
	 */
	public final void rescan() {
		// Rescans only when a device is ready to synchronize. The cache is flushed first so the
		// forced refresh reads fresh content.
		DeviceInstance dev = deviceUI.getCurrentDeviceInstance();
		if (dev != null && dev.isReadyToSynchronize()) {
			dev.flushCache();
			this.refreshMediaLib(true);
		}
	}

	/**
	 * Mettre à jour la MediaLib sur les dossiers du périphérique courant.
	 * 
	 * @param forceRescan
	 *            true s'il doit y avoir un scan forcé
	 */
	private void refreshMediaLib(final boolean forceRescan) {
		DeviceInstance dev = deviceUI.getCurrentDeviceInstance();
		if (dev != null && dev.isReadyToSynchronize()) {
			// Only JavaFile roots contribute a folder path. Other root kinds are skipped, so dirs
			// may be empty.
			IFile[] roots = dev.getRoots();
			Set<String> dirs = new HashSet<String>();
			for (int i = 0; i < roots.length; i++) {
				if (roots[i] instanceof JavaFile) {
					dirs.add(((JavaFile)roots[i]).getData().getAbsolutePath());
				}
			}
			Set<String> mediaLibDirs = mediaLib.getMediaDir().getFolders();
			// A forced rescan always replaces the folders and rescans, even when they are
			// unchanged.
			if (forceRescan) {
				// when a device scan is asked, we try update folder then rescan
				mediaLib.getMediaDir().updateFolders(dirs);
				mediaLib.rescanList(false);
			} else {
				// try to avoid useless scanning
				if (mediaLibDirs.containsAll(dirs) && dirs.containsAll(mediaLibDirs)) {
					// The folders are unchanged, so the list is refilled from the existing scan
					// data without rescanning.
					mediaLib.fillMediaList();
				} else {
					mediaLib.getMediaDir().updateFolders(dirs);
					mediaLib.rescanList(false);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void selectAll() {
		mediaLib.selectAll();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void updateExplorer() {
		this.refreshMediaLib(false);
	}

	/**
	 * @return la médiathèque de l'explorateur
	 */
	public final MediaLib getMediaLib() {
		return mediaLib;
	}

	/**
	 * @param mediaLibp
	 *            médiathèque à utiliser
	 */
	protected final void setMediaLib(final MediaLib mediaLibp) {
		// Every other method of this class reads mediaLib, so this must be called before them.
		// Local delete is always allowed; sync-to follows the feature flag.
		mediaLib = mediaLibp;
		mediaLib.setAllowLocalDelete(true);
		mediaLib.setAllowSyncTo(SystemProperties.getInstance().hasFeatureSyncTo());
	}

	/**
	 * @return the deviceUI
	 */
	protected final DeviceUI2 getDeviceUI() {
		return deviceUI;
	}

	/**
	 * @return les options de transfer de l'appareil
	 */
	private TransferOptions getTargetDeviceTransferOptions() {
		return null;
	} 
	
	/**
	 * {@inheritDoc}
	 */
	public final void transferMediasToTargetDevice(final Collection<MediaReference> medias, final TransferOptions lTransferOptions) {
		// Nothing is written or transferred when the target-device check fails.
		if (!deviceUI.checkTargetDevice(false, true)) {
			return;
		}
		Vector<MediaReference> mediasVec = new Vector<MediaReference>();
		for (MediaReference m : medias) {
			// ne transfert que les medias visibles
			if (!m.isHidden() || mediaLib.isShowAll()) {
				mediasVec.add(m);
			}
		}
		String tempPath = SystemProperties.getInstance().getTempPath();
		Date now = new Date();
		// The file name is the temp path, then the current time in milliseconds, then ".iwt".
		String tmpDoc = tempPath + now.getTime() + ".iwt";
		if (saveAsWallet(tmpDoc, mediasVec)) {
			// Options and listeners are attached before execute so that no progress or sync event
			// is emitted without a handler.
			DDDocument doc = DocumentLoader.loadDocument(topUI.getAllRepo(), tmpDoc);	
			doc.getDocState().setTransferOptions(lTransferOptions);
			setProgressListener(doc);
			((DeviceActiveAction2) deviceUI.getActiveAction()).setSyncing(true);
			topUI.getStatusBarUI().setText("$ui.StatusBarSyncing");
	
			setSyncListeners(doc);
			doc.setForRefresh(true);
			doc.setForSync(true);
			doc.execute(getTargetDeviceInstance());
			deviceUI.selectionChange();
		} else {
			MessageBox error = new MessageBox(topUI.getShell(), (SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR));
			error.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			String[] viewMsgParams = new String[] { tmpDoc, tempPath };
			error.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CantSaveTemp", viewMsgParams));
			error.open();
		}
		// supprimer le fichier temporaire
		File toDel = new File(tmpDoc);
		// The temporary wallet is deleted on both the success and the error path.
		toDel.delete();
	}

	/**
	 * Sauvegarder une liste de medias vers un fichier .iwt temporaire.
	 * 
	 * @param medias
	 *            medias
	 * @param tmpDoc
	 *            nom du fichier de sauvegarde
	 * @return <code>true</code> si la sauvegarde en fichier .iwt s'est bien passée, <code>false</code> sinon
	 */
	protected final boolean saveAsWallet(final String tmpDoc, final Collection<MediaReference> medias) {
		try {
			// Any failure here, including from newInstance, lands in the catch below and yields
			// false.
			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			if (registry == null) {
				// pas de registre DOM disponible : la sauvegarde est impossible
				return false;
			}
			// The document has no namespace and a root element named "Wallet", which
			// saveCurrentWallet fills.
			DOMImplementation implementation = registry.getDOMImplementation("XML 1.0");
			Document doc = implementation.createDocument("", "Wallet", null);
			saveCurrentWallet(doc, medias);
			// création du fichier de sauvegarde
			XMLWriter writer = new XMLWriter();
			writer.setDocument(doc);
			writer.writeDoc(tmpDoc);
		} catch (Exception e) {			
			// The exception and a severity 2 message naming the file go to the message stack.
			// Callers only get false and show their own box.
			MessageStack.getInstance().addException(e);
			MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-XML002", "$err.ProblemSavingXML", tmpDoc);
			msgInfo.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msgInfo);
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */	
	public final void updateActiveActionOnSelectionChange(final DeviceActiveAction2 activeAction) {
		// While disconnected or scanning, every action in the else branch is disabled.
		if (activeAction.isConnected() && !getMediaLib().isScanning()) {
			activeAction.setRefreshEnabled(true);
			Vector<MediaReference> selMedias = mediaLib.getFullSelection();
			boolean selSync = false;
			// This starts true and becomes false only when an item that is not syncing is seen. An
			// empty selection leaves it true, but sync also requires nbSelected > 0.
			boolean selInSync = true;
			boolean selPlay = false;
			boolean selTarget = false;
			for (MediaReference m : selMedias) {
				ItemIdentifier itemId = new ItemIdentifier(deviceUI.getWalletId(), m.getId());
				if (itemId!=null) {
					if (topUI.isSyncing(itemId)) {
						selSync = true;
					} else {
						selInSync = false;
					}
					// Once one playing item is found, the player is not queried again.
					if (!selPlay) {
						selPlay = topUI.isPlaying(itemId);
					}
				}
				// Once one item is found on the device, the device is not checked again.
				if (!selTarget) {
					selTarget = mediaLib.checkItemOnCurrentDevice(m, false);
				}
			}
			int nbSelected = selMedias.size();
			// Play needs exactly one selected item that is neither playing nor syncing, and a sync
			// player that is not full.
			if ((nbSelected == 1) && !selPlay && !selSync) {
				activeAction.setPlayEnabled(
						!SystemProperties.getInstance().getSyncherPlay().isFull()
						);
			} else {
				activeAction.setPlayEnabled(false);
			}
			// focus dans la liste de medias
			boolean listHasFocus = ((mediaLib.getMediaList() != null) 
					&& !mediaLib.getMediaList().isDisposed() 
					&& mediaLib.getMediaList().isFocusControl())				
					// focus dans la visionneuse
					| ((mediaLib.getThumbnailViewer() != null) 
							&& mediaLib.getThumbnailViewer().isFocusControl())				
							// focus dans l'arbre de recherche
							| ((mediaLib.getFilterTree() != null) 
									&& mediaLib.getFilterTree().hasFocus()
									&& ((mediaLib.getFilterTree().getCurrentAlbum() != null)
											|| (mediaLib.getFilterTree().getCurrentArtist() != null)
											|| (mediaLib.getFilterTree().getCurrentGenre() != null)
											|| (mediaLib.getFilterTree().getCurrentFolder() != null)))
											// focus dans l'arbre des playlists
											| ((mediaLib.getPlaylistTree() != null) 
													&& mediaLib.getPlaylistTree().hasFocus()
													&& (mediaLib.getPlaylistTree().getCurrentPlayList() != null));
			// consolidation des droits de syncrhonisation
			activeAction.setSyncEnabled((nbSelected > 0) 
					&& listHasFocus
					&& !selInSync 
					&& !selPlay
					&& isSupportedDevice(deviceUI.getTargetDevice()));
			activeAction.setSelectedItems(nbSelected);
			// Delete needs no item syncing, focus on a list, and at least one selected item
			// present on the current device.
			activeAction.setDeleteEnabled(!selSync && listHasFocus && selTarget);
			activeAction.setRenameEnabled(canRenameSelectedItems());
			// Search is offered only after scanning ends and when at least one media exists.
			activeAction.setSearchEnabled(!getMediaLib().isScanning() && (getMediaLib().getMediaDir().countAllMedia() > 0));
			activeAction.setSendToEnabled((nbSelected > 0) && listHasFocus && SystemProperties.getInstance().hasFeatureSendTo());
		} else {
			activeAction.setPlayEnabled(false);
			activeAction.setDeleteEnabled(false);
			activeAction.setRenameEnabled(false);
			activeAction.setSearchEnabled(false);
			activeAction.setSyncEnabled(false);
			activeAction.setSendToEnabled(false);
		}
	}

	/**
	 * Mettre à jour le document XML pour la synchronisation et la lecture.
	 * @param doc document XML à modifier
	 * @param medias médias à sauvegarder
	 */
	protected final void saveCurrentWallet(final Document doc, final Collection<MediaReference> medias) {
		// déclaration de la racine
		Element el = doc.getDocumentElement();
		// The root carries the wallet id and the target device, which later execution uses.
		el.setAttribute("uid", deviceUI.getWalletId());
		el.setAttribute("lastedit", String.valueOf((new Date()).getTime()));
		el.setAttribute("name", "Temp Transfer MediaLib");
		el.setAttribute("city", "");		
		el.setAttribute("device", deviceUI.getTargetDevice());
		String author = ApplicationProperties.getInstance().getValue(USERNAME);
		if (author != null) {
			el.setAttribute("author", author);
		}
		for (MediaReference m : medias) {
			Element elFlow = doc.createElement("Flow");
			// The flow uid is the media id. itemSynched looks up the media status by this flow id.
			elFlow.setAttribute("uid", m.getId());
			elFlow.setAttribute("refid", MEDIAFILEFLOWID);
			elFlow.setAttribute("name", m.getTitle());
			elFlow.setAttribute("file", "flow_medialib.xml");
			// gestion des options d'exécution du flux
			Element elFlowHistory = doc.createElement("History");
			// Neither source nor output is kept, and Refresh is 0.
			elFlowHistory.setAttribute("KeepSource", Boolean.toString(false));
			elFlowHistory.setAttribute("KeepOutput", Boolean.toString(false));
			elFlowHistory.setAttribute("Refresh", Integer.toString(0));
			elFlow.appendChild(elFlowHistory);
			el.appendChild(elFlow);
			Element elInput = doc.createElement("Input");
			// Input "1" carries the media file path.
			elInput.setAttribute("id", "1");
			elInput.setAttribute("value", m.getPath());
			elFlow.appendChild(elInput);
		}		
	}

	/**
	 * Ajouter un listener d'état de progression au document donné.
	 * 
	 * @param doc
	 *            document à attacher
	 */
	protected final void setProgressListener(final DDDocument doc) {
		doc.addEventListener(new ProgressAdapter() {
			public void progress(final ProgressEvent event) {
				// The execution context is cast to IExecutionContext before being forwarded.
				DeviceMediaLibExplorer.this.setProgress(event.getItemId(), event.getProgressPhase(), event.getProgressValue(), 
						event.getProgressType(), (IExecutionContext) event.getExecCtx());
			}
		});
	}

	/**
	 * Ajouter un listener d'état de synchronisation (pour mettre à jour la médiathèque).
	 * 
	 * @param doc
	 *            document à attacher
	 */
	private void setSyncListeners(final DDDocument doc) {
		doc.addEventListener(new DocumentStateAdapter() {
			public void itemRendered(final DocumentStateEvent event) {
				if (!topUI.getShell().isDisposed()) {
					// asyncExec only posts the UI update, so the document thread does not wait for
					// it.
					topUI.getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							deviceUI.selectionChange();
						}
					});
				}
			}

			public void itemSynched(final DocumentStateEvent e) {
				if (!topUI.getShell().isDisposed()) {
					topUI.getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							// The synched media's on-device state is reset before the selection is
							// re-evaluated.
							mediaLib.getMediaStatus(e.getItemId().getFlowId()).resetOnDevice();
							deviceUI.selectionChange();
						}
					});
				}
			}
		});
	}		

	/**
	 * Transmettre la progression à la médiathèque, en limitant la fréquence des mises à jour de l'UI.
	 * 
	 * @param itemId identifier of whole item
	 * @param phase progress phase
	 * @param value progress value
	 * @param type progress type
	 * @param execCtx execution context
	 */
	private void setProgress(final ItemIdentifier itemId, final int phase, final long value, final int type, final IExecutionContext execCtx) {
		Long lastTime = uiUpdateTasksTimes.get(itemId);
		long now = System.nanoTime();
		// Bit value 4 in type marks a final update.
		boolean forceEnd = (type&4)== 4;
		// ignorer les mises à jour trop rapprochées pour un même item, sauf en fin de progression
		if (lastTime != null && (now - lastTime.longValue())<=UPDATEUIDELAY && !forceEnd)
			return;
		if (forceEnd) {
			// A final update clears the timestamp so the next run of the same item is not
			// throttled.
			uiUpdateTasksTimes.remove(itemId);
		} else {
			uiUpdateTasksTimes.put(itemId, now);
		}
		if (!topUI.getShell().isDisposed()) {
			Runnable nextTask = new Runnable() {
				public void run() {
					// Only the task most recently registered for the item forwards progress; older
					// queued tasks do nothing.
					if (uiUpdateTasks.get(itemId) == this) {
						mediaLib.setProgress(itemId, phase, value, type, execCtx);
					}
				}	
			};
			uiUpdateTasks.put(itemId, nextTask);
			// syncExec makes the reporting thread wait until the UI has run the task.
			topUI.getShell().getDisplay().syncExec(nextTask);
		}
	}
	
	/**
	 * Supprimer les items sélectionnés du périphérique cible.
	 * @return <code>true</code> si la suppression s'est bien passée, <code>false</code> sinon.
	 */
	public final boolean removeSelectionFromTargetDevice() {
		// création de la playlist
		PlayList pl = new PlayList("dummy");
		Vector<MediaReference> selection = mediaLib.getFullSelection();
		// sauver les tracks dans la playlist
		int index = 0;
		for (MediaReference m : selection) {
			ItemIdentifier itemId = new ItemIdentifier(deviceUI.getWalletId(), m.getId(), 0);
			pl.addTrack(new PlayListTrack(String.valueOf(index++), m, itemId));
		}
		return topUI.removeFromDevice(pl, deviceUI.getTargetDeviceInstance());
	}
	/**
	 * Synchroniser la sélection vers le terminal cible.
	 */
	public final void transferSelectionToTargetDevice() {
		transferMediasToTargetDevice(mediaLib.getFullSelection(), getTargetDeviceTransferOptions());
	}

	/**
	 * Play the selection of the list using internal player.
	 */
	public final void playerPlay() {
		if (deviceUI.getTopUI().getMPlayer() instanceof MP3Player) {
			// cas du lecteur MP3
			if (deviceUI.getTopUI().getMPlayer().getStatus()==0 
					|| deviceUI.getTopUI().getMPlayer().getStatus()==2) {
				// terminer la lecture en cours
				deviceUI.playerStop();
			}	
			// The status is read again after the stop. Playback starts only for status 1 with
			// exactly one selected item.
			if (deviceUI.getTopUI().getMPlayer().getStatus()==1 
					&& mediaLib.getFullSelection().size() == 1) {
				// lancer la lecture de la sélection
				playItems();
			}
			// playerStarted is called whether or not playItems ran.
			deviceUI.getTopUI().playerStarted();
		} else {
			// autre lecteur
			playItems();
			deviceUI.getTopUI().playerStarted();
		} 
		deviceUI.selectionChange();
	}

	/**
	 * Jouer les items sélectionnés de la MediaLib.
	 */
	public final void playItems() {
		playItems(mediaLib.getFullSelection());
	}

	/**
	 * Jouer les médias donnés de la MediaLib.
	 * 
	 * @param medias medias
	 */
	public final void playItems(final Collection<MediaReference> medias) {
		String tempPath = SystemProperties.getInstance().getTempPath();
		Date now = new Date();
		String tmpDoc = tempPath + now.getTime() + ".iwt";
		if (saveAsWallet(tmpDoc, medias)) {
			DDDocument doc = DocumentLoader.loadDocument(deviceUI.getTopUI().getAllRepo(), tmpDoc);
			// Play mode and listeners are set before executePlay so the rendered result reaches
			// the player.
			doc.setPlayOnExecute(true);
			
			setProgressListener(doc);
			setPlayListeners(doc);
			String playerDevId = deviceUI.getTopUI().getMPlayer().getDeviceId();
			// Playback runs on the favorite device matching the player's device id.
			doc.executePlay(deviceUI.getTopUI().getFavoriteDevice(playerDevId));
		} else {
			MessageBox error = new MessageBox(deviceUI.getShell(), (SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR));
			error.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			String[] viewMsgParams = new String[] { tmpDoc, tempPath };
			error.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CantSaveTemp", viewMsgParams));
			error.open();
		}
		// supprimer le fichier temporaire
		File toDel = new File(tmpDoc);
		toDel.delete();
	}

	
	/**
	 * <p> Set up listeners to the indicated {@link DDDocument}. This is for dispatching
	 * document state and error events to the corresponding handler methods.</p>
	 * @param doc the indicated document
	 */
	protected final void setPlayListeners(final DDDocument doc) {

		/** Listener for document state events. */
		final DocumentStateAdapter docStateListener;
		/** Listener for error events. */
		final ErrorStateAdapter errStateListener;
		/**
		 * <b>"docStateListener"</b> dispatch document state events.
		 */
		docStateListener = new DocumentStateAdapter() {

		    public void itemRendered(final DocumentStateEvent e) {
		        if (deviceUI.getShell().isDisposed()) {
		            return;
		        } else {
		        	// syncExec keeps the document thread waiting until the player has been handed
		        	// the media.
		        	deviceUI.getShell().getDisplay().syncExec(new Runnable() {
		        		public void run() {
		        			// The player is started only for a successful run with a final result,
		        			// whose value is cast to Stream.
		        			if (e.getExecCtx().isSuccess()) {
		        				DataResultUnit finalResult = e.getExecCtx().getFinalResult();
		        				if (finalResult != null) {
		        					Stream result = (Stream) finalResult.getValue();
		        					deviceUI.getTopUI().getMPlayer().play(result.getMediaReference());
		        				}
		        			}
		        			deviceUI.selectionChange();
		        		}
		        	});

		        }
		    }
		};

		errStateListener = new ErrorStateAdapter() {
			public void errorOccured(final ErrorStateEvent e) {
				// A user interrupt is only logged. No dialog is shown and playerStopped is not
				// called.
				if (e.getException() instanceof ExceptionInterrupt) {
					MessageStack.getInstance().addText("User interrupt");
				} else {
					if (deviceUI.getShell().isDisposed()) {
						return;
					}
					deviceUI.getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							deviceUI.getTopUI().playerStopped();
							MessageInfo msgInfo = e.getException().getMessageInfo();
							// A dialog is shown only for severity 2 messages; other errors just
							// stop the player.
							if (msgInfo != null && msgInfo.getSeverity() == 2) {
								new MessageInfoDialog(deviceUI.getShell(), msgInfo).showDialog();
							}
						}
					});
				}
			}
		};
		
		/* Process the events corresponding to changes in the state of the document. */
		doc.addEventListener(docStateListener);

		/* Process the error events emitted by the execution of the document. */
		doc.addEventListener(errStateListener);
	}

	/**
	 * @return the targetDevice
	 */
	public final String getTargetDevice() {
		return deviceUI.getTargetDevice();
	}

	/**
	 * @return the targetDeviceInstance
	 */
	public final DeviceInstance getTargetDeviceInstance() {
		return deviceUI.getTargetDeviceInstance();
	}

	/**
	 * @param media Media
	 * @return true s'il est déjà sur le périphérique cible, false sinon
	 */
	public final boolean isSynchronized(final MediaReference media) {
		// comparaison avec le contenu du périphérique cible
		DeviceInstance devItf = getTargetDeviceInstance();
		if (devItf != null) {
			// With no target device instance, nothing counts as synchronized.
			return devItf.hasItem(media);
		} else {
			return false;
		}
	}


	/** {@inheritDoc} */
	public final void addCustomKeyListener(final KeyListener l) {
		mediaLib.addCustomKeyListener(l);
	}
	 	
	/**
	 * Set the DeviceEvent listener.
	 */
	private void initCheckDeviceTask() {
		// This flag keeps the listener to one registration per explorer.
		if (!deviceEventsInstalled) {
			deviceUI.getTopUI().addDeviceEventListener(new DeviceAdapter() {

				public void devicePlugged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}

				public void deviceUnplugged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}

				public void deviceRootsChanged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}

				public void deviceContentChanged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}		
			});
			deviceEventsInstalled = true;
		}
	}

	/* Met à jour la liste de la médiathèque si l'événement concerne le périphérique cible. */
	private void deviceEventUpdateMediaLib(DeviceEvent event) {
		if (!deviceUI.getShell().isDisposed()) {
			// The event source is compared by identity, so events from other devices are ignored.
			if (getTargetDeviceInstance() == (DeviceInstance) event.getSource()) {
				deviceUI.getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						// Checked again because the shell can be disposed between posting and
						// running.
						if (!deviceUI.getShell().isDisposed()) {
							mediaLib.updateList();
						}
					}
				});
			}
		}
	}

}
