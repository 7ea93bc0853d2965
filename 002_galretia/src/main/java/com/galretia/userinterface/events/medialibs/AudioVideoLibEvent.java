package com.galretia.userinterface.events.medialibs;

/**
 * Event of the audio and video library, only sent to AudioVideoLibListener.
 */
public class AudioVideoLibEvent extends MediaLibEvent {

	private static final long serialVersionUID = 11852723L;

	public AudioVideoLibEvent(Object source, int eventCode) {
		super(source, eventCode);
	}

	@Override
	protected boolean isListenerFor(MediaLibListener listener) {
		return listener instanceof AudioVideoLibListener;
	}
}
