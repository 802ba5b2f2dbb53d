/*
 * Small static helpers that turn signed Java bytes into unsigned ints, turn strings into ASCII
 * bytes and split one byte array into packets.
 */
package com.dravanex.scale.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class ConvertUtils {

    /**
     * 两个字节按大端转成无符号数
     */
    public static int bytes2Int(byte high, byte low) {
        // Masking with 0xFF stops sign extension: high 0x12 and low (byte) 0xFF give 0x12FF =
        // 4863, not a negative number.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int byte2Int(byte b) {
        return b & 0xFF;
    }

    public static int[] bytes2Ints(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    public static byte[] strToAscii(String str) {
        // Characters outside ASCII become the charset's replacement byte, '?'.
        return str.getBytes(Charset.forName("US-ASCII"));
    }

    /**
     * 拆包：第一包 first 个字节，之后每包 size 个字节，最后一包可以不满
     */
    public static ArrayList<byte[]> splitArray(byte[] array, int first, int size) {
        ArrayList<byte[]> chunks = new ArrayList<>();
        int from = 0;
        int length = first;
        while (from < array.length) {
            // With 10 bytes, first 4 and size 3, the chunks are [0,4), [4,7) and [7,10); an empty
            // array gives an empty list.
            int to = Math.min(from + length, array.length);
            chunks.add(Arrays.copyOfRange(array, from, to));
            from = to;
            length = size;
        }
        return chunks;
    }
}
