package com.galretia.userinterface.events.medialibs;

/**
 * Event of the audio library, only sent to AudioLibListener.
 */
public class AudioLibEvent extends MediaLibEvent {

	private static final long serialVersionUID = 666330447L;

	public AudioLibEvent(Object source, int eventCode) {
		super(source, eventCode);
	}

	@Override
	protected boolean isListenerFor(MediaLibListener listener) {
		return listener instanceof AudioLibListener;
	}
}
