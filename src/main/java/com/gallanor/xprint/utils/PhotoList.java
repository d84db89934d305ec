package com.gallanor.xprint.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable grouping of ItemPhotoList entries under one month and year; the list starts empty
 * rather than null.
 */
public class PhotoList implements Serializable {

	public int month;
	public int year;
	public List<ItemPhotoList> itemPhotoLists = new ArrayList<ItemPhotoList>();

}
