package com.galretia.userinterface.players;

import java.util.List;
import java.util.Vector;

/**
 * List of medias to play with a cursor on the current one.
 * <p>
 * isEmpty() tells that there is nothing after the current element (nothing left to play).
 *
 * @param <T> element type
 */
public class PlayQueue<T> {

    private Vector<T> playlist = new Vector<T>();
    /** Position of the current element, -1 before the first one */
    private int index = -1;

    public PlayQueue() {
        super();
    }

    /**
     * Add an element at the end of the queue.
     *
     * @param element the element
     */
    public synchronized void enqueue(T element) {
        playlist.add(element);
    }

    /**
     * Add an element at the end of the queue and put the cursor just before it (next() returns it).
     *
     * @param element the element
     */
    public synchronized void enqueueAndJumpTo(T element) {
        playlist.add(element);
        index = playlist.size() - 2;
    }

    /**
     * Move to the next element.
     *
     * @return the next element, or null at the end
     */
    public synchronized T next() {
        if (index + 1 >= playlist.size()) {
            return null;
        }
        index++;
        return playlist.get(index);
    }

    /**
     * Move to the previous element.
     *
     * @return the previous element, or null at the start
     */
    public synchronized T previous() {
        if (index <= 0) {
            return null;
        }
        index--;
        return playlist.get(index);
    }

    /**
     * @return the current element, or null
     */
    public synchronized T getCurrent() {
        if (index < 0 || index >= playlist.size()) {
            return null;
        }
        return playlist.get(index);
    }

    public synchronized T get(int i) {
        return playlist.get(i);
    }

    /**
     * Remove an element; the cursor stays on the same element (on the one before when the current one is removed).
     *
     * @param i position of the element
     */
    public synchronized void remove(int i) {
        if (i < 0 || i >= playlist.size()) {
            return;
        }
        playlist.remove(i);
        if (i <= index) {
            index--;
        }
    }

    public synchronized int size() {
        return playlist.size();
    }

    public synchronized int getIndex() {
        return index;
    }

    public synchronized void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return true if there is no element after the current one
     */
    public synchronized boolean isEmpty() {
        return index + 1 >= playlist.size();
    }

    /**
     * @return the elements of the queue
     */
    public synchronized List<T> getPlaylist() {
        return new Vector<T>(playlist);
    }
}
