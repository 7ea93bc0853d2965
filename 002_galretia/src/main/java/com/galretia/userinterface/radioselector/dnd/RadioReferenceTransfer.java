package com.galretia.userinterface.radioselector.dnd;

import com.galretia.persistentmodel.RadioReference;

import org.eclipse.swt.dnd.DDObjectTransfer;

/**
 * Transfer an RadioReference object via a Drag'n'Drop mechanism.
 *
 */
public final class RadioReferenceTransfer extends DDObjectTransfer<RadioReference> {

	/** The instance. */
	private static RadioReferenceTransfer theInstance = new RadioReferenceTransfer();

	/**
	 * Instantiates a new radio reference transfer.
	 */
	private RadioReferenceTransfer() {
		// A drag source and its drop target must both use this type name to exchange data.
		setTypeNames(new String[] { "dd_radioreference" });
	}

	/**
	 * Gets the single instance of RadioReferenceTransfer.
	 *
	 * @return single instance of RadioReferenceTransfer
	 */
	public static RadioReferenceTransfer getInstance() {
		return theInstance;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DDObjectTransfer#checkMyType(java.lang.Object)
	 */
	@Override
	protected boolean checkMyType(final Object o) {
		// Only an array of RadioReference passes; a single RadioReference or null does not.
		if ((o == null) || !(o instanceof RadioReference[])) {
			return false;
		}
		return true;
	}
}
