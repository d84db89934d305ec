package com.drasarex.sdk.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OpenglUtil {

    /**
     * A direct buffer in native byte order, as GL calls need.
     */
    public static ByteBuffer makeByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
}
