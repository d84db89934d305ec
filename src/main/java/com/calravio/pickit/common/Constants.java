/*
 * Holds app-wide intent keys, request codes and print geometry as static fields, most of them
 * mutable. The generic print size and polaroid rectangle start equal to the PRINTER_TYPE_NIKE set.
 * setPrinterType overwrites them with either that set or the PRINTER_TYPE_BOLLE set, unless
 * appPrinterType is PRINTER_TYPE_DOCK. These fields are non-final statics, so a change made by any
 * caller is seen everywhere.
 */
package com.calravio.pickit.common;

public class Constants {
	public static int ADJUST_OPERATION_FAIL = 0;
	public static int ADJUST_OPERATION_SUCCESS = 1;
	/**
	 * These are the generic print size fields read elsewhere. They start at the PRINT_WIDTH_NIKE
	 * and PRINT_HEIGHT_NIKE values, and setPrinterType replaces them.
	 */
	public static int PRINT_WIDTH = 640;
	public static int PRINT_HEIGHT = 1024;

	/**
	 * These are the three printer type ids. setPrinterType treats every value other than
	 * PRINTER_TYPE_NIKE as the bolle set, including PRINTER_TYPE_DOCK.
	 */
	public static final int PRINTER_TYPE_BOLLE = 0;
	public static final int PRINTER_TYPE_NIKE = 1;
	public static final int PRINTER_TYPE_DOCK = 2;

	public static int PRINT_WIDTH_BOLLE = 1280;
	public static int PRINT_HEIGHT_BOLLE = 1920;
	public static int PRINT_WIDTH_NIKE = 640;
	public static int PRINT_HEIGHT_NIKE = 1024;

	/**
	 * Each set gives the polaroid frame inside the print as left and top offsets plus a width and
	 * height in print pixels. Every frame fits inside its print. For the bolle set, 122 + 1040 =
	 * 1162 is within 1280 and 216 + 1332 = 1548 is within 1920. For the nike set, 60 + 520 = 580
	 * is within 640 and 115 + 710 = 825 is within 1024.
	 */
	public static int PRINT_POLAROID_WIDTH_BOLLE = 1040;
	public static int PRINT_POLAROID_HEIGHT_BOLLE = 1332;
	public static int PRINT_POLAROID_TOP_BOLLE = 216;
	public static int PRINT_POLAROID_LEFT_BOLLE = 122;
	public static int PRINT_POLAROID_WIDTH_NIKE = 520;
	public static int PRINT_POLAROID_HEIGHT_NIKE = 710;
	public static int PRINT_POLAROID_TOP_NIKE = 115;
	public static int PRINT_POLAROID_LEFT_NIKE = 60;

	/**
	 * This is the polaroid rectangle that is currently in use. It starts at the nike values and is
	 * rewritten by setPrinterType.
	 */
	public static int PRINT_POLAROID_WIDTH = 520;
	public static int PRINT_POLAROID_HEIGHT = 710;
	public static int PRINT_POLAROID_TOP = 115;
	public static int PRINT_POLAROID_LEFT = 60;

	public static String SELECTED_BUCKET_NAME = "SELECTED_BUCKET_NAME";
	public static String SELECTED_DATE_NAME = "SELECTED_DATE_NAME";
	public static String SUPPRESS_RESOLUTION_WARNING = "SUPPRESS_RESOLUTION_WARNING";

	public static String COLLAGE_FILE_NAME = "pickitcollage.x";
	public static String PREVIEW_FILE_NAME = "pickitpreview.x";
	
	
	/**
	 * These are six distinct request codes, numbered consecutively from 4096 to 4101.
	 */
	public static int LAUNCHING_ADJUST_ACTIVITY = 4096;
	public static int LAUNCHING_ROTATE_ACTIVITY = 4097;
	public static int LAUNCHING_CROP_ACTIVITY = 4098;
	public static int LAUNCHING_FILTERS_ACTIVITY = 4099;
	public static int LAUNCHING_DECORATE_ACTIVITY = 4100;
	public static int LAUNCHING_COLLAGE_ACTIVITY = 4101;

	public static String RETURN_IMAGE_SELECTION_RESULT = "RETURN_RESULT";
	public static String CAMERA_CAPTURE_FILE_URI = "CAMERA_CAPTURE_FILE_URI";
	public static String TEMP_IMAGE_FILE_URI = "TEMP_IMAGE_FILE_URI";

	public static final int SELECT_PHOTO = 100;
	
	public static String DATETIME = "DATETIME";
	public static String LIKES = "LIKES";
	public static String PROFILE_PIC = "PROFILE_PIC";
	public static String JSON_FILE = "JSON_FILE";
	public static String COLLAGE_JSON_FILE = "COLLAGE_JSON_FILE";
	public static String MESSAGE = "MESSAGE";
	public static String COLLAGE_ID_PHOTO_MODE = "COLLAGE_ID_PHOTO_MODE";

	public static String PORTRAIT_IF_SQUARE = "PORTRAIT_IF_SQUARE";
	
	
	/**
	 * appPrinterType starts as PRINTER_TYPE_NIKE. currentPrinterType has no initializer, so it
	 * starts at 0, which equals PRINTER_TYPE_BOLLE.
	 */
	public static boolean SHOW_PRINTER_TYPE = false;
	public static int appPrinterType = PRINTER_TYPE_NIKE;
	public static int currentPrinterType;
	
	public static String PRINTER_TYPE_PREFS = "printertype";
	
	/**
	 * If appPrinterType is PRINTER_TYPE_DOCK, the call changes nothing. The type passed in is not
	 * stored in currentPrinterType. Example: setPrinterType(PRINTER_TYPE_BOLLE) sets PRINT_WIDTH
	 * to 1280 and PRINT_HEIGHT to 1920. It also sets the polaroid rectangle to left 122, top 216,
	 * width 1040 and height 1332.
	 */
	public static void setPrinterType(int type) {
		if (appPrinterType != PRINTER_TYPE_DOCK) {
			if (type == PRINTER_TYPE_NIKE) {
				PRINT_WIDTH = PRINT_WIDTH_NIKE;
				PRINT_HEIGHT = PRINT_HEIGHT_NIKE;
				PRINT_POLAROID_LEFT = PRINT_POLAROID_LEFT_NIKE;
				PRINT_POLAROID_TOP = PRINT_POLAROID_TOP_NIKE;
				PRINT_POLAROID_WIDTH = PRINT_POLAROID_WIDTH_NIKE;
				PRINT_POLAROID_HEIGHT = PRINT_POLAROID_HEIGHT_NIKE;
			} else {
				PRINT_WIDTH = PRINT_WIDTH_BOLLE;
				PRINT_HEIGHT = PRINT_HEIGHT_BOLLE;
				PRINT_POLAROID_LEFT = PRINT_POLAROID_LEFT_BOLLE;
				PRINT_POLAROID_TOP = PRINT_POLAROID_TOP_BOLLE;
				PRINT_POLAROID_WIDTH = PRINT_POLAROID_WIDTH_BOLLE;
				PRINT_POLAROID_HEIGHT = PRINT_POLAROID_HEIGHT_BOLLE;
			}
		}
	}
}
