/*
 * Supplies an empty body for every KapsyncListener callback, covering the numbered connection,
 * registration and sync notices as well as the login, sync, upload, server-error and interruption
 * events. A listener can extend it and override only the events it handles, while every other
 * notification is ignored.
 */
package com.galretia.userinterface.brand.kapsys.events;

/** This class provides a default implementation of KapsyncListener.<br>
 *  Clients may override only the methods they are interested in.
 */
public class KapsyncAdapter implements KapsyncListener {

	/**
	 * None of these bodies reads oEvt, so an override never needs to call super.
	 */
	public void noConnectionE01(KapsyncEvent oEvt) {

	}

	public void noServerE02(KapsyncEvent oEvt) {

	}

	public void noKapsysE03(KapsyncEvent oEvt) {

	}

	public void supportContactE04(KapsyncEvent oEvt) {

	}

	public void registerStatus0E05(KapsyncEvent oEvt) {

	}

	public void registerStatus2E06(KapsyncEvent oEvt) {

	}

	public void registerStatus3E07(KapsyncEvent oEvt) {

	}

	public void synchroOKE11(KapsyncEvent oEvt) {

	}

	public void syncInProgressE12(KapsyncEvent oEvt) {

	}

	public void syncCancelledE13(KapsyncEvent oEvt) {

	}

	public void syncErrorE14(KapsyncEvent oEvt) {

	}

	public void loginBadPassword(KapsyncEvent oEvt) {

	}

	public void loginError(KapsyncEvent oEvt) {

	}

	public void loginNewUser(KapsyncEvent oEvt) {

	}

	public void loginOK(KapsyncEvent oEvt) {

	}

	public void loginRejected(KapsyncEvent oEvt) {

	}

	public void loginRetry(KapsyncEvent oEvt) {

	}

	/**
	 * The extra flag is dropped here as well; an override gets it with the event.
	 */
	public void registerFinished(KapsyncEvent oEvt,boolean bWithAddress) {

	}

	public void syncStarted(KapsyncEvent oEvt) {

	}

	public void syncFinished(KapsyncEvent oEvt, boolean b) {

	}

	public void treeUploadFinished(KapsyncEvent oEvt,boolean bWithTreeInfo) {

	}

	public void serverError(KapsyncEvent oEvt) {

	}

	public void interrupted(KapsyncEvent oEvt) {

	}
}
