package com.galretia.userinterface.events.medialibs;

/**
 * Event of the photo library, only sent to PhotoLibListener.
 */
public class PhotoLibEvent extends MediaLibEvent {

	private static final long serialVersionUID = 661820437L;

	public PhotoLibEvent(Object source, int eventCode) {
		super(source, eventCode);
	}

	@Override
	protected boolean isListenerFor(MediaLibListener listener) {
		return listener instanceof PhotoLibListener;
	}
}
