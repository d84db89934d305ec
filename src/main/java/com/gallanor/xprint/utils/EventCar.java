/*
 * register, unregister and post are thin wrappers over the Observable methods of one shared
 * instance from getDefault. The observer list is guarded by the instance lock, while delivery
 * walks a snapshot outside that lock.
 */
package com.gallanor.xprint.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process event bus: post hands the object to add() of every registered Observer, on the
 * poster's thread, in the order they registered.
 */
public class EventCar implements Observable {

	private static EventCar defaultInstance;
	private final List<Observer> observers = new ArrayList<Observer>();

	public static synchronized EventCar getDefault() {
		if (defaultInstance == null) {
			defaultInstance = new EventCar();
		}
		return defaultInstance;
	}

	public void register(Observer obServer) {
		addObserver(obServer);
	}

	public void unregister(Observer obServer) {
		removeObserver(obServer);
	}

	public void post(Object obj) {
		notifyObservers(obj);
	}

	@Override
	public synchronized void addObserver(Observer obServer) {
		// A repeated registration is ignored, so an observer gets each post once.
		if (!observers.contains(obServer)) {
			observers.add(obServer);
		}
	}

	@Override
	public synchronized void removeObserver(Observer obServer) {
		observers.remove(obServer);
	}

	@Override
	public void notifyObservers(Object obj) {
		List<Observer> copy;
		synchronized (this) {
			// The snapshot lets observers register or unregister from inside add without a
			// ConcurrentModificationException; such changes take effect from the next post.
			copy = new ArrayList<Observer>(observers);
		}
		for (Observer observer : copy) {
			observer.add(obj);
		}
	}
}
