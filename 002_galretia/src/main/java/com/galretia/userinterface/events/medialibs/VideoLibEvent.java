package com.galretia.userinterface.events.medialibs;

/**
 * Event of the video library, only sent to VideoLibListener.
 */
public class VideoLibEvent extends MediaLibEvent {

	private static final long serialVersionUID = 2151031916L;

	public VideoLibEvent(Object source, int eventCode) {
		super(source, eventCode);
	}

	@Override
	protected boolean isListenerFor(MediaLibListener listener) {
		return listener instanceof VideoLibListener;
	}
}
