/*
 * Gives names to the printer status codes, numbered in sequence from 0x00 to 0x15 (0 to 21). The
 * fields are static but not final, so any code can reassign them, and they cannot be used as
 * switch case labels.
 */
package com.calravio.ppvp;

public class PrinterStatus {
	public static int HELLO = 0x00;
	public static int TRANSFERRING_PRINT = 0x01;
	public static int TRANSFERRING_FIRMWARE = 0x02;
	public static int PRINTING = 0x03;
	public static int INSERT_CARTRIDGE = 0x04;
	public static int REPLACE_CARTRIDGE = 0x05;
	public static int PAPER_JAM = 0x06;
	public static int UNSUPPORTED_CARTRIDGE = 0x07;
	public static int PRINT_PAUSED = 0x08;
	public static int CANCELLING = 0x09;
	public static int RESTART_PRINTER = 0x0A;
	public static int PRINT_SUCCESS = 0x0B;
	public static int INSERT_PANORAMA = 0x0C;
	public static int PAPER_TRAY_NOT_EMPTY = 0x0D;
	public static int BATTERY_LOW = 0x0E;
	public static int DHCP_STARTED = 0x0F;
	public static int WIFI_SETTING_DONE = 0x10;
	public static int WIFI_SETTING_FAIL = 0x11;
	public static int UPDATING_FIRMWARE = 0x12;
	public static int UPDATING_FIRMWARE_SUCCESS = 0x13;
	public static int PREHEATING = 0x14;
	public static int DONE = 0x15;
}
