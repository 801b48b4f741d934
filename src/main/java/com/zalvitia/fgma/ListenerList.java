package com.zalvitia.fgma;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The list is a plain ArrayList without locking. Add, remove and fire from a single thread.
 */
class ListenerList<L> {

    // Listener list
    private List<L> listenerList = new ArrayList<L>();

    // Add a listener
    public void add(L listener) {
	listenerList.add(listener);
    }

    /**
     * Fires an event to all listeners. <br>
     * The method creates a copy of the list of listeners to ensure that if any listeners are
     * added/or removed while the event is being fired we will not encounter an
     * {@link java.util.ConcurrentModificationException}.
     */
    public void fireEvent(FireHandler<L> fireHandler) {

	// Create a copy of the listeners
	Iterator<L> iterator = new ArrayList<L>(listenerList).iterator();

	// Fire the event
	while (iterator.hasNext()) {
	    fireHandler.fireEvent(iterator.next());
	}
    }

    // Remove a listener
    public void remove(L listener) {
	// Removes only the first equal entry, so a listener added twice stays registered once.
	listenerList.remove(listener);
    }

    /**
     * Returns the live list, not a copy; changes made through it affect later fireEvent calls.
     */
    public List<L> getListenerList() {
	return listenerList;
    }

    // The fire event handler
    public static interface FireHandler<L> {
	public void fireEvent(L listener);
    }
}
