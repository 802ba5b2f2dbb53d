/*
 * Builds scale command frames with a one-byte or two-byte length and a trailing checksum. Worked
 * example: buildResponse(2, 0x10) gives [0x1F, 0x05, 0x02, 0x10, 0x36], because
 * 0x1F+0x05+0x02+0x10 = 0x36.
 */
package com.dravanex.scale.decoder;

/**
 * 组包：[命令, 总长度, 序号, 数据..., 校验和]，校验和是前面所有字节之和的低字节
 */
public class CmdBuilder {

    /**
     * APP 对秤端结果帧的应答命令
     */
    public static final int CMD_RESPONSE = 0x1F;

    public static byte[] buildCmd(int cmd, int seq, int... values) {
        byte[] data = new byte[values.length + 4];
        data[0] = (byte) cmd;
        // The length counts the whole frame, command and checksum included. The cast keeps only
        // the low byte, so frames over 255 bytes need buildExtendedCmd.
        data[1] = (byte) data.length;
        data[2] = (byte) seq;
        for (int i = 0; i < values.length; i++) {
            data[3 + i] = (byte) values[i];
        }
        data[data.length - 1] = checksum(data, data.length - 1);
        return data;
    }

    /**
     * 应答帧，数据是被应答的命令
     */
    public static byte[] buildResponse(int seq, int cmd) {
        return buildCmd(CMD_RESPONSE, seq, cmd);
    }

    /**
     * 长度占两个字节（大端）的帧：[命令, 长度高, 长度低, 序号, 数据..., 校验和]
     */
    public static byte[] buildExtendedCmd(int cmd, int seq, int[] values) {
        byte[] data = new byte[values.length + 5];
        data[0] = (byte) cmd;
        // Big-endian length. For example, a 300-byte frame writes 0x01 then 0x2C.
        data[1] = (byte) (data.length >> 8);
        data[2] = (byte) data.length;
        data[3] = (byte) seq;
        for (int i = 0; i < values.length; i++) {
            data[4 + i] = (byte) values[i];
        }
        data[data.length - 1] = checksum(data, data.length - 1);
        return data;
    }

    private static byte checksum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            // Masking makes each byte count as 0 to 255 rather than a negative value, and the
            // final cast keeps sum mod 256.
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }
}
