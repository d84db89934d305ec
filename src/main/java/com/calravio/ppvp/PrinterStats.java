/*
 * Holds counters and identifiers read from the printer as plain public fields, with no checks on
 * their values. toString joins them into one labelled line.
 */
package com.calravio.ppvp;

public class PrinterStats {
	public byte OOBE;
	public long manufactureDate;
	public long serialNumber;
	public long pagesPrinted;
	public long pagesRemaining;
	public long batteryChargeCount;
	public long batteryChargedToFullCount;
	public long hardwareErrorOutOfRibbonCount;
	public long hardwareErrorPickupCount;
	public long hardwareErrorJamCount;
	public long hardwareErrorBatteryCount;
	public long hardwareErrorPaperTrayNotClearCount;
	public long hardwareErrorPaperSensorUnexpectedCount;
	public long dataErrorCount;
	public String serialString;
	public String sku;
	
	@Override
	public String toString(){
		String s = "";
		
		s = "OOBE: " + OOBE +
				" ManufactureDate: " + manufactureDate +
				" serialNumber: " + serialNumber +
				" pagesPrinted: " + pagesPrinted +
				" pagesRemaining: " + pagesRemaining +
				" batteryChargeCount: " + batteryChargeCount +
				" batteryChargedToFullCount: " + batteryChargedToFullCount +
				" hardwareErrorOutOfRibbonCount: " + hardwareErrorOutOfRibbonCount +
				" hardwareErrorPickupCount: " + hardwareErrorPickupCount +
				" hardwareErrorJamCount: " + hardwareErrorJamCount +
				" hardwareErrorBatteryCount: " + hardwareErrorBatteryCount +
				" hardwareErrorPaperTrayNotClearCount: " + hardwareErrorPaperTrayNotClearCount +
				" hardwareErrorPaperSensorUnexpectedCount: " + hardwareErrorPaperSensorUnexpectedCount +
				" dataErrorCount: " + dataErrorCount +
				" serial: " + serialString +
				" sku: " + sku;
		
		
		return s;
	}
}
