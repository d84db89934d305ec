/*
 * Base for link-specific printer discovery services. Subclasses are configured through the chained
 * addContext and addCallBack calls and then build(), and the caller switches them with
 * startDetectPrinter and stop. mServiceStatus holds 0 until a subclass sets STATUS_STARTED or
 * STATUS_STOPED.
 */
package com.gallanor.printer.device;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class DeviceDetectService {

	public static final int
			LINK_TYPE_WIFI = 1,
			LINK_TYPE_NFC = 2,
			LINK_TYPE_BLUE_TOOTH=3;
	
	public static final int
		STATUS_STARTED = 1,
		STATUS_STOPED = 2;

	protected int mLinkType;
	
	protected int mServiceStatus;

    protected WeakReference<Context> mContext;

	public int getServiceStatus(){
		return mServiceStatus;
	}

	protected DeviceDetectCallback mCallback;
	/**
	 * A null callback is ignored, so the earlier one stays in place; otherwise each call replaces
	 * the single stored callback.
	 */
	public DeviceDetectService addCallBack(DeviceDetectCallback callback) {
		if(callback != null) {
			this.mCallback = callback;
		}
		return this;
	}
	
	public DeviceDetectService addContext(Context context) {
		if(context != null) {
			this.mContext = new WeakReference<Context>(context);
		}
		return this;
	}
	
	public abstract DeviceDetectService build();
	public boolean isServiceWorking=false;

	public abstract void startDetectPrinter();

	public abstract void stop();

	public interface DeviceDetectCallback {
		public void detectedResult(List<PrintDevice> availablePrinters);
	}

}
