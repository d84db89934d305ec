package com.gallanor.xprint.utils;

/**
 * Single-method callback contract that receives an arbitrary object, paired with the Observable
 * interface.
 */
public interface Observer {

	public void add(Object obj);

}
