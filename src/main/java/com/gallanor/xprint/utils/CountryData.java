/*
 * Plain holder for four strings: code, en_us, zh_hans and nation_code.
 */
package com.gallanor.xprint.utils;

public class CountryData {

    public String code;
    public String en_us;
    public String zh_hans;
    public String nation_code;
}
