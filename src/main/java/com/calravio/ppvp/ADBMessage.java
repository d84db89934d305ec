/*
 * Holds one message record: a command, two arguments, a payload length and a copy of the payload,
 * with the check and magic fields zeroed.
 */
package com.calravio.ppvp;

class ADBMessage{
	    int command;         // command identifier constant
	    int arg0;            // first argument
	    int arg1;            // second argument
	    int data_length;     // length of payload
	    int data_check;
	    int magic;
	    byte []data;

	    public ADBMessage(int cmd, int a0, int a1, int length, byte[] dat) {
	        command = cmd;
	        arg0 = a0;
            arg1 = a1;
	        data_length = length;
	        data_check = 0;
	        magic = 0;
	        // Copies exactly length bytes, so dat must hold at least that many or the loop throws.
	        data = new byte[length];
	        for(int i = 0; i < length; i++)
	        	data[i] = dat[i];
	    }
	}
