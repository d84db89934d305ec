/*
 * Runs a background print queue as an Android service: static methods add print or firmware update
 * jobs, and a worker thread started in onCreate handles them one at a time. For the job at the
 * head of the queue, checkPrintQueue creates a PrintController thread, waits for it to end, then
 * deletes the job and its file. Status codes sent by the controller reach printControllerHandler,
 * which passes them on to every registered UI handler. The static printService, pc and currentJob
 * fields are shared by the worker thread and callers, so the service must be created before any
 * static method that uses printService is called.
 */
package com.calravio.ppvp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class PrintService extends Service {

	private static final int notificationID = 56065;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set in onCreate and cleared in onDestroy; addPrintJob, removePrintJob, purgeAllJobs and
	 * checkPrintQueue all dereference it.
	 */
	public static PrintService printService;
	/**
	 * The PrintThread loop runs only while this is true, and onDestroy clears it to end the loop.
	 */
	private static volatile boolean serviceActive = false;
	private static volatile boolean printIsInProgress = false;
	/**
	 * Jobs stay in the queue while they print, because checkPrintQueue peeks at the head and
	 * removes it only when done; every change to the queue is made under its own lock.
	 */
	private static Queue<PrintJob> printQueue = new LinkedList<PrintJob>();
	/**
	 * Points to the head job while its controller runs; removePrintJob and purgeAllJobs clear it
	 * to mark the running job as cancelled.
	 */
	private static volatile PrintJob currentJob = null;
	/**
	 * Each handler gets every status code that the controller reports.
	 */
	private static HashSet<Handler> printStatusHandlers = new HashSet<Handler>();
	private static boolean waitingForFirmwareUpdateConfirmation = false;
	/**
	 * Set when the user confirms a firmware update; while it stays true, checkPrintQueue keeps
	 * waiting after the controller has ended, until updateFinished clears it or the timeout runs
	 * out.
	 */
	private static volatile boolean updatingFirmware = false;

	public static boolean isWaitingForFirmwareUpdateConfirmation() {
		return waitingForFirmwareUpdateConfirmation;
	}
	
	/**
	 * True while jobs are queued, a job is active, or a controller still exists, even if that
	 * controller has already ended.
	 */
	public static boolean isBusy() {
		if( printQueue.size() > 0 || currentJob != null || pc != null) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Setting updatingFirmware before resuming makes checkPrintQueue wait for updateFinished once
	 * the controller thread returns.
	 */
	public static void doFirmwareUpdateContinue() {
		waitingForFirmwareUpdateConfirmation = false;
		if(pc != null){
			updatingFirmware = true;
	    	pc.resumeFirmwareUpdate();
	    }
	}
	
	/**
	 * Clears the pending confirmation and stops the controller, so the worker thread moves on to
	 * the next job.
	 */
	public static void stopFirmwareUpdateContinue() {
		waitingForFirmwareUpdateConfirmation = false;
		if(pc != null) {
			pc.forceStop();
		}
	}
	
	public static void registerPrintStatusHandler(Handler handler) {
    	printStatusHandlers.add(handler);
    }

    public static void unRegisterPrintStatusHandler(Handler handler) {
    	printStatusHandlers.remove(handler);
    }

    /**
     * Built with no Looper argument, so it is bound to the thread that creates the service. Status
     * 0 is also sent by the queue methods as a "queue changed" signal.
     */
    public Handler printControllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// status 2: the printer waits for the firmware update to be confirmed
        	if(msg.what == 2) {
        		waitingForFirmwareUpdateConfirmation = true;
        	}
			for (Handler handler : printStatusHandlers) {
				handler.sendEmptyMessage(msg.what);
			}
			showNotification();
		}
    };
	
	/**
	 * Polls the queue for as long as the service is active; checkPrintQueue blocks until a whole
	 * job is done, so jobs never overlap.
	 */
	public class PrintThread extends Thread{

		@Override
		public void run() {
			try{
				while(serviceActive){
					checkPrintQueue();
					// The 5 ms pause keeps an empty queue from spinning the CPU.
					Thread.sleep(5);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    	PrintService getService() {
            // Return this instance so clients can call public methods
            return PrintService.this;
        }
    }

    /**
     * This method gets control after bindService(Intent, ServiceConnection, int).
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Publishes the instance before starting the worker thread, because checkPrintQueue uses
     * printService for the system service and the handler.
     */
    @Override
    public void onCreate() {
    	printService = this;
    	serviceActive = true;
    	PrintThread pThread = new PrintThread();
    	pThread.start();

    	serviceActive = true;
    	
    	
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PrintService", "Received start id " + startId + ": " + intent);
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("PrintService", "Destroy called");
        try{
        	if(pc != null) {
        		pc.stopThread = true;
        		// Waits for the controller thread to notice stopThread and return before the
        		// references are cleared.
        		pc.join();
        		pc = null;
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        hideNotification();
    	printService = null;
        // The worker loop ends only after its current checkPrintQueue call returns.
        serviceActive = false;
    }
    
    public void showNotification() {
    }


    
    public void hideNotification() {
    }
    
    public static boolean printInProgress(){
    	return printIsInProgress;
    }
    
    /**
     * Cancelling the running job clears currentJob, so checkPrintQueue skips the file delete, and
     * sets stopThread to end the controller; the queue entry is then removed by checkPrintQueue
     * through its saved headJob. Other jobs are removed from the queue directly.
     */
    public static void removePrintJob(PrintJob job){
    	try {
    		if(job == currentJob) {
    			currentJob = null;
    			if(pc != null) {
    				pc.stopThread = true;
    			}
    		}else{
    			synchronized (printQueue) {
    				printQueue.remove(job);
    			}
    		}
    		// Code 0 only tells the registered handlers to refresh.
    		printService.printControllerHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * After this, checkPrintQueue no longer finds its job in the queue when it removes it.
     * Errors here are dropped silently.
     */
    public static void purgeAllJobs() {
    	try {
			synchronized (printQueue) {
				printQueue.clear();
			}
			currentJob = null;
			if(pc != null) {
				pc.stopThread = true;
			}
			printService.printControllerHandler.sendEmptyMessage(0);
		} catch (Exception e) {
		}
    }
    
    
    
    /**
     * Does not set a checksum, so whether the job is treated as a firmware update depends on
     * PrintJob's default value.
     */
    public static void addPrintJob(String filePath, int numCopies, P2PService.PrinterDevice printer){
    	PrintJob job = new PrintJob();
    	job.fileName = filePath;
    	job.numCopies = numCopies;
    	job.address = printer.address;
    	job.connectionType = printer.connectionType;
    	job.bluetoothDevice = printer.bluetoothDevice;
    	synchronized (printQueue) {
    		printQueue.add(job);
    	}
    	printService.printControllerHandler.sendEmptyMessage(0);
    	Log.d("test","adding job to queue " + filePath + ", " + numCopies + ", " + printer.address);
    }
    
    /**
     * A checksum of 0 or more makes checkPrintQueue prepare the controller for a firmware update.
     */
    public static void addFirmwareUpdateJob(String filePath, int checkSum, P2PService.PrinterDevice printer){
    	PrintJob job = new PrintJob();
    	job.fileName = filePath;
    	job.checksum = checkSum;
    	job.address = printer.address;
    	job.connectionType = printer.connectionType;
    	job.bluetoothDevice = printer.bluetoothDevice;
    	synchronized (printQueue) {
    		printQueue.add(job);
    	}
    	printService.printControllerHandler.sendEmptyMessage(0);
    	Log.d("test","adding firmware update job to queue " + filePath + ", " + checkSum + ", " + printer.address);
    }
    
    /**
     * When no controller exists, the null access is caught and the call does nothing.
     */
    public static void sendResume(){
    	try{
    		pc.sendResume = true;
    	}catch(Exception e){
    		
    	}
    }

    public static void sendCancel(){
    	try{
    		pc.forceStop();
    	}catch(Exception e){
    		
    	}
    }

    public static Queue<PrintJob> getPrintQueue() {
    	return printQueue;
    }

    public static PrintJob getCurrentJob() {
    	return currentJob;
    }

    /**
     * Returns the plain "printing" text for a null job or for any status that is not matched
     * below.
     */
    public static String getStatusTextForJob(Context context, PrintJob job) {
    	String statusText = context.getString(R.string.printing);
    	
		if(job != null) {
			switch(job.currentStatus) {
				case PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK:
					// The float cast keeps the fraction: 3000 of 12000 bytes gives 0.25 × 100 =
					// 25.
					int percentage = (int) ((float) job.dataTransferred / job.dataTotalSize * 100);
					statusText = context.getString(R.string.updating_firmware) + job.extraInfo + ". " + context.getString(R.string.transferring) + " (" + percentage + "%)";
					break;
				case PrintController.PPVP_CMD_PREHEATING:
					// Shows the high temperature text only when the first parameter is greater
					// than the second; otherwise the default text is kept.
					if(job.statusParam1 > job.statusParam2) {
						statusText = context.getString(R.string.temperature_high);
					}
					break;
				case PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS:
					if(job.statusParam1 == 2) {
						statusText = "Update failed. Please check connection.";
					}else if(job.statusParam1 == 1) {
						statusText = context.getString(R.string.success) + ", " + context.getString(R.string.restart_printer);
					}else {
						statusText = context.getString(R.string.updating_firmware);
					}
					break;
				case PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA:
					percentage = (int) ((float) job.dataTransferred / job.dataTotalSize * 100);
					statusText = context.getString(R.string.transferring) + " (" + percentage + "%)";
					break;
				case PrintController.PPVP_CMD_STATUS:
					if(job.statusParam1 == 1) {
						statusText = context.getString(R.string.starting_print);
					}else if(job.statusParam1 == 2) {
						statusText = context.getString(R.string.transferring);
					}else if(job.statusParam1 == 3) {
						statusText = context.getString(R.string.printing) + " " + job.statusParam2 + "/" + job.numCopies;
						try {
							// Byte 7 picks the ribbon colour: 0 to 3 give yellow, magenta, cyan
							// and overcoat, and 4 or any other value gives yellow. If currentData
							// is null or too short, the catch keeps the text set just above.
							byte ribbon = job.currentData[7];
							switch(ribbon) {
								case 0:
									statusText = context.getString(R.string.printing_yellow) + " " + job.statusParam2 + "/" + job.numCopies;
									break;
								case 1:
									statusText = context.getString(R.string.printing_magenta) + " " + job.statusParam2 + "/" + job.numCopies;
									break;
								case 2:
									statusText = context.getString(R.string.printing_cyan) + " " + job.statusParam2 + "/" + job.numCopies;
									break;
								case 3:
									statusText = context.getString(R.string.printing_overcoat) + " " + job.statusParam2 + "/" + job.numCopies;
									break;
								case 4:
									statusText = context.getString(R.string.printing_yellow) + " " + job.statusParam2 + "/" + job.numCopies;
									break;
								default:
									statusText = context.getString(R.string.printing_yellow) + " " + job.statusParam2 + "/" + job.numCopies;
									break;	
							}
						}catch(Exception e2) {
							
						}
					}else if(job.statusParam1 == 4) {
						// errors that ask the user to act on the printer get no "Error: " prefix
						String prefix = context.getString(R.string.error) + ": ";
						String error = "";
						// Codes 0x04 and 0x1B mean a jam, 0x2A a temperature error, and any code
						// not listed asks the user to restart the printer.
						if(job.statusParam2 == 0x04 || job.statusParam2 == 0x1B) {
							
							error = context.getString(R.string.paper_jammed) + ". " + context.getString(R.string.restart_printer);
						}else if(job.statusParam2 == 0x03 || job.statusParam2 == 0x01) {
							prefix = "";
							error = context.getString(R.string.replace_cartridge);
						}else if(job.statusParam2 == 0x14) {
							prefix = "";
							if(job.statusParam3 == 2)
								error = context.getString(R.string.replace_cartridge);
							else{
								error = context.getString(R.string.replace_cartridge);
							}
						}else if(job.statusParam2 == 0x1C) {
							prefix = "";
							error = context.getString(R.string.replace_cartridge);
						}else if(job.statusParam2 == 0x16) {
							prefix = "";
							error = context.getString(R.string.insert_cartridge);
						}else if(job.statusParam2 == 0x15) {
							prefix = "";
							error = context.getString(R.string.replace_cassette);
						}else if(job.statusParam2 == 0x17) {
							prefix = "";
							error = context.getString(R.string.insert_cassette);
						}else if(job.statusParam2 == 0x28) {
							prefix = "";
							if(job.statusParam3 == 0)
								error = context.getString(R.string.paper_tray_not_empty);
							else {
								error = context.getString(R.string.paper_tray_not_empty_confirm);
							}
						}else if(job.statusParam2 == 0x29) {
							prefix = "";
							error = context.getString(R.string.battery_low);
						}else if(job.statusParam2 == 0x2A) {
							error = context.getString(R.string.temperature_error);
						}else{
							error =  context.getString(R.string.restart_printer);
						}
						
						statusText = prefix + error;
					}else if(job.statusParam1 == 5) {
						statusText = context.getString(R.string.error) + ": " + context.getString(R.string.restart_printer) + ". Make sure cartridge is inserted fully.";
					}else if(job.statusParam1 == 6) {
						statusText = context.getString(R.string.success);
					}else if(job.statusParam1 == 9 || job.statusParam1 == 11) {
						statusText = context.getString(R.string.insert_pano_cartridge);
					}else if(job.statusParam1 == 10) {
						statusText = context.getString(R.string.replace_cartridge);
					}
					break;
				
			}
		}
    	
    	
    	return statusText;
    }
    
    public static void updateFinished() {
    	updatingFirmware = false;
    }
    
    /**
     * Handles at most one job per call and returns after it ends. It returns false when an
     * exception occurs, after removing the job and releasing the wake lock.
     */
    public static boolean checkPrintQueue(){
    	
    	PrintJob headJob = null;
    	PowerManager.WakeLock wl = null;
    	try{
	    	synchronized (printQueue) {
	    		// The job is peeked, not polled, so getPrintQueue still shows it while it prints.
	    		headJob = printQueue.peek();
	    	}
	    	currentJob = headJob;
	    	
	    	if(currentJob != null){
	    		printIsInProgress = true;
	    		DeviceButtonListener.pauseListening();
	    		
	    		PowerManager pm = (PowerManager) printService.getSystemService(Context.POWER_SERVICE);
	    		// A partial wake lock keeps the CPU running while the screen is off, so the
	    		// transfer is not suspended.
	    		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
	    		wl.acquire();
	    		Log.d("test","printing " + currentJob.fileName + ", " + currentJob.numCopies + ", " + currentJob.address);
	    		byte[] data = Utils.readFile(currentJob.fileName);
	    		
	    		// print now
	    		pc = new PrintController(printService, currentJob, printService.printControllerHandler, data);
	    		
	    		// Must be called before start so that the controller runs in firmware mode.
	    		if(currentJob.checksum > -1) {
	    			pc.prepareUpdateFirmware(currentJob.checksum);
	    		}

	    		pc.start();
	    		// Blocks the worker thread until the controller ends, whether it finishes, fails
	    		// or is stopped.
	    		pc.join();
	    		int timeoutCount = 1200;	// about 20 min

	    		try {
					if (currentJob.connectionType == 3)
						timeoutCount = 600;	// about 10 minutes for connection type 3
				} catch (Exception e) { }
	    		// Sleeps in 1 s steps: 1200 steps is about 20 minutes, or 600 steps for connection
	    		// type 3.
	    		while(updatingFirmware && timeoutCount > 0){
	    			Thread.sleep(1000);
	    			timeoutCount--;
	    		}

	    		// After a timeout, button listening stays paused.
	    		if(!updatingFirmware)
	    			DeviceButtonListener.resumeListening();
	    		updatingFirmware = false;
	    		pc = null;
	    		// delete the file
	    		try {
	    			// currentJob is null here when removePrintJob or purgeAllJobs cancelled the
	    			// job, so a cancelled job keeps its file.
	    			if(currentJob != null && deleteAfterDone) {
	    				File f = new File(currentJob.fileName);
	    				f.delete();
	    			}
	    		} catch (Exception e) { }
	    		
	    		currentJob = null;
	    		
	    		// remove this print job
	    		try{
	    			synchronized (printQueue) {
	    				// Uses the saved headJob because currentJob may already have been cleared.
	    				printQueue.remove(headJob);
	    			}
	    		}catch(Exception e){
	    			
	    		}
	    		
	    		wl.release();
	    		
	    		printIsInProgress = false;
	    	}
    		return true;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the file is deleted whatever deleteAfterDone says, and the job is taken
			// off the queue.
			if(currentJob != null) {
				File f = new File(currentJob.fileName);
	  			f.delete();
				currentJob = null;
			}
			
			pc = null;
			if(headJob != null) {
				synchronized (printQueue) {
					printQueue.remove(headJob);
				}
			}
			if(wl != null && wl.isHeld()) {
				wl.release();
			}
			printIsInProgress = false;
    		
    		DeviceButtonListener.resumeListening();
			return false;
		}
    }
    
    /**
     * When true, the job's file is deleted after a successful run; failed runs always delete it.
     */
    public static boolean deleteAfterDone = false;
    /**
     * The active controller, or null; sendResume, sendCancel and the firmware methods act on it.
     */
    public static PrintController pc;
    
}
