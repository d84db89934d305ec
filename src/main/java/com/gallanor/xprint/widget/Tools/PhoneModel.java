/*
 * Holds one contact entry: its name, number, sort key, an icon slot and a registration flag. The
 * constructor also keeps a copy of the number with separators removed.
 */
package com.gallanor.xprint.widget.Tools;

import android.graphics.drawable.Drawable;

public class PhoneModel {

	//联系人ｉｃｏｎ
	public Drawable contactPhoto = null;

	//联系人名称
	public String phoneName = null;
	
	//联系人电话号码
	public String phoneNumber = null;
	
	//简单纯电话号码
	public String simplePhoneNumber = null;
	
	//电话簿排序关键字
	public String phoneSortKey = null;

	//电话是否已经注册
	public boolean phoneStatus = true;

	public PhoneModel(String phoneName,String phoneNumber, String phoneSortKey, boolean phoneStatus){
		
		this.phoneName = phoneName;
		this.phoneNumber = phoneNumber;
		this.phoneSortKey = phoneSortKey;
		this.phoneStatus = phoneStatus;
		if (phoneNumber != null){
			// Every hyphen and whitespace character is stripped, so "138-0000 1111" becomes
			// "13800001111". A null number leaves simplePhoneNumber null.
			this.simplePhoneNumber = phoneNumber.replaceAll("\\-|\\s","");
		}
	}
}
