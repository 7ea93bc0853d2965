/*
 * Gives every ProcessExec hook an empty body so subclasses override only the ones they need. Each
 * traced line is forwarded to a two-argument doTraceLine with level 0.
 */
package com.galretia.utils;

import com.galretia.interfaces.ProgressIndicator;

import java.io.InputStream;
import java.io.OutputStream;

public class ProcessExecAdapter extends ProcessExec {

	public ProcessExecAdapter(int readInput, ProgressIndicator progress) {
		super(readInput, progress);
	}

	protected void doTraceLine(String str) { doTraceLine(str, 0); }

	protected void doTraceLine(String line, int level) {}

	protected void doMarker(String markerShort, String markerLong, OutputStream os) {}

	protected void interrupted(InterruptedException ie) {}

	protected void error(Exception e) {}

	protected void ended() {}

	protected void started(InputStream istream, OutputStream ostream, InputStream estream) {}

}
