/*
 * Data holder whose nested content object carries group1 and filename strings.
 */
package com.gallanor.xprint.utils;

public class ArUploadData {
    public Content content;

    class Content{
        public String group1;
        public String filename;
    }
}
