package com.lorvovo.btx6library.protocol;

import android.text.TextUtils;

import com.lorvovo.btx6library.service.BTService;

/**
 * DeviceInfo.java
 * 数据处理
 *
 */

public class DeviceInfo {
    /**
     * Parser state is static and kept across calls, so one frame may arrive over several reads.
     */
    private static ReceiveState receiveState = ReceiveState.ReceivePCState_Header_HighByte;
    private static ConvertState convertState = ConvertState.Convert_Invalid;
    /**
     * Holds one raw frame: AA BB, length high, length low, device type, command high, command low,
     * data, checksum, then AB.
     */
    private byte[] buffer = new byte[250];//数据缓存区250
    private BTService service;
    /**
     * Counts the two length bytes, the device type, both command bytes and the data. A value of 5
     * means no data; 7 means 2 data bytes.
     */
    private static int expectedLength = 0;//期望长度
    private static int index = 0;
    private static byte[] payload = new byte[242];//数据区 242 = 250 - 8

    private static byte frameMarker;//包头
    private static int frameLength;//发送数据总长度
    private static byte deviceType;//设备类型
    private static int commandCode;//指令
    private static int dataLength;//数据区长度 242 = 250 - 8
    private static byte checksum;//校验
    private static byte endMarker;//包尾
    private static PacketState packetState;
    public static volatile int counter = 0;
    public static volatile int mode = 0;
    //判别是否需要的气体种类
    public static String firstValue = "";//气体1
    public static String secondValue = "";//气体2
    public static String thirdValue = "";//气体3
    public static String firstKey = "";//设置气体1
    public static String secondKey = "";//设置气体2
    public static String thirdKey = "";//设置气体3
    private String storedFirst;
    private String storedSecond;
    private String storedThird;

    public DeviceInfo(BTService service) {
        this.service = service;

    }
    public static synchronized  void resetCounter(){
        counter=0;
    }
    public static synchronized int getCounter() {
        return counter;
    }
    //异或校验
    private static byte xorChecksum(byte[] data, int length) {
        int index = 0;
        byte acc = data[index++];
        int cnt = length - 1;
        for (; cnt > 0; cnt--)
            acc = (byte) (acc ^ data[index++]);
        return acc;
    }
    //转义还原
    private static byte Decode(byte src) {
        if (convertState == ConvertState.Convert_Valid) {
            convertState = ConvertState.Convert_Invalid;
            if (src == 0) {
                return (byte) 0xaa;
            } else {
                receiveState = ReceiveState.ReceivePCState_Error;
                return 0;
            }
        }
        return src;
    }

    /**
     * Feeds one byte to the frame state machine; any error drops the partial frame and waits for
     * the next AA.
     */
    public void receive(byte recvdata) {
        switch (receiveState) {
            case ReceivePCState_Header_HighByte:

                if (recvdata == (byte) 0xaa) {
                    index = 0;
                    buffer[index++] = recvdata;
                    receiveState = ReceiveState.ReceivePCState_Header_LowByte;
                }
                break;
            case ReceivePCState_Header_LowByte:
                if (recvdata == (byte) 0xbb) {
                    buffer[index++] = recvdata;
                    receiveState = ReceiveState.ReceivePCState_FrameLen_HighByte;
                } else if (recvdata == (byte) 0xaa) {
                    //判断头接收成功连续两次发送AA  重新接器
                    buffer[0] = recvdata;
                    index = 1;
                    receiveState = ReceiveState.ReceivePCState_Header_LowByte;
                }
                else {
                    receiveState = ReceiveState.ReceivePCState_Error;
                }

                break;
            case ReceivePCState_FrameLen_HighByte:
                buffer[index++] = recvdata;
                // This byte and the next one form the length, high byte first.
                expectedLength = recvdata;
                receiveState = ReceiveState.ReceivePCState_FrameLen_LowByte;
                break;
            case ReceivePCState_FrameLen_LowByte:
                buffer[index++] = recvdata;
                expectedLength <<= 8;
                expectedLength += (recvdata & 0xFF);
                receiveState = ReceiveState.ReceivePCState_DeviceType;
                break;
            case ReceivePCState_DeviceType:
                //转义判断
                if (recvdata == (byte) 0xaa) {
                    convertState = ConvertState.Convert_Valid;
                } else {
                    receiveState = ReceiveState.ReceivePCState_CMD_HighByte;
                    buffer[index++] = Decode(recvdata);
                }
                break;
            case ReceivePCState_CMD_HighByte:
                if (recvdata == (byte) 0xaa) {
                    convertState = ConvertState.Convert_Valid;
                } else {
                    receiveState = ReceiveState.ReceivePCState_CMD_LowByte;
                    buffer[index++] = Decode(recvdata);
                }
                break;
            case ReceivePCState_CMD_LowByte:
                if (recvdata == (byte) 0xaa) {
                    convertState = ConvertState.Convert_Valid;
                } else {
                    receiveState = ReceiveState.ReceivePCState_Data;
                    buffer[index++] = Decode(recvdata);
                //读取指令。暂时状态机中没有读取指令这一步
                    if (expectedLength == 5 && receiveState == ReceiveState.ReceivePCState_Data)
                        receiveState = ReceiveState.ReceivePCState_CS;
                }
                break;
            case ReceivePCState_Data:
                if (recvdata == (byte) 0xaa) {
                    convertState = ConvertState.Convert_Valid;
                } else {
                    receiveState = ReceiveState.ReceivePCState_Data;
                    buffer[index++] = Decode(recvdata);
                    // The buffer is full, so the frame is dropped and the parser waits for a new
                    // header.
                    if (index >= buffer.length) {
                        expectedLength = 0;
                        receiveState = ReceiveState.ReceivePCState_Header_HighByte;
                        convertState = ConvertState.Convert_Invalid;
                        index = 0;
                    }
                    // Data is complete when index reaches expectedLength plus 2, which covers the
                    // two header bytes. A bad escape has already set the error state.
                    if (receiveState == ReceiveState.ReceivePCState_Data && index >= (expectedLength + 2))
                        receiveState = ReceiveState.ReceivePCState_CS;
                }
                break;
            case ReceivePCState_CS:
                // The length must cover the five fixed bytes, and its data must fit in the
                // 242-byte payload.
                if ((expectedLength < 5) || (expectedLength - 5 > payload.length)) {
                    receiveState = ReceiveState.ReceivePCState_Error;
                    break;
                }
                byte[] temp = new byte[buffer.length - 5];
                //从buffer提取数据
                System.arraycopy(buffer, 4, temp, 0, buffer.length - 5);
                // XOR runs from the device type through the last data byte, which is
                // expectedLength minus 2 bytes. For length 7, that is buffer[4] to buffer[8].
                byte cs = xorChecksum(temp, expectedLength - 2);
                if (recvdata != cs) {
                    receiveState = ReceiveState.ReceivePCState_Error;
                    break;
                }
                checksum = recvdata;
                frameMarker = (byte) 0xbb;
                dataLength = expectedLength - 5;
                frameLength = expectedLength;
                deviceType = buffer[4];

                commandCode = (buffer[5] << 8) + buffer[6];
                if (dataLength > 0)
                    System.arraycopy(buffer, 7, payload, 0, dataLength);
                // This marks the frame for dispatch(), which handles it once and clears the mark.
                packetState = PacketState.PacketState_Dealling;
                receiveState = ReceiveState.ReceivePCState_End;
                index++;
                break;
            case ReceivePCState_End:
                // Bytes other than AB are ignored here; the buffer is cleared only once the end
                // marker arrives.
                if (recvdata == (byte) 0xab) {
                    if (index < buffer.length)
                        buffer[index] = recvdata;
                    endMarker = (byte) 0xab;
                    receiveState = ReceiveState.ReceivePCState_Header_HighByte;
                    for (int i = 0; i < buffer.length; i++)
                        buffer[i] = 0;
                    convertState = ConvertState.Convert_Invalid;
                    index = 0;
                    expectedLength = 0;
                }
                break;
            default:
                receiveState = ReceiveState.ReceivePCState_Error;
                break;
        }
        if (receiveState == ReceiveState.ReceivePCState_Error) {//错误时重新接受数据
            expectedLength = 0;
            receiveState = ReceiveState.ReceivePCState_Header_HighByte;
            convertState = ConvertState.Convert_Invalid;
            index = 0;
            for (int i = 0; i < buffer.length; i++)
                buffer[i] = 0;
        }
    }
//解析
    private void parsePacket(byte[] payload) {
        int indexTrack2 = 0;
        int indexTrack3 = 0;
        byte[] track1 = null;
        byte[] track2 = null;
        byte[] track3 = null;
        int len1 = payload[0];
        // Each length is checked before it is used as an index; if any check fails, no value is
        // changed.
        if (len1 < 0 || len1 + 1 >= payload.length)
            return;
        int len2 = payload[len1 + 1];
        if (len2 < 0 || len1 + 2 + len2 >= payload.length)
            return;
        int len3 = payload[len1 + 2 + len2];
        if (len3 < 0 || len1 + 3 + len2 + len3 > payload.length)
            return;
        indexTrack3 = payload[0] + 1 + 1 + payload[payload[0] + 1] + 1;// where track 3 starts
        indexTrack2 = payload[0] + 1 + 1;
        track1 = new byte[payload[0]];
        track2 = new byte[payload[payload[0] + 1]];
        track3 = new byte[payload[payload[0] + 1 + 1 + payload[payload[0] + 1]]];
        if (payload[0] != 0) {
            for (int i = 0, j = 1; i < payload[0]; i++, j++) {
                track1[i] = payload[j];
            }
        } else {
            for (int i = 0; i < track1.length; i++) {
                track1[i] = 0;
            }
        }
        if (payload[payload[0] + 1] != 0) {
            for (int i = 0, j = indexTrack2; i < payload[payload[0] + 1]; i++, j++) {
                track2[i] = payload[j];
            }
        } else {
            for (int i = 0; i < track2.length; i++) {
                track2[i] = 0;
            }
        }
        if (payload[payload[0] + 1 + 1 + payload[payload[0] + 1]] != 0) {
            for (int i = 0, j = indexTrack3; i < payload[payload[0] + 1 + 1 + payload[payload[0] + 1]]; i++, j++) {
                track3[i] = payload[j];
            }
        } else {
            for (int i = 0; i < track3.length; i++) {
                track3[i] = 0;
            }
        }
        // A field of one character or none leaves its value and stored copy empty.
        firstValue = storedFirst = "";
        secondValue = storedSecond = "";
        thirdValue = storedThird = "";
        // The first and last characters of each field are dropped, and a stored copy is kept for
        // compareStored.
        if (toAsciiString(track1).length() > 1) {
            firstValue = toAsciiString(track1).substring(1, toAsciiString(track1).length() - 1);
            storedFirst = firstValue;
        }
        if (toAsciiString(track2).length() > 1) {
            secondValue = toAsciiString(track2).substring(1, toAsciiString(track2).length() - 1);
            storedSecond = secondValue;
        }

        if (toAsciiString(track3).length() > 1) {
            thirdValue = toAsciiString(track3).substring(1, toAsciiString(track3).length() - 1);
            storedThird = thirdValue;

        }

        // Values are announced with message 2 only in mode 1.
        if(mode==1){
            service.handler.obtainMessage(2).sendToTarget();
        }


    }

    private static String toAsciiString(byte[] bytes) {
        StringBuilder SB = new StringBuilder();
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            chars[i] = (char) bytes[i];
        SB.append(chars);
        return SB.toString();
    }

    /**
     * Handles at most one finished frame per call, by its command code; the payload keeps the
     * bytes of the last valid frame, so it is called after each byte received.
     */
    public void dispatch() {
        if (DeviceInfo.packetState == PacketState.PacketState_Dealling) {
            DeviceInfo.packetState = PacketState.PacketState_Invaile;
            switch (DeviceInfo.commandCode) {
                case 22:

                    // The bytes 01 F4 are reported as "Low"; any other pair is sent as hex text,
                    // so 12 0A becomes "120A".
                    if(payload[0]==1&&payload[1]==-12){
                    service.handler.obtainMessage(9,"Low").sendToTarget();
                    } else {
                        String version= toHex(new byte[]{payload[0],payload[1]});
                        service.handler.obtainMessage(9,version).sendToTarget();
                    }
                    break;
                case 2:
                    if (payload[0] == 0) {
                        service.handler.obtainMessage(3, (byte) 0).sendToTarget();
                    } else {
                        service.handler.obtainMessage(3, (byte) 1).sendToTarget();
                    }
                    break;

                case 9:
                case 10:
                    if (payload[0] == 0) {

                        service.handler.obtainMessage(5, (byte) 0).sendToTarget();
                    } else {

                        service.handler.obtainMessage(5, (byte) 1).sendToTarget();
                    }
                    break;
                case 12:

                    if (payload[0] == 0) {

                        service.handler.obtainMessage(7, (byte) 0).sendToTarget();
                    } else {

                        service.handler.obtainMessage(7, (byte) 1).sendToTarget();

                    }

                    break;
                case 3:
                    if (payload[0] == 0) {
                        // A zero status for command 3 switches to mode 1.
                        mode = 1;

                        service.handler.obtainMessage(6, (byte) 0).sendToTarget();
                    } else {

                        service.handler.obtainMessage(6, (byte) 1).sendToTarget();
                    }
                    break;
                case 0:
                    if (payload[0] == 0) {
                        // A zero status for command 0 resets the counter and returns to mode 0.
                        counter =0;
                        mode = 0;

                        service.handler.obtainMessage(1, (byte) 0).sendToTarget();
                    } else {
                        service.handler.obtainMessage(1, (byte) 1).sendToTarget();
                    }
                    break;
                case 1:
                    // Field data is parsed only in mode 1, which counts it, or in mode 2, which
                    // compares it with the keys.
                    if (mode == 1) {
                        counter++;
                        parsePacket(payload);
                    }
                    if (mode == 2) {

                        //判断解析是否成功
                        parsePacket(payload);
                        compareStored();
                    }
                    break;
                case 13:
                    if (mode == 1) {

                        counter++;


                        service.handler.obtainMessage(11,getCounter()).sendToTarget();

                        service.handler.obtainMessage(10).sendToTarget();

                    }
                    break;
                case 15:

                    if (payload[0] == 0) {

                        service.handler.obtainMessage(8, (byte) 0).sendToTarget();
                    } else {

                        service.handler.obtainMessage(8, (byte) 1).sendToTarget();
                    }
                    break;
                case 8:
                    service.handler.obtainMessage(12).sendToTarget();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * An empty key is skipped; the others must all equal the last parsed values. Message 4 carries
     * the result, and a match adds to the counter. With all keys empty, no message is sent.
     */
    private void compareStored() {
        if (!TextUtils.isEmpty(firstKey) && !TextUtils.isEmpty(secondKey) && !TextUtils.isEmpty(thirdKey)) {
            if (firstKey.equals(storedFirst) && secondKey.equals(storedSecond) && thirdKey.equals(storedThird)) {
                counter++;
                service.handler.obtainMessage(4, true).sendToTarget();
            } else {
                //不需要检测的气体

                service.handler.obtainMessage(4, false).sendToTarget();
            }

        } else if (TextUtils.isEmpty(firstKey) && !TextUtils.isEmpty(secondKey) && !TextUtils.isEmpty(thirdKey)) {
            if (secondKey.equals(storedSecond) && thirdKey.equals(storedThird)) {
                counter++;

                service.handler.obtainMessage(4, true).sendToTarget();
            } else {

                service.handler.obtainMessage(4, false).sendToTarget();
            }

        } else if (!TextUtils.isEmpty(firstKey) && TextUtils.isEmpty(secondKey) && !TextUtils.isEmpty(thirdKey)) {
            if (firstKey.equals(storedFirst) && thirdKey.equals(storedThird)) {
                counter++;
                service.handler.obtainMessage(4, true).sendToTarget();
            } else {

                service.handler.obtainMessage(4, false).sendToTarget();
            }

        } else if (!TextUtils.isEmpty(firstKey) && !TextUtils.isEmpty(secondKey) && TextUtils.isEmpty(thirdKey)) {
            if (firstKey.equals(storedFirst) && secondKey.equals(storedSecond)) {
                counter++;
                service.handler.obtainMessage(4, true).sendToTarget();
            } else {

                service.handler.obtainMessage(4, false).sendToTarget();
            }

        } else if (TextUtils.isEmpty(firstKey) && TextUtils.isEmpty(secondKey) && !TextUtils.isEmpty(thirdKey)) {
            if (thirdKey.equals(storedThird)) {
                counter++;
                service.handler.obtainMessage(4, true).sendToTarget();
            } else {

                service.handler.obtainMessage(4, false).sendToTarget();
            }

        } else if (TextUtils.isEmpty(firstKey) && !TextUtils.isEmpty(secondKey) && TextUtils.isEmpty(thirdKey)) {
            if (secondKey.equals(storedSecond)) {
                counter++;
                service.handler.obtainMessage(4, true).sendToTarget();
            } else {

                service.handler.obtainMessage(4, false).sendToTarget();
            }

        } else if (!TextUtils.isEmpty(firstKey) && TextUtils.isEmpty(secondKey) && TextUtils.isEmpty(thirdKey)) {
            if (firstKey.equals(storedFirst)) {
                counter++;
                service.handler.obtainMessage(4, true).sendToTarget();
            } else {

                service.handler.obtainMessage(4, false).sendToTarget();
            }

        }
    }
    /**
     * Two upper-case hex digits per byte, high nibble first; for example, 0x0A becomes "0A".
     */
    private static String toHex(byte[] bytes) {
        String strHex = "";
        for (int i = 0; i < bytes.length; i++) {
            String hex = String.valueOf("0123456789ABCDEF".charAt((bytes[i] & 0xF0) >> 4)) +
                    String.valueOf("0123456789ABCDEF".charAt(bytes[i] & 0x0F));
            strHex += hex;
        }
        return strHex;
    }
}
