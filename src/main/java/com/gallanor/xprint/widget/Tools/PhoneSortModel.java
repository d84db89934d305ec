/*
 * Adds to PhoneModel the sortLetters read by PhoneComparator and a spelling token that starts out
 * empty.
 */
package com.gallanor.xprint.widget.Tools;

public class PhoneSortModel extends PhoneModel {


	public String sortLetters;  //显示数据拼音的首字母
	public PhoneSortToken sortToken = new PhoneSortToken();


	
	public PhoneSortModel(String phoneName,String phoneNumber, String phoneSortKey, boolean phoneStatus){
		
		super(phoneName,phoneNumber, phoneSortKey, phoneStatus);
	
	}

}
