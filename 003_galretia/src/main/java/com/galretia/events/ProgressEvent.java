package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.ProgressIndicator;

import java.util.Vector;

/**
 * States events are objects sent from a listened object to a GUI or something else to inform it about some changes or status change.<br>
 * Generally, in this program state change in an object are in a listener model.<br>
 * This means that modification in an object that a GUI use is notified instantly for the GUI.<br>
 * Those events are typically sent from a business object to a GUI object.<br>
 * The communication is made by transmitting an object from a subclass of this one, a special method 
 * of the listener object is then launch giving the object as parameter. The GUI can examine it by looking
 * it type and then using specific field and method to determinate what to do.<br>
 * It can also modify some flag of the object to inform an another event. In fact state event are often use to
 * ask a question to an interested object by flagging the object with a default value, and change it if there
 * is a changing in this query. Object that process the event just have to modify it (set an new value) or not
 * to enable the interested object to make choice and act acordindly to the user request.<br>
 * This object specifies event for the progress of an operation.
 * 
 * 
 */
public final class ProgressEvent extends StateEvent
{
	/** serial UID number */
	private static final long serialVersionUID = -1338352014045247215L;

	// Progress
	/**
	 * Update the progress of the current operation.
	 */
	public static final int PROGRESS = 0;
	private int progressPhase = 0;
	private long progressValue = 0;
	/**
	 * Bit flags read by fire; the default 0 sends no completion notice.
	 */
	private int progressType = 0;
	private String progressDescription = null;

	/** Create a new event of type progress to a specific source object */
	public ProgressEvent(Object source, ItemIdentifier oid, ProgressIndicator execContext)
	{
		// Calling inherited
		super(source, oid, ProgressEvent.PROGRESS, execContext);
	}

	/**
	 * Return execution context if relevant.
	 */
	public ProgressIndicator getExecCtx()
	{
		return (execCtx);
	}
	public int getProgressType() {
		return progressType;
	}
	public void setProgressType(int progressType) {
		this.progressType = progressType;
	}
	public long getProgressValue() {
		return progressValue;
	}
	public void setProgressValue(long progressValue) {
		this.progressValue = progressValue;
	}
	public int getProgressPhase() {
		return progressPhase;
	}
	public void setProgressPhase(int progressPhase) {
		this.progressPhase = progressPhase;
	}

	/**
	 * fire the event on each element of the listener list.
	 */
	@Override
	public void fire(Vector<StateListener> listeners) {
		for (int i=0; i<listeners.size(); i++) {
			// Listeners that are not ProgressListener are skipped without notice.
			if ((listeners.elementAt(i) instanceof ProgressListener)) {
				ProgressListener progressListener = (ProgressListener)listeners.elementAt(i);
				// Every event type, including unknown ones, takes the PROGRESS path.
				switch (getType()) {
				case PROGRESS:
				default:
					// Every listener gets progress first. progressDone follows only when
					// progressType has the 4 flag, with the 8 flag as its cancelled argument: 4
					// means done, 12 means done and cancelled, and 8 alone triggers nothing more.
					progressListener.progress(this);
					// bit 4: done, bit 8: cancelled
					if ((progressType & 4) == 4)
						progressListener.progressDone(this,(progressType & 8) == 8);
					break;
				}
			}
		}
	}
	public String getProgressDescription() {
		return progressDescription;
	}
	public void setProgressDescription(String progressDescription) {
		this.progressDescription = progressDescription;
	}
	
}
