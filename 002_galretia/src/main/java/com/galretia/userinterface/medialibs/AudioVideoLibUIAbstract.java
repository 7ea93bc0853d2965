package com.galretia.userinterface.medialibs;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.Stream;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateAdapter;
import com.galretia.events.ErrorStateEvent;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Media library UI of the playable libraries (audio, video, audio+video).
 * It plays the selected medias: a temporary wallet of the selection is executed
 * on the favorite player device, and each rendered item is given to the player
 * of the main window.
 */
public abstract class AudioVideoLibUIAbstract extends MediaLibUI {

	/**
	 * Create a Media Lib UI in background.
	 */
	public AudioVideoLibUIAbstract() {
		super();
	}

	/**
	 * Create UI in an existing Composite.
	 * 
	 * @param topEditor - The UI parent.
	 * @param container - the container Composite
	 */
	public AudioVideoLibUIAbstract(MainEditorUI topEditor, Composite container) {
		super(topEditor, container);
	}

	/**
	 * Play the selection of the list using the player of the main window.
	 */
	public final void playerPlay() {
		if (getTopUI().getMPlayer() instanceof MP3Player) {
			// Internal player: stop what is playing or paused first
			if (getTopUI().getMPlayer().getStatus() == 0
					|| getTopUI().getMPlayer().getStatus() == 2) {
				playerStop();
			}
			if (getTopUI().getMPlayer().getStatus() == 1
					&& getMediaLib().getFullSelection().size() == 1) {
				playItems();
			}
			getTopUI().playerStarted();
		}
		else {
			// Other player
			playItems();
			getTopUI().playerStarted();
		}
		selectionChange();
	}

	/**
	 * Pause the player.
	 */
	public final void playerPause() {
		getTopUI().getMPlayer().pause();
		getTopUI().playerPaused();
		selectionChange();
	}

	/**
	 * Stop the player and the running play jobs.
	 */
	public final void playerStop() {
		getTopUI().getMPlayer().stop();
		getTopUI().playerStopped();
		SystemProperties.getInstance().getSyncherPlay().kill();
		selectionChange();
	}

	/**
	 * Play current selection.
	 */
	public final void playItems() {
		playItems(getMediaLib().getFullSelection());
	}

	/**
	 * Prepare playlist and play selected medias.
	 * 
	 * @param medias Medias to play
	 */
	public final void playItems(Collection<MediaReference> medias) {
		String tempPath = SystemProperties.getInstance().getTempPath();
		Date now = new Date();
		String walletPath = tempPath + now.getTime() + ".iwt"; //$NON-NLS-1$
		if (saveAsWallet(walletPath, medias)) {
			DDDocument doc = DocumentLoader.loadDocument(getTopUI().getAllRepo(), walletPath);
			doc.setPlayOnExecute(true);

			setProgressListener(doc);
			setPlayListeners(doc);
			String playerDevId = getTopUI().getMPlayer().getDeviceId();
			doc.executePlay(getTopUI().getFavoriteDevice(playerDevId));
		}
		else {
			MessageBox error = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
			error.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error")); //$NON-NLS-1$
			String[] messageArgs = {walletPath, tempPath};
			error.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CantSaveTemp", messageArgs)); //$NON-NLS-1$
			error.open();
		}
		// Delete the temp document
		File wallet = new File(walletPath);
		wallet.delete();
	}

	/**
	 * Listen to the play document: each rendered item goes to the player,
	 * errors stop the player and are shown.
	 * 
	 * @param doc the document executed for play
	 */
	private void setPlayListeners(final DDDocument doc) {
		doc.addEventListener(new DocumentStateAdapter() {
			public void itemRendered(final DocumentStateEvent e) {
				if (getShell().isDisposed()) {
					return;
				}
				getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						if (e.getExecCtx().isSuccess()) {
							DataResultUnit finalResult = e.getExecCtx().getFinalResult();
							if (finalResult != null) {
								Stream result = (Stream) finalResult.getValue();
								getTopUI().getMPlayer().play(result.getMediaReference());
							}
						}
						selectionChange();
					}
				});
			}
		});

		doc.addEventListener(new ErrorStateAdapter() {
			public void errorOccured(final ErrorStateEvent e) {
				if (e.getException() instanceof ExceptionInterrupt) {
					MessageStack.getInstance().addText("User interrupt"); //$NON-NLS-1$
				}
				else {
					if (getShell().isDisposed()) {
						return;
					}
					getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							getTopUI().playerStopped();
							MessageInfo msgInfo = e.getException().getMessageInfo();
							if (msgInfo != null && msgInfo.getSeverity() == 2) {
								new MessageInfoDialog(getShell(), msgInfo).showDialog();
							}
							selectionChange();
						}
					});
				}
			}
		});
	}
}
