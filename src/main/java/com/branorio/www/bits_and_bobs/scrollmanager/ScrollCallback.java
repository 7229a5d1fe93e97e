package com.branorio.www.bits_and_bobs.scrollmanager;

/**
 * Callback to subscribe to notified of the current position.
 */
public interface ScrollCallback {
    /**
     * Method that will be called when a new position is set.
     *
     * @param currentPosition The new position
     */
    void newPosition(double currentPosition);

    /**
     * Method that will be called when scrolling stops.
     *
     * @param position The stopped position
     */
    void stopped(int position);

    /**
     * Method that will be called when scroll wraps scrolling
     */
    void looped(int direction);
}
