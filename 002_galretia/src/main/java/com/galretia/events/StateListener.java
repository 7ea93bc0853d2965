package com.galretia.events;

import java.util.EventListener;

/**
 * Marker interface of every state event listener. A listened object keeps a single list
 * of StateListeners; each StateEvent picks the listeners of its own kind when fired.
 */
public interface StateListener extends EventListener {
}
