/*
 * Contract for a subject that registers and unregisters Observer instances and pushes an arbitrary
 * object to them.
 */
package com.gallanor.xprint.utils;

public interface Observable {

	public void addObserver(Observer obServer);
	public void removeObserver(Observer obServer);
	public void notifyObservers(Object obj);

}
