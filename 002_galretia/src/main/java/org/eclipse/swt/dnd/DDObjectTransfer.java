package org.eclipse.swt.dnd;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Transfer of an array of objects between the widgets of the application (drag and drop
 * inside the same program). The objects stay in memory: only a token naming them goes
 * through the native drag data, so they do not need to be serializable.
 * Subclasses give their type names (setTypeNames) and check the type of the data (checkMyType).
 * 
 * @param <T> type of the elements of the transferred array
 */
public abstract class DDObjectTransfer<T> extends ByteArrayTransfer {

	/** Identifies this program run, so a token from another program is not mistaken for ours */
	private static final String RUNID = Long.toHexString(new Random().nextLong());
	private static long counter = 0;

	private String[] typeNames = new String[0];
	private int[] typeIds = new int[0];

	private String currentToken = null;
	private Object currentData = null;

	protected DDObjectTransfer() {
		super();
	}

	/**
	 * Set and register the names of the types of this transfer.
	 * 
	 * @param names type names
	 */
	protected void setTypeNames(String[] names) {
		typeNames = names;
		typeIds = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			typeIds[i] = registerType(names[i]);
		}
	}

	/**
	 * @param object the data to transfer
	 * @return true if the data is an array of the type of this transfer
	 */
	protected abstract boolean checkMyType(Object object);

	@Override
	protected int[] getTypeIds() {
		return typeIds;
	}

	@Override
	protected String[] getTypeNames() {
		return typeNames;
	}

	@Override
	protected boolean validate(Object object) {
		return checkMyType(object);
	}

	@Override
	public void javaToNative(Object object, TransferData transferData) {
		if (!checkMyType(object) || !isSupportedType(transferData)) {
			DND.error(DND.ERROR_INVALID_DATA);
		}
		String token;
		synchronized (DDObjectTransfer.class) {
			counter++;
			token = RUNID + ":" + counter;
		}
		currentToken = token;
		currentData = object;
		try {
			super.javaToNative(token.getBytes("UTF-8"), transferData);
		} catch (UnsupportedEncodingException e) {
			DND.error(DND.ERROR_INVALID_DATA);
		}
	}

	@Override
	public Object nativeToJava(TransferData transferData) {
		if (!isSupportedType(transferData)) {
			return null;
		}
		Object bytes = super.nativeToJava(transferData);
		if (!(bytes instanceof byte[])) {
			return null;
		}
		String token;
		try {
			token = new String((byte[]) bytes, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// the drag came from this program: give back the objects
		if (currentToken != null && currentToken.equals(token)) {
			return currentData;
		}
		return null;
	}
}
