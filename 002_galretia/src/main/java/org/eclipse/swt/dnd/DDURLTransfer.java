package org.eclipse.swt.dnd;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Transfer of a list of URLs (String[]) in the "text/uri-list" format,
 * so links dragged from a web browser can be dropped too.
 */
public final class DDURLTransfer extends ByteArrayTransfer {

	private static final String URILIST = "text/uri-list";
	private static final int URILISTID = registerType(URILIST);

	private static DDURLTransfer instance = new DDURLTransfer();

	private DDURLTransfer() {
		super();
	}

	public static DDURLTransfer getInstance() {
		return instance;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { URILISTID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { URILIST };
	}

	@Override
	protected boolean validate(Object object) {
		return object instanceof String[];
	}

	@Override
	public void javaToNative(Object object, TransferData transferData) {
		if (!validate(object) || !isSupportedType(transferData)) {
			DND.error(DND.ERROR_INVALID_DATA);
		}
		String[] urls = (String[]) object;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null && urls[i].length() > 0) {
				buffer.append(urls[i]).append("\r\n");
			}
		}
		try {
			super.javaToNative(buffer.toString().getBytes("UTF-8"), transferData);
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
		String text;
		try {
			text = new String((byte[]) bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// one URL a line, lines starting with # are comments
		Vector<String> urls = new Vector<String>();
		StringTokenizer st = new StringTokenizer(text, "\r\n\u0000");
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				urls.add(line);
			}
		}
		return urls.toArray(new String[urls.size()]);
	}
}
