/*
 * Runs one session of a binary request and reply protocol with a printer over Bluetooth, an
 * accessory loopback TCP link or a direct TCP socket, covering print jobs, firmware updates,
 * directory listings, file downloads and statistics. Every message is an 8-byte header (command,
 * three parameter bytes, big-endian 32-bit payload length) followed by that many payload bytes.
 * run opens the link and then reads and dispatches incoming messages. A second output thread
 * writes the single frame that sendPPVPCommand stages in ppvpData, using ppvpLock and the
 * ppvpCommandReady flag as a one-slot mailbox. Results reach callers through the job's status
 * fields and empty messages to handler and fileSystemHandler, and both loops end once stopThread
 * is set.
 */
package com.calravio.ppvp;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs as its own thread, and the job passed in is shared state: its connectionType picks the
 * transport, and every received header overwrites its status fields.
 */
public class PrintController extends Thread {
	/**
	 * Command codes travel in byte 0 of the header; several are both sent and received, such as
	 * HELLO, CONNECT and FS_FILE_SEND_PARTIAL.
	 */
	final static public byte PPVP_CMD_ACK = 1;
	final static public byte PPVP_CMD_HELLO = 2;
	final static public byte PPVP_CMD_REQUEST_STATUS = 3;
	final static public byte PPVP_CMD_STATUS = 4;
	final static public byte PPVP_CMD_NEW_PRINT = 5;
	final static public byte PPVP_CMD_GET_FIRMWARE_CHUNK = 17;
	final static public byte PPVP_CMD_READY_TO_SEND = 7;
	final static public byte PPVP_CMD_REQUEST_PARTIAL_DATA = 8;
	final static public byte PPVP_CMD_SEND_PARTIAL_DATA = 9;
	final static public byte PPVP_CMD_CANCEL_PRINT = 10;
	final static public byte PPVP_CMD_RESUME_PRINT = 11;
	final static public byte PPVP_CMD_GET_LOGS = 32;
	final static public byte PPVP_CMD_SEND_LOGS = 33;
	final static public byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE = 16;
	final static public byte PPVP_CMD_SEND_FIRMWARE_CHUNK = 18;
	final static public byte PPVP_CMD_FIRMWARE_UPDATE_STATUS = 19;
	final static public byte PPVP_CMD_EASY_PRINT_PRESSED = 20;
	final static public byte PPVP_CMD_FS_DIR_OPEN = 81;
	final static public byte PPVP_CMD_FS_DIR_GET = 82;
	final static public byte PPVP_CMD_FS_FILE_OPEN = 83;
	final static public byte PPVP_CMD_FS_FILE_SEND_PARTIAL = 84;
	final static public byte PPVP_CMD_FS_ERROR = 85;
	final static public byte PPVP_CMD_GET_STATS = 112;

	
	/**
	 * Download buffer allocated at three times the listed file size when a file is opened; each
	 * partial-data reply is copied in at currentFilePtr.
	 */
	public byte[] usbFileData;
	
	/**
	 * One directory entry parsed from an FS_DIR_GET reply: 32-bit size, 16-bit date and time, and
	 * an attribute bit mask; bitmap is never set in this class.
	 */
	public class CalravioFile
	{
		public int date;
		public int time;
		public String filename;
		public int size;
		public byte attributes;
		public Bitmap bitmap = null;
		
		/**
		 * Returns only the file name, so any list of entries reads as bare names.
		 */
		@Override
		public String toString()
		{
			return filename;
		}
	}
	
	
	
	final static public byte PPVP_CMD_CHARGING_STATUS = 49;
	final static public byte PPVP_CMD_PREHEATING = 50;
	
	
	final static public byte PPVP_CMD_SETTINGS_ACK = 0x41;
	final static public byte PPVP_CMD_SETTINGS_ACK_FAILED = 0x40;
	
	
	
	/**
	 * CONNECT and DISCONNECT are exchanged with the printer, while TIMEOUT is only written locally
	 * into currentJob.currentStatus to report a lost link and is never sent.
	 */
	final static public byte PPVP_CMD_CONNECT = 100;
	final static public byte PPVP_CMD_DISCONNECT = 101;
	final static public byte PPVP_CMD_TIMEOUT = 102;
	
	public static final byte PPVP_CMD_RESET_PRINTER = 0x30;

	/**
	 * Printer states arrive in header[1] of a STATUS message; run acts on 1 (start job), 3
	 * (counters) and 6 (print finished).
	 */
	final static public byte PPVP_STATE_WAITING_FOR_DEVICE = 0;
	final static public byte PPVP_STATE_WAITING_FOR_JOB = 1;
	final static public byte PPVP_STATE_WAITING_FOR_DATA = 2;
	final static public byte PPVP_STATE_PRINTING = 3;
	final static public byte PPVP_STATE_RECOVERABLE_ERROR = 4;
	final static public byte PPVP_STATE_UNRECOVERABLE_ERROR = 5;
	final static public byte PPVP_STATE_PRINT_SUCCESS = 6;
	final static public byte PPVP_STATE_UNKNOWN = 7;
	final static public byte PPVP_STATE_CANCELLING = 8;
	final static public byte PPVP_STATE_CARTRIDGE_OLD = 9;
	final static public byte PPVP_STATE_STOP_PANORAMA = 10;
	final static public byte PPVP_ERROR_UNSUPPORTED_CARTRIDGE = 11;
	final static public byte PPVP_STATE_INSERT_CARTRIDGE = 11;
	final static public byte PPVP_STATE_SETTING_WIFI = 12;

	
	
	/**
	 * Upper limit on bytes per data chunk; the default of 0 means each chunk is sent at the size
	 * the printer asks for.
	 */
	static public int PACKET_SIZE;
	
	/**
	 * Loaded into receiveTimeOut after every chunk sent; the output loop counts it down once per
	 * pass of at least 1 ms, so 30000 allows roughly 30 seconds or more.
	 */
	static public int RECEIVE_TIMEOUT = 30000;

	/**
	 * The checksum goes out as two bytes in REQUEST_FIRMWARE_UPDATE, high then low, so only its
	 * low 16 bits count: 12231 is 0x2FC7, sent as 0x2F and 0xC7.
	 */
	public static int FIRMWARE_MAJOR_VERSION_MRVL = 1;
	public static int FIRMWARE_MINOR_VERSION_MRVL = 3;
	public static int FIRMWARE_MRVL_CHECKSUM = 12231;
	
	Context context = null;
	Handler handler = null;
	byte[] fileData = null;
	InputStream istream  = null;
    OutputStream ostream  = null;
    PrintJob currentJob = null;
    Thread outputThread = null;
    Thread serverThread = null;
	
    /**
     * Counts consecutive socket read timeouts and is reset whenever any message arrives.
     */
    int timeoutCount = 0;
    /**
     * Set by callers; the output thread sends RESUME_PRINT once the frame slot is empty and clears
     * the flag.
     */
    public boolean sendResume = false;
    
    /**
     * Sent as param2 of NEW_PRINT.
     */
    int panoramaMode = 0;
    boolean idphotoMode = false;
    boolean resumePrintAfterInsertCartridge = false;
    /**
     * While true, the read loop only sleeps in 500 ms steps and reads nothing;
     * resumeFirmwareUpdate clears it.
     */
    boolean waitingForConfirmation = false;
    /**
     * When true, a ready status does not start the print job, leaving the session free for file
     * system requests.
     */
    public boolean fileSystemMode = false;
    
	public boolean isRunning()
	{
		return !stopThread;
	}
	
	/**
	 * Setting stopThread ends both loops; for non-Bluetooth links the streams and socket are also
	 * closed so a blocked read or write fails at once. Each close has its own try so one failure
	 * does not skip the rest, and the Bluetooth socket is left to BTHandler.
	 */
	public void forceStop()
	{
		stopThread = true;
		
		// connection type 3 is Bluetooth
		if(currentJob.connectionType != 3)
		{
			try 
			{
				ostream.close();
			}
			catch(Exception ex){}
			
			try
			{
				istream.close();
			}
			catch(Exception ex){}
			
			try 
			{
				clientSocket.close();
			}
			catch(Exception ex){}
		}
	}
	
	private Socket clientSocket = null;
	/**
	 * fileData is the image served in chunks, either a print job or a firmware image; null means a
	 * ready status starts nothing.
	 */
	public PrintController(Context _context, PrintJob job, Handler _handler, byte[] _fileData)
	{
		this.context = _context;
		this.handler = _handler;
		this.fileData = _fileData;
		this.currentJob = job;
		this.wifiOnly = false;
	}
	
	public void setWiFiOnly()
	{
		this.wifiOnly = true;
	}
	
	boolean wifiOnly = false;
	/**
	 * True while ppvpData holds a frame the output thread has not written yet; volatile because
	 * the output thread reads it without taking ppvpLock.
	 */
	volatile boolean ppvpCommandReady = false;
	private final Object ppvpLock = new Object();
	byte[] ppvpData;
	/**
	 * Shared stop flag polled by both loops; nothing in this class clears it, so a stopped
	 * controller cannot run again.
	 */
	boolean stopThread = false;
	
	/**
	 * Static so it outlives this controller: set at the end of run when the Bluetooth socket is
	 * kept open, and tells the next controller to open with CONNECT.
	 */
	public static boolean sendBTConnectAgain;
	public static int batteryLevel;
	public static boolean cameraAvailable;
	/**
	 * Both stay -1 until a HELLO arrives, which also makes the end-of-run check treat the printer
	 * as old firmware.
	 */
	public static byte firmwareMajorVersion = -1;
	public static byte firmwareMinorVersion = -1;
	
	boolean isFirmware_1_0 = false;
	boolean isFirmware_1_0_finalChunk = false;
	/**
	 * Switches chunk serving from fileData to firmwareData and changes how timeouts are handled in
	 * both loops.
	 */
	boolean updateFirmware;
	byte[] firmwareData;
	/**
	 * Loads the asset only when printerType matches P2PService.printerType, sizing the buffer from
	 * available(); on a mismatch or IOException the stack trace is printed and updateFirmware is
	 * left as it was.
	 */
	public void prepareUpdateFirmware(byte printerType)
	{
		AssetManager am = context.getAssets();
		try
		{
			if(printerType == P2PService.printerType)
			{
				InputStream istream = am.open("firmware_mrvl.png");
				try
				{
					firmwareData = new byte[istream.available()];
					istream.read(firmwareData);
				}
				finally
				{
					istream.close();
				}
				updateFirmware = true;
			}
		}
		catch(IOException io)
		{
			io.printStackTrace();
		}
	}
	
	/**
	 * Replaces the static checksum for every controller and arms the update; the image itself is
	 * taken from fileData when the next ready status arrives.
	 */
	public void prepareUpdateFirmware(int checkSum)
	{
		FIRMWARE_MRVL_CHECKSUM = checkSum;
		updateFirmware = true;
	}
	
	/**
	 * Reads four bytes big-endian as unsigned, giving 0 to 4294967295; for example 00 00 01 02
	 * gives 258.
	 */
	public static long toLong(byte[] data, int offset)
	{
		long result = 0;
	
		for(int i=0; i<4; i++) {
		   result += ((long) (data[i + offset] & 0xff))<<(8 * (3-i));
		}
	
		return result;
	}
	
	/**
	 * Same layout as toLong but in an int, so a top byte of 0x80 or more gives a negative value;
	 * FF FF FF FF gives -1.
	 */
	public static int toInt(byte[] data, int offset)
	{
		int result = 0;
	
		for(int i=0; i<4; i++) {
			   result += (data[i + offset] & 0xff)<<(8 * (3-i));
			}
		
		return result;
	}
	
	int panoramaSize1;
	int panoramaSize2;
	int panoramaSize3;
	/**
	 * Each int parameter keeps only its low byte, so 300 is sent as 44.
	 */
	void sendPPVPCommand(byte cmd, int param1, int param2, int param3, int length, byte[] payload)
	{
		sendPPVPCommand(cmd, (byte)param1, (byte)param2, (byte)param3, length, payload);
	}

	/**
	 * Blocks until the output thread has written the previous frame, polling with wait(1), which
	 * releases ppvpLock between checks, and stops waiting once stopThread is set. An
	 * InterruptedException is caught below and the frame is dropped.
	 */
	void sendPPVPCommand(byte cmd, byte param1, byte param2, byte param3, int length, byte[] payload)
	{
		try
		{
			synchronized(ppvpLock)
			{
			while(ppvpCommandReady && !stopThread)
			{
				ppvpLock.wait(1);
			}
	
			// length sets both the header field and how many payload bytes are copied; with a null
			// payload the body is length zero bytes. For length 12, bytes 4 to 7 are 00 00 00 0C.
			ppvpData = new byte[8+length];
			ppvpData[0] = cmd;
			ppvpData[1] = param1;
			ppvpData[2] = param2;
			ppvpData[3] = param3;
			ppvpData[4] = (byte)(length >> (8*3));
			ppvpData[5] = (byte)(length >> (8*2));
			ppvpData[6] = (byte)(length >> 8);
			ppvpData[7] = (byte)(length);
			
			if(payload != null)
			{
				for(int i=0; i<length; i++)
				{
					ppvpData[i+8] = payload[i];
				}
			}
			
			// Set last, after the frame is complete, so the output thread never writes a
			// half-built array.
			ppvpCommandReady = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Static and taken from header[3] of HELLO; resumeFirmwareUpdate passes it on to
	 * prepareUpdateFirmware.
	 */
	static byte printerType = -1;
	/**
	 * Reloads the firmware asset, lets the read loop run again and asks for status, so the next
	 * ready status sends the firmware request.
	 */
	public void resumeFirmwareUpdate()
	{
		Log.d("test", "resumeFirmwareUpdate");
		prepareUpdateFirmware(printerType);
		this.ignoreFirmware = true;
		this.waitingForConfirmation = false;
		sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0, null);
	}
    
    /**
     * Accepts the accessory connection on server, which run has already bound with a 5 s accept
     * timeout, trying up to three times, and then closes the listener either way. If every try
     * fails clientSocket stays null, getInputStream in run throws, and the outer catch ends the
     * session.
     */
    public void startServerThread()
    {
    	serverThread = new Thread(new Runnable()
    	{
			@Override
			public void run() 
			{
				try
				{
					clientSocket = null;
					int retry = 3;
					while(retry > 0)
			    	{
						retry--;
						try
						{
							clientSocket = server.accept();
							// Linger 0 makes close reset the link at once; the 5 s read timeout
							// makes blocking reads throw SocketTimeoutException, which run counts
							// as a missed reply. accept never returns null, so a successful accept
							// always breaks.
							clientSocket.setSoLinger(true, 0);
							clientSocket.setKeepAlive(true);
							clientSocket.setTcpNoDelay(true);
							clientSocket.setSoTimeout(5000);
							Log.d("test", "Client connected!");
							if(clientSocket != null)
							{
								break;
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
			    	}
					server.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					clientSocket = null;
				}
				catch (Error e) {
					e.printStackTrace();
					clientSocket = null;
				}
			}
    	});
    	
    	serverThread.start();
    }
    
    /**
     * Receives empty messages: 1 when a listing or file completes, 5 when a thumbnail completes, 2
     * on failure or timeout, 3 if the session ends with a request pending, and 6 when refused
     * during printing.
     */
    public Handler fileSystemHandler = null;
    public List<CalravioFile> files = new ArrayList<CalravioFile>();
    String dir = "0:";
    CalravioFile file = null;
    /**
     * Write offset into usbFileData for the next received chunk.
     */
    int currentFilePtr = 0;
    
    long startTime = System.currentTimeMillis();
    boolean doGetFileSystem = false;
    boolean fileSystemGetThumbnail = false;
    
    /**
     * Only queues the request; the output thread sends it after a ready status has set
     * readyforFileGet. A null file lists dir, otherwise dir/filename is downloaded, and the call
     * throws once the controller has stopped.
     */
    public void fileSystemGet(String dir, CalravioFile file, boolean getThumbnail) throws Exception
    {
    	if(PrintService.printInProgress())
		{
			if(fileSystemHandler != null)
			{
				fileSystemHandler.sendEmptyMessage(6);
			}
			
			return;
		}
    	
    	if(stopThread)
    	{
    		throw new Exception("PrintController already stopped...");
    	}
    	
    	this.dir = dir;
		this.file = file;
		this.usbFileData = null;
		this.currentFilePtr = 0;
		// Cleared so the listing holds only this request's entries.
		this.files.clear();
		this.doGetFileSystem = true;
		this.fileSystemGetThumbnail = getThumbnail;
    }
    
    private BluetoothSocket btSocket = null;
    
    private int statusTimeout = 0;
    
    /**
     * Countdowns in output-loop passes: -1 is idle, and reaching 0 reports a failure.
     */
    int timedGetDir = -1;
    int timedGetFile = -1;
    /**
     * Static, and reset at the start of run, so a print-success status ends only a session that
     * has seen a ready status.
     */
    private static boolean readyReceived;
    boolean readyforFileGet = false;
    
    /**
     * Callers set 1; the output thread sends GET_STATS and resets it to 0, and the reply replaces
     * stats with a new object.
     */
    public int doGetStats = 0;
    public PrinterStats stats = null;
    
    /**
     * When true, read timeouts are neither counted nor answered with status requests.
     */
    public boolean ignoreTimeout = false;

	/**
	 * Static and guarded by PrintController.class because the reader reloads it while the output
	 * thread counts it down; 0 means not armed.
	 */
	private static int receiveTimeOut;
    
    
    @Override
	public void run()
    {   
    	try
    	{
    		readyforFileGet = false;
    		// connection type 3 is Bluetooth, 2 is accessory, anything else is a network socket
    		if(currentJob.connectionType == 3)
    		{
    			btSocket = BTHandler.btHandler.getBluetoothSocket();
    		}
    		else if(currentJob.connectionType == 2)
    		{
    			// The listener has to exist before AccessoryHandler.connectToServer is called so
    			// the incoming connection can be accepted; the 100 ms sleep gives the accept
    			// thread time to start, and join waits until it connects or runs out of tries.
    			int port = 56065;
	        	server = new ServerSocket(port);
	        	
	        	server.setSoTimeout(5000);
	        	
	        	startServerThread();

	        	Thread.sleep(100);
	        	
	        	AccessoryHandler.connectToServer();
	        	
	        	serverThread.join();
    		}
    		else
    		{
	    		// Direct TCP to the job's address on port 56067, with a 5 s connect timeout and
	    		// the same socket options as the accessory path.
	    		clientSocket = new Socket();
	    		
	    		InetSocketAddress addr = new InetSocketAddress(currentJob.address, 56067);
	    		
	    		clientSocket.connect(addr, 5000);
	    		
	    		clientSocket.setSoLinger(true, 0);
	    		clientSocket.setKeepAlive(true);
	    		clientSocket.setTcpNoDelay(true);
	    		clientSocket.setSoTimeout(5000);
    		}
    		
    		if(currentJob.connectionType != 3)
    		{
    			istream = clientSocket.getInputStream();
    			ostream = clientSocket.getOutputStream();
    		}
    		else
    		{
    			istream = btSocket.getInputStream();
    			ostream = btSocket.getOutputStream();
    		}

	        byte[] header = new byte[8];
	        
	        readyReceived = false;
	        
	        outputThread = new Thread()
    		{
    			@Override
    			public void run()
    			{
    				try
	    			{
    					while(!stopThread)
    					{
    						// Only the output thread empties the slot, so it may queue a frame
    						// only when the slot is already empty; otherwise sendPPVPCommand would
    						// wait on this same thread until stopThread.
    						if(doGetStats == 1)
    						{
    							synchronized(ppvpLock)
    							{
    								if(!ppvpCommandReady)
    								{
    									doGetStats = 0;
    									sendPPVPCommand(PPVP_CMD_GET_STATS, 0, 0, 0, 0, null);
    								}
    							}
    						}
    						else if(sendResume)
    						{
    							if(!ppvpCommandReady)
    							{
	    							sendResume = false;
	    							sendPPVPCommand(PrintController.PPVP_CMD_RESUME_PRINT, 0, 0, 0, 0, null);
    							}
    						}
    						
    						// The slot is cleared only after the write, so callers of
    						// sendPPVPCommand stay blocked until the earlier frame has really gone
    						// out.
    						if(ppvpCommandReady)
    						{
	    						if(currentJob.connectionType != 3)
	    						{
	    							ostream.write(ppvpData);
	    							ostream.flush();
	    						}
	    						else
	    						{
	    							// Bluetooth writes are split into chunks of at most 2048 bytes
	    							try
	    							{
	    								// endPos holds the chunk length, not an end index: a
	    								// 5000-byte frame is written as 2048, 2048 and 904 bytes.
	    								int maxTXBufFerSize = 2048;
	    								int startPos = 0;
	    								int endPos = 0;

	    								while(startPos < ppvpData.length)
	    								{
	    									if((startPos + maxTXBufFerSize) >= ppvpData.length)
	    									{
	    										endPos = ppvpData.length - startPos;
	    									}
	    									else
	    									{
	    										endPos = maxTXBufFerSize;
	    									}
	    									
	    									try
	    									{
	    										ostream.write(ppvpData, startPos, endPos);
	    										ostream.flush();
	    									}
	    									catch(Exception ex)
	    									{
	    										// A failed chunk sets the stop flags, but the
	    										// remaining chunks of this frame are still
	    										// attempted.
	    										currentJob.currentStatus = PrintController.PPVP_CMD_TIMEOUT;
	        	    							forceCloseBTSocket = true;
	        	    							stopThread = true;
	        	    							ex.printStackTrace();
	    									}
	    									
	    									Thread.sleep(1);
	    									startPos += endPos;
	    								}
	    								
	    								ostream.flush();
	    							}
	        						catch(IOException ex)
	    							{
	        							currentJob.currentStatus = PrintController.PPVP_CMD_TIMEOUT;
	        							handler.sendEmptyMessage(0);
	        							stopThread = true;
	        							forceCloseBTSocket = true;
	    							}
	        						catch(Exception ex)
	        						{
	        							ex.printStackTrace();
	        						}
	    						}
	    						
	    						ppvpCommandReady = false;
    						}
    						else if(doGetFileSystem && readyforFileGet)
    						{
								try
								{
			    					if(file == null)
			    					{
			    						// The directory path goes as a UTF-16LE payload, and the
			    						// reply has 4000 passes to arrive.
			    						byte[] buffer = dir.getBytes("UTF-16LE");
			    						Log.d("test", "Getting dir: " + buffer.length);
				    					sendPPVPCommand(PrintController.PPVP_CMD_FS_DIR_OPEN, 0, 0, 0, buffer.length, buffer);
				    					timedGetDir = 4000;
			    					}
			    					else
			    					{
			    						String fileName = dir + "/" + file.filename;
			    						byte[] buffer = fileName.getBytes("UTF-16LE");
			    						
			    						usbFileData = new byte[file.size*3];
			    						
			    						Log.d("test", "Opening file (print controller) " + fileName + " (" + file.size + " bytes)");
			    						
			    						startTime = System.currentTimeMillis();
			    						// param1 is 1 when a thumbnail was requested and 0 for the
			    						// whole file.
			    						if(!fileSystemGetThumbnail)
			    						{
			    							sendPPVPCommand(PrintController.PPVP_CMD_FS_FILE_OPEN, 0, 0, 0, buffer.length, buffer);
			    						}
			    						else
			    						{
			    							sendPPVPCommand(PrintController.PPVP_CMD_FS_FILE_OPEN, 1, 0, 0, buffer.length, buffer);
			    						}
			    						
			    						timedGetFile = 10000;
			    					}
			    					
			    					// Cleared once queued, so each fileSystemGet sends exactly one
			    					// open.
			    					doGetFileSystem = false;
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
    						}
    						
    						// Each timer fires once on reaching 0 and then rests at -1; on
    						// Bluetooth a file timeout also stops the whole session.
    						if(timedGetFile >= 0)
    						{
    							if(timedGetFile == 0)
    							{
    								// file request timed out
    								if(fileSystemHandler != null)
		    						{
		    							fileSystemHandler.sendEmptyMessage(2);
		    						}
    								
	    			            	if(currentJob.connectionType == 3)
	    			            	{
	    			            		forceStop();
	    			            	}
    							}
    							timedGetFile--;
    						}
    						
    						if(timedGetDir >= 0)
    						{
    							if(timedGetDir == 0)
    							{
    								// directory request timed out
    								if(fileSystemHandler != null)
		    						{
		    							fileSystemHandler.sendEmptyMessage(2);
		    						}
    							}
    							timedGetDir--;
    						}
    						
    						// The decrement is locked because the reader may reload the value at
    						// the same moment. The check fires at 1, once per arming: a value of
    						// 30000 set after a chunk fails after about 29999 silent passes, and
    						// it reports a firmware failure (status FIRMWARE_UPDATE_STATUS, param
    						// 2, message 1) or a plain TIMEOUT (message 0).
    						if(receiveTimeOut > 0)
    						{
    							synchronized(PrintController.class) { if(receiveTimeOut > 0) receiveTimeOut--; }
    							
    							if(receiveTimeOut == 1)
    							{
    								Log.d("test", "RECEIVE TIMEOUT");
    								
    								if(updateFirmware)
    								{
    									Log.d("test", "Firmware update failed");
    									currentJob.currentStatus = PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS;
	    								currentJob.statusParam1 = 2;
	    								updateFirmware = false;
	    								handler.sendEmptyMessage(1);
    	    							Thread.sleep(100);

    	    							firmwareData = null;
    	    							System.gc();
    								}
    								else
    								{
		    							currentJob.currentStatus = PrintController.PPVP_CMD_TIMEOUT;
		    							handler.sendEmptyMessage(0);
    								}
	    							
	    							forceCloseBTSocket = true;
	    							
	    							forceStop();
    							}
    							else if(receiveTimeOut % 1000 == 0)
    							{
    								Log.d("test", "Timeout so far: " + receiveTimeOut);
    							}
    						}
    						
    						// This sleep paces the loop, so every pass-based counter above is
    						// measured in steps of at least 1 ms.
    						Thread.sleep(1);
    					}
    					
    					// After the loop the slot is no longer drained, so the DISCONNECT frame is
    					// written directly. sendPPVPCommand does not wait here because stopThread
    					// is already set.
    					try
    					{
	    					if(currentJob.connectionType == 3)
	    					{
		    					ostream.flush();
		
		    					Log.d("test", "Sending disconnect");
		    					
		    					sendPPVPCommand(PPVP_CMD_DISCONNECT, 1, 0, 0, 0, null);
		    					ostream.write(ppvpData);
	    					}
    					}
    					catch(Exception ex)
    					{
    					}
    					
						ostream.flush();
    				}
	    			catch(Exception ex)
	    			{
	    				stopThread = true;
	    				
	    			}
    			}
    		};
    		
    		outputThread.start();
    		
    		// A new Bluetooth session starts with the socket marked reusable, and if the previous
    		// session kept it open it announces itself again with CONNECT.
    		if(currentJob.connectionType == 3)
            {
    			forceCloseBTSocket = false;
    			
    			if(sendBTConnectAgain)
    			{
    				sendPPVPCommand(PrintController.PPVP_CMD_CONNECT, 1, 0, 0, 0, null);
    			}
            }
    		
	        while(!stopThread)
	        {
	        	if(waitingForConfirmation)
	        	{
	        		Thread.sleep(500);
	        	}
	        	else
	        	{
		        	try 
		        	{
		        		// Polls available() so idle time can be counted without blocking; once any
		        		// byte is waiting, the full 8-byte header is read with blocking reads.
		        		if(istream.available() > 0)
		        		{
		        			int totalRead = 0;
		        			while(totalRead < 8)
			            	{
			        			totalRead += istream.read(header, totalRead, 8-totalRead);
			            	}
		        		}
		        		else
		        		{
		        			// Counts idle polls of at least 1 ms each: REQUEST_STATUS is sent at
		        			// 5000 and 10000, and past 15000 the link is declared lost. This runs
		        			// only when no firmware update is active and no chunk timer is armed.
		        			statusTimeout++;
		        			if(!updateFirmware && receiveTimeOut == 0)
	    					{
			        			if(statusTimeout == 5000 || statusTimeout == 10000)
			        			{
			        				sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0, null);
			        			}
			        			else if(statusTimeout > 15000)
			        			{
		        					Log.d("test", "Ping timeout");
			        				currentJob.currentStatus = PrintController.PPVP_CMD_TIMEOUT;
		        					handler.sendEmptyMessage(0);
		        					
		        					try {BTHandler.getBtHandler(context).closeSocket();} catch(Exception ex) {}
		        					
		        					stopThread = true;
		        					forceCloseBTSocket = true;
			        			}
	    					}
		        			
		        			Thread.sleep(1);
		        			continue;
		        		}
		    	        
		    	        // payload length, big endian
		    	        int size = ((header[4]&0xff)<<24)|((header[5]&0xff)<<16)|((header[6]&0xff)<<8)|(header[7]&0xff);
		    	        
		    	        // A length with the top bit set comes out negative and is treated as no
		    	        // payload.
		    	        if(size < 0)
		    	        {
		    	        	size = 0;
		    	        }
		    	        byte[] data = readPayload(istream, size);
		    	        
		    	        // Any received message resets all three timeout counters.
		    	        statusTimeout = 0;
		    	        timeoutCount = 0;
		    	        synchronized(PrintController.class) { receiveTimeOut = 0; }
		    	        
		    	        // Every header is copied into the job before dispatch, so the handler sees
		    	        // the raw command and parameters even for commands the switch ignores.
		    	        this.currentJob.currentStatus = header[0];
		    	        this.currentJob.statusParam1 = header[1];
		    	        this.currentJob.statusParam2 = header[2];
		    	        this.currentJob.statusParam3 = header[3];
		    	        currentJob.currentData = data;
		    	        
		    	        switch(header[0])
	    				{
	    					case PPVP_CMD_ACK:
	    						// Acknowledges a NEW_PRINT (code 5) by sending READY_TO_SEND,
	    						// echoing header[3].
	    						if(header[1] == 5)
	    						{
	    							sendPPVPCommand(PrintController.PPVP_CMD_READY_TO_SEND, header[3], 0, 0, 0, null);
	    							handler.sendEmptyMessage(0);
	    						}
	    						
	    						// An ACK for FS_DIR_OPEN is always handled as a failure, whatever
	    						// header[2] holds.
	    						if(header[1] == PPVP_CMD_FS_DIR_OPEN)
	    						{
		    						Log.d("test", "Failed to open dir: " + header[2]);
		    						timedGetDir = -1;
		    						if(fileSystemHandler != null)
		    						{
		    							fileSystemHandler.sendEmptyMessage(2);
		    						}
	    						}
	    						else if(header[1] == PPVP_CMD_FS_FILE_OPEN)
	    						{
	    							// A zero result opens the file and asks for the first chunk;
	    							// any other value fails the request.
	    							if(header[2] == 0)
	    							{
	    								sendPPVPCommand(PrintController.PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);
	    								break;
	    							}
	    							Log.d("test", "Failed to open file: " + header[2]);
		    						timedGetFile = -1;
		    						if(fileSystemHandler != null)
		    						{
		    							fileSystemHandler.sendEmptyMessage(2);
		    						}
	    						}
	    						else
	    						{
	    							handler.sendEmptyMessage(0);
	    						}
	    						
	    						break;
	    					case PPVP_CMD_FIRMWARE_UPDATE_STATUS:
	    						// param1 0 records the start time, 1 means finished, and other
	    						// values only refresh the UI. A finish moves on to freeing the
	    						// image, closing the accessory link and ending the session.
	    						if(header[1] == 0)
	    						{
	    							firmwareUpdateStartTime = System.currentTimeMillis();
	    							break;
	    						}
	    						else if(header[1] == 1)
	    						{
	    							// a finish reported within 5 seconds of the start is treated as a failure
	    							if(System.currentTimeMillis() - firmwareUpdateStartTime < 5000)
	    							{
	    								Log.d("test", "Firmware update failed");
	    								header[1] = 2;
	    								currentJob.statusParam1 = 2;
		    							Thread.sleep(100);
	    							}
	    						}
	    						else
	    						{
	    							handler.sendEmptyMessage(0);
	    							break;
	    						}
	    						
	    						updateFirmware = false;
	    						
	    						handler.sendEmptyMessage(1);
	    						
	    						firmwareData = null;
	    						System.gc();
	    						
	    						AccessoryHandler.close();
	    						
	    						stopThread = true;
	    						forceCloseBTSocket = true;
	    						break;
	    					case PPVP_CMD_EASY_PRINT_PRESSED:
	    						Log.d("test", "Easy print button presss event!");
	    						DeviceButtonListener.notifyEasyButtonPressed();
	    						break;
	    					case PPVP_CMD_HELLO:
	    						// header[3] carries the printer type and header[1] and header[2]
	    						// the firmware version; payload byte 0 equal to 1 marks the camera
	    						// present.
	    						Log.d("test", "Firmware type and version: " + header[3] + ", " + header[1] + ", " + header[2]);
	    						printerType = header[3];
	    						firmwareMajorVersion = header[1];
	    						firmwareMinorVersion = header[2];
	    						
    							try
    							{
		        					Log.d("test", ":: " + data[0] + ":" + data[1] + ":" + data[2]);
		        					
		        					cameraAvailable = data[0] == 1;
		        					
    								// Battery is read big-endian with a signed high byte: 01 2C
    								// gives 256 + 44 = 300. A payload that is too short throws,
    								// and the catch keeps whatever was already assigned.
    								batteryLevel = (data[1]<<8) + (data[2]&0xff);
		        					
			        				Log.d("test", "Battery level: " + batteryLevel);
    							}
    							catch(Exception ex)
    							{
    							}
	    						
	    						sendPPVPCommand(PPVP_CMD_HELLO, 1, 37, 0, 0, null);
	    						handler.sendEmptyMessage(0);
	    						break;
	    					case PPVP_CMD_STATUS:
	    						// A ready status unlocks file system requests and, unless
	    						// fileSystemMode is set, starts the job from fileData. Only the
	    						// first four of data2's twelve bytes are filled, with the
	    						// big-endian length: 1000000 becomes 00 0F 42 40. NEW_PRINT sends
	    						// all twelve, and the firmware request sends only those four.
	    						if(header[1] == 1)
	    						{
		    						readyReceived = true;
		    						readyforFileGet = true;
		    						
		    						if(this.fileData != null && !fileSystemMode)
		    						{
	    								byte[] fileData = this.fileData;
	    								
	    								Log.d("test", "Starting new print job of size " + fileData.length);
	    								currentJob.dataTotalSize = fileData.length;
	    								
	    								byte[] data2 = new byte[12];
	    								data2[0] = (byte)(fileData.length>>(8*3));
	    								data2[1] = (byte)(fileData.length>>(8*2));
	    								data2[2] = (byte)(fileData.length>>8);
	    								data2[3] = (byte)fileData.length;
	    								
	    								if(!updateFirmware)
	    								{
	    									sendPPVPCommand(PrintController.PPVP_CMD_NEW_PRINT, this.currentJob.numCopies, panoramaMode, 0, data2.length, data2);
	    								}
	    								else
	    								{
	    									firmwareData = fileData;
	    									sendPPVPCommand(PrintController.PPVP_CMD_REQUEST_FIRMWARE_UPDATE, (byte)(FIRMWARE_MRVL_CHECKSUM>>8), (byte)(FIRMWARE_MRVL_CHECKSUM), 0, 4, data2);
	    								}
		    						}
	    						}
	    						else if(header[1] == 3)
	    						{
		    						// Counters status: header[2] holds copies printed, payload
		    						// bytes 0 to 3 paperValue, byte 4 the calculated count, byte 5
		    						// the counted one, and an optional byte 6 the cartridge type.
		    						if(data.length > 0)
		    						{
			    						currentJob.numCopiesPrinted = header[2];
			    						currentJob.paperCountCounted = data[5];
			    						currentJob.paperCountCalculated = data[4];
			    						currentJob.paperValue = toInt(data, 0);
			    						
			    						try
			    						{
			    							currentJob.cartridgeType = data[6];
			    						}
			    						catch(Exception ex)
			    						{
			    							
			    						}
		    						}
	    						}
	    						else if(header[1] == 6 && readyReceived)
	    						{
	    							// The 1 s sleep leaves the output thread time to write the ACK
	    							// before stopThread ends both loops.
	    							handler.sendEmptyMessage(0);
	    							sendPPVPCommand(PPVP_CMD_ACK, 0, 0, 0, 0, null);
	    							
	    							Thread.sleep(1000);
	    							Log.d("test", "PPVP_STATE_PRINT_SUCCESS received!");
	    							this.stopThread = true;
	    							break;
	    						}
	    						handler.sendEmptyMessage(0);
	    						break;
	    					case PPVP_CMD_FS_DIR_GET:
	    						// Each record is a 2-byte big-endian name length in bytes, the
	    						// UTF-16LE name, a 4-byte size, a 2-byte date, a 2-byte time and 1
	    						// attribute byte, so a 10-byte name makes a 21-byte record. A
	    						// non-empty reply asks for the next batch, and an empty one
	    						// completes the listing.
	    						int cnt = 0;
	    						while(true)
	    						{
	    							if(cnt >= data.length)
	    							{
	    								// an empty reply ends the listing, otherwise ask for more
	    								if(size != 0)
	    			    				{
	    			    					sendPPVPCommand(PPVP_CMD_FS_DIR_GET, 0, 0, 0, 0, null);
	    			    				}
	    			    				else
	    			    				{
	    			    					if(fileSystemHandler != null)
		    								{
	    			    						fileSystemHandler.sendEmptyMessage(1);
		    								}
	    			    				}
	    								
	    								timedGetDir = -1;
	    								break;
	    							}
	    							
	    							CalravioFile file = new CalravioFile();
	    							int nameSize = (toUnsigned(data[cnt++])<<8) + toUnsigned(data[cnt++]);
	    							String name;
	    							try
	    							{
	    								// If the name cannot be built, a placeholder is used and
	    								// parsing still skips nameSize bytes.
	    								name = new String(data, cnt, nameSize, "UTF-16LE");
	    							}
	    							catch(Exception ex)
	    							{
	    								name = "< file>";
	    								Log.d("test", "Unable to get file name: " + cnt + ", " + nameSize + ", " + data[0] + ", " + data[1]);
	    								ex.printStackTrace();
	    							}
	    							cnt += nameSize;
	    							file.filename = name;
	    							file.size = (toUnsigned(data[cnt++])<<24) + (toUnsigned(data[cnt++])<<16) + (toUnsigned(data[cnt++])<<8) + toUnsigned(data[cnt++]);
	    							file.date = (toUnsigned(data[cnt++])<<8) + (toUnsigned(data[cnt++]));
	    							file.time = (toUnsigned(data[cnt++])<<8) + (toUnsigned(data[cnt++]));
	    							file.attributes = data[cnt++];
	    							
	    							// keep only visible directories and JPEG files
	    							if((file.attributes & 2) != 2 && (file.attributes & 4) != 4 && (file.attributes & 8) != 8
	    									&& ((file.attributes & 16) == 16 || file.filename.toLowerCase() .endsWith("jpg") || file.filename.toLowerCase() .endsWith("jpeg")))
	    							{
	    								files.add(file);
	    							}
	    							
	    							Log.d("test", "Entry: " + nameSize + ": " + file.filename + "," + file.size + "," + file.date + "," + file.time + "," + file.attributes);
	    						}
	    						break;
	    					case PPVP_CMD_FS_FILE_SEND_PARTIAL:
    							// Every chunk re-arms the 10000-pass timer. A non-empty chunk is
    							// appended and the next one requested, while an empty one ends the
    							// transfer; if usbFileData is null the chunk is dropped and
    							// nothing more is requested.
    							timedGetFile = 10000;
    							if(data.length != 0)
			    				{
    								if(usbFileData != null)
    								{
	    								System.arraycopy(data, 0, usbFileData, currentFilePtr, data.length);
	    								currentFilePtr += data.length;
	    								Log.d("test", "Received " + data.length + " bytes. Total: " + currentFilePtr);
	    								sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);
    								}
			    				}
			    				else
			    				{
			    					Log.d("test", "File transfer time: " + (System.currentTimeMillis() - startTime) + "ms");
				    				timedGetFile = -1;
				    				if(fileSystemHandler != null)
		    						{
										if(!fileSystemGetThumbnail)
										{
			    							fileSystemHandler.sendEmptyMessage(1);
										}
										else
										{
											fileSystemHandler.sendEmptyMessage(5);
										}
		    						}
			    				}
	    						break;
	    					case PPVP_CMD_PREHEATING:
	    						// The handler is notified only when header[1] is greater than
	    						// header[2].
	    						if(header[1] > header[2])
	    						{
	    							handler.sendEmptyMessage(0);
	    						}
	    						break;
	    					case PPVP_CMD_CANCEL_PRINT:
	    						handler.sendEmptyMessage(0);
	    						break;
	    					case PPVP_CMD_SETTINGS_ACK_FAILED:
	    						handler.sendEmptyMessage(0);
	    						this.stopThread = true;
	    						break;
	    					case PPVP_CMD_SETTINGS_ACK:
	    						handler.sendEmptyMessage(0);
	    						this.stopThread = true;
	    						break;
	    					case PPVP_CMD_GET_STATS:
	    						// Layout: byte 0 holds OOBE, then thirteen unsigned 4-byte
	    						// big-endian counters at offsets 1 to 49, then up to 32 ASCII
	    						// bytes of serial at 53 and of SKU at 85, each cut at the first
	    						// byte that is zero or negative. A short payload is logged, and
	    						// the partly filled object is still published.
	    						PrinterStats stats = new PrinterStats();
	    						try
	    						{
	    							stats.OOBE = data[0];
	    							stats.manufactureDate = toLong(data, 1);
	    							stats.serialNumber = toLong(data, 5);
	    							stats.pagesPrinted = toLong(data, 9);
	    							stats.pagesRemaining = toLong(data, 13);
	    							stats.batteryChargeCount = toLong(data, 17);
	    							stats.batteryChargedToFullCount = toLong(data, 21);
	    							stats.hardwareErrorOutOfRibbonCount = toLong(data, 25);
	    							stats.hardwareErrorPickupCount = toLong(data, 29);
	    							stats.hardwareErrorJamCount = toLong(data, 33);
	    							stats.hardwareErrorBatteryCount = toLong(data, 37);
	    							stats.hardwareErrorPaperTrayNotClearCount = toLong(data, 41);
	    							stats.hardwareErrorPaperSensorUnexpectedCount = toLong(data, 45);
	    							stats.dataErrorCount = toLong(data, 49);
	    							
	    							int serialLength = 0;
	    							while(data[53 + serialLength] > 0 && serialLength < 32)
	    							{
	    								serialLength++;
	    							}
	    							stats.serialString = new String(data, 53, serialLength, StandardCharsets.US_ASCII);
	    							
	    							int skuLength = 0;
	    							while(skuLength < 32 && data[85 + skuLength] > 0)
	    							{
	    								skuLength++;
	    							}
	    							stats.sku = new String(data, 85, skuLength, StandardCharsets.US_ASCII);
	    						}
	    						catch(Exception ex)
	    						{
	    							ex.printStackTrace();
	    						}
	    						this.stats = stats;
	    						break;
	    					case PPVP_CMD_REQUEST_PARTIAL_DATA:
	    					case PPVP_CMD_GET_FIRMWARE_CHUNK:
	    						// The request carries the offset in bytes 0 to 3 and the size in
	    						// bytes 4 to 7, and the reply echoes header[1] and header[2]. With
	    						// offset 4096, size 4096 and PACKET_SIZE 1024, bytes 4096 to 5119
	    						// are sent and dataTransferred becomes 5120.
	    						int dataOffset = toInt(data, 0);
	    						int dataSize = toInt(data, 4);
	    						
	    						if(PrintController.PACKET_SIZE > 0 && dataSize > PrintController.PACKET_SIZE)
	    						{
	    							dataSize = PrintController.PACKET_SIZE;
	    						}
	    						
	    						byte[] sourceData = this.fileData;
   
	    						if(updateFirmware)
	    						{
	    							sourceData = firmwareData;
	    						}
	    						
	    						// Written as offset > length - size so that offset + size cannot
	    						// overflow; an out-of-range request throws IOException, and the
	    						// outer catch ends the session.
	    						if(sourceData == null || dataOffset < 0 || dataSize < 0 || dataOffset > sourceData.length - dataSize)
	    						{
	    							throw new IOException("Requested data out of range: " + dataOffset + ", " + dataSize);
	    						}
	    						
	    						byte[] result = new byte[dataSize];
   
	    						for(int i=0; i<dataSize; i++)
	    						{
	    							result[i] = sourceData[i + dataOffset];
	    						}
 
    							int cmdBytes = PPVP_CMD_SEND_PARTIAL_DATA;

	    						if(updateFirmware)
	        					{
	    							cmdBytes = PPVP_CMD_SEND_FIRMWARE_CHUNK;
	    							if(this.currentJob.connectionType == 3)
	    							{
	    								// With 4096-byte chunks the total after 25 chunks is
	    								// exactly 102400, which is not over the limit, so the
	    								// pause on this reader thread comes after the 26th chunk
	    								// at 106496.
	    								firmwareSendSleepCount += dataSize;
	    								
	    								// pause after every 100 KB sent over Bluetooth
	    								if(firmwareSendSleepCount > 1024*100)
	    								{
	    									Log.d("test", "Firmware sent " + firmwareSendSleepCount + "bytes");
	    									try
	    									{
	    										Thread.sleep(500);
	    									}
	    									catch(Exception ex)
	    									{
	    										
	    									}
	    									firmwareSendSleepCount = 0;
	    									
	    								}
	    							}
	        					}
	    						
	    						sendPPVPCommand((byte)cmdBytes, header[1], header[2], 0, result.length, result);
   
    							currentJob.dataTransferred = dataOffset + dataSize;
							
    							handler.sendEmptyMessage(0);
	    						
	    						// Armed after each chunk so the output thread can detect a
	    						// transfer that stalls.
	    						synchronized(PrintController.class) { receiveTimeOut = RECEIVE_TIMEOUT; }
	    						
	    						Thread.sleep(1);
	    						break;
	    					case PPVP_CMD_DISCONNECT:
	    						Log.d("test", "Disconnect received");
	    						
	    						stopThread = true;
	    						forceCloseBTSocket = true;
	    						break;
	    					// The printer's CONNECT is answered with CONNECT, param1 1.
	    					case PPVP_CMD_CONNECT:
	    						sendPPVPCommand(PPVP_CMD_CONNECT, 1, 0, 0, 0, null);
	    						break;
	    						
	    				}
		    	        
		    	        Thread.sleep(1);
		    	        continue;
	    			}
		        	catch(SocketTimeoutException ste)
		        	{
		        	}
		        	
		        	if(ignoreTimeout)
		        	{
		        		continue;
		        	}
		        	
		        	// Normally up to three timeouts are answered with REQUEST_STATUS and the
		        	// fourth stops the session; during a firmware update or a confirmation wait up
		        	// to 30 are allowed.
		        	timeoutCount++;
		        	
		        	if(!updateFirmware && !waitingForConfirmation)
		        	{
		        		Log.d("test", "TIMEOUT " + timeoutCount);
			        	if(timeoutCount > 3)
			        	{
			        		stopThread = true;
			        		continue;
			        	}
			        	
			        	Log.d("test", "Rquesting status : " + timeoutCount);
			        	sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0, null);
			        	Thread.sleep(1);
		        	}
		        	else 
		        	{
		        		if(timeoutCount > 3*10)
		                {
		                	stopThread = true;
		                }
		        	}
	        	}
	        }
		}
		catch(Exception ex)
		{
			stopThread = true;
			ex.printStackTrace();
		}
		
		// A file or directory request still pending at the end is reported with message 3.
		if((timedGetFile >= 0 || timedGetDir >= 0) && fileSystemHandler != null)
		{
			fileSystemHandler.sendEmptyMessage(3);
		}
		
    	if(updateFirmware)
    	{
    		PrintService.updateFinished();
    		PrintService.purgeAllJobs();
    	}
    	
    	readyforFileGet = false;
		
    	Log.d("test", "Joining output thread");
    	// The join makes the output thread finish, including its final Bluetooth DISCONNECT,
    	// before the streams are closed below.
    	stopThread = true;
    	try
    	{
    		outputThread.join();
    	}
    	catch(Exception ex)
    	{
    		
    	}
		
    	// Only socket streams are closed here; Bluetooth streams stay with BTHandler's socket.
    	if(currentJob.connectionType != 3)
    	{
	    	try 
			{
				ostream.close();
			}
			catch(Exception ex){}
			
			try
			{
				istream.close();
			}
			catch(Exception ex){}
    	}
    	
    	// Cleared first, and set again below only when the Bluetooth socket is kept open.
    	sendBTConnectAgain = false;
    	
		try 
		{
			if(currentJob.connectionType == 3)
			{
				// firmware 14.3 and later keeps the Bluetooth socket open for reconnecting
				if(!forceCloseBTSocket && firmwareMajorVersion >= 14)
				{
					// For example 14.2 closes the socket while 14.3 and 15.0 keep it; 13.x, a
					// printer that never sent HELLO (-1), or any forced close always closes it.
					if(firmwareMajorVersion != 14 || firmwareMinorVersion >= 3)
					{
						sendBTConnectAgain = true;
					}
					else
					{
						BTHandler.getBtHandler(context).closeSocket();
					}
				}
				else
				{
					BTHandler.getBtHandler(context).closeSocket();
				}
			}
			else
			{
				clientSocket.close();
			}
		}
		catch(Exception ex){}
		
		if(P2PService.useAccessoryMode)
		{
			AccessoryHandler.close();
		}
		
        // The final message 0 reaches the handler on every exit path.
        handler.sendEmptyMessage(0);
    }
    
    /**
     * Static, so the byte count toward the next 500 ms pause carries over between controllers.
     */
    private static int firmwareSendSleepCount;
    
    long firmwareUpdateStartTime = 0;
    
	/**
	 * Converts a signed byte to 0 to 255, so -1 becomes 255.
	 */
	int toUnsigned(byte value)
	{
		return value&(0xff);
	}
	
	/**
	 * Starts with at most 64 KB and doubles up to size as data arrives, so a large declared length
	 * is not allocated all at once; 200000 grows 65536, then 131072, then 200000. It returns
	 * exactly size bytes, an empty array for 0, and throws EOFException if the stream ends first.
	 */
	private static byte[] readPayload(InputStream in, int size) throws IOException
	{
		byte[] data = new byte[Math.min(size, 65536)];
		int totalRead = 0;
		while(totalRead < size)
		{
			if(totalRead == data.length)
			{
				data = Arrays.copyOf(data, (int)Math.min((long)data.length * 2, size));
			}
			int read = in.read(data, totalRead, data.length - totalRead);
			if(read < 0)
			{
				throw new EOFException();
			}
			totalRead += read;
		}
		return data;
	}
	
	/**
	 * Listener bound for the accessory link; the accept thread closes it after accepting or giving
	 * up.
	 */
	ServerSocket server = null;
	boolean ignoreFirmware =false;
	/**
	 * Set by every error or disconnect path, and decides at the end of run whether the Bluetooth
	 * socket is closed or kept for the next session.
	 */
	boolean forceCloseBTSocket = false;
}
