/*
 * Builds framed messages for a device. Image bytes are cut into packages using
 * CompressHelper.divide, and payload2 or packPayload2 wraps each chunk in a 7-byte header of op
 * index, type and total length. payload then adds version, MAC, sequence and length, appends a
 * 4-byte MIC over the preceding bytes and returns single-line Base64. packNfcData prefixes an NDEF
 * record with a marker and a length.
 */
package com.dratevex.device.access.sdk.protocol.helper;

import com.dratevex.device.access.sdk.entity.NfcDto;
import com.dratevex.device.access.sdk.utils.NDEFMessage;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PackHelper {

    private static final Logger log = LoggerFactory.getLogger(PackHelper.class);

    public static final byte IMMEDIATELY_SHOW_PIC = (byte) 0x0B;
    public static final byte SHOW_PIC = (byte) 0x05;
    /**
     * Op index for the int 0, used by the header-only record that payload2 builds for an empty
     * list.
     */
    private static final byte[] OP_INDEX_FOR_ZERO = BitOperateHelper.int2ByteArray(0);
    public static final Base64.Encoder encoder = Base64.getMimeEncoder();
    public static final Base64.Decoder decoder = Base64.getMimeDecoder();



    public static Pair<List<byte[]>, List<Integer>> divideImage(byte[] imageInfoBytes) {

        //待返回的结果
        List<byte[]> subPackList = new ArrayList<>();

        //计算拆包索引
        List<Integer> divide = CompressHelper.divide(imageInfoBytes);

        //拆包结果填充到返回集合
        for (int i = 0; i < divide.size() - 1; i++) {
            // Chunk sizes come from consecutive offsets. The copy is capped at the input length
            // because a single package can be up to 16 bytes longer than the input, which leaves
            // its tail zero; for example, 8190 bytes yield one 8206-byte chunk.
            byte[] subPack = new byte[divide.get(i + 1) - divide.get(i)];
            int copyLength = Math.min(imageInfoBytes.length, subPack.length);
            System.arraycopy(imageInfoBytes, divide.get(i), subPack, 0, copyLength);
            subPackList.add(subPack);
        }

        // The offsets list holds one more entry than there are chunks.
        return new Pair(subPackList, divide);
    }

    /**
     * 操作索引
     */
    public static byte[] opIndex(List<byte[]> dataBytesList, byte type, int value) {
        // Returns null for a null or empty list and for SHOW_PIC; both callers in this class
        // replace the SHOW_PIC value with the strategy-picture index.
        byte[] opIndexBytes = null;
        if (dataBytesList != null && dataBytesList.size() != 0 && type != SHOW_PIC) {
            opIndexBytes = BitOperateHelper.int2ByteArray(value);
        }
        return opIndexBytes;
    }

    /**
     * 操作索引〔根据类型来获取操作索引的格式〕
     */
    public static byte[] getOpIndexForShowStrategyPic(Short strategyId, Byte picIndex) {
        // Byte 0 is 1, bytes 1-2 are the strategy id, and byte 3 is the picture index; null
        // arguments count as 0.
        byte[] opIndexBytes = new byte[4];
        opIndexBytes[0] = 1;
        if (strategyId == null) {
            strategyId = 0;
        }
        byte[] strategyIds = BitOperateHelper.short2ByteArray(strategyId);

        System.arraycopy(strategyIds, 0, opIndexBytes, 1, 2);

        if (picIndex == null) {
            picIndex = 0;
        }
        opIndexBytes[3] = picIndex;

        return opIndexBytes;
    }

    public static List<byte[]> payload2(List<byte[]> dataBytesList, byte type) {
        List<byte[]> payload2List = new ArrayList<>();
        // A null or empty list still yields one record: op index 0, the type, and length 7 with no
        // data.
        if (dataBytesList == null || dataBytesList.size() == 0) {
            byte[] payload2Bytes = new byte[4 + 1 + 2];
            payload2Bytes[4] = type;
            byte[] lenBytes = BitOperateHelper.short2ByteArray((short) (payload2Bytes.length));
            System.arraycopy(OP_INDEX_FOR_ZERO, 0, payload2Bytes, 0, 4);
            System.arraycopy(lenBytes, 0, payload2Bytes, 4 + 1, 2);
            payload2List.add(payload2Bytes);
        } else {
            // Op indexes run 1, 2, 3 and so on, one per chunk in list order.
            int value = 1;
            for (byte[] dataBytes : dataBytesList) {
                //4+1+2+n
                byte[] payload2Bytes = new byte[4 + 1 + 2 + dataBytes.length];

                byte[] opIndexBytes = opIndex(dataBytesList, type, value++);
                // SHOW_PIC takes the strategy-picture op index, with no strategy and picture 0
                if (type == SHOW_PIC) {
                    opIndexBytes = getOpIndexForShowStrategyPic(null, null);
                }
                System.arraycopy(opIndexBytes, 0, payload2Bytes, 0, 4);

                payload2Bytes[4] = type;

                // The length field counts the whole record, header included: 4+1+2+100 = 107 for
                // 100 data bytes. It is cast to short.
                byte[] lenBytes = BitOperateHelper.short2ByteArray((short) (payload2Bytes.length));
                System.arraycopy(lenBytes, 0, payload2Bytes, 4 + 1, 2);

                System.arraycopy(dataBytes, 0, payload2Bytes, 4 + 1 + 2, dataBytes.length);

                payload2List.add(payload2Bytes);

            }
        }

        return payload2List;
    }

    /**
     * Uses payload2's record layout, but SHOW_PIC records carry the given strategy id and picture
     * index; an empty dataList returns an empty list.
     */
    public static List<byte[]> packPayload2(List<byte[]> dataList, byte type, byte picIndex, Short strategyId) {

        List<byte[]> payload2List = new ArrayList<>();
        int value = 1;

        for (byte[] dataBytes : dataList) {
            //4+1+2+n
            byte[] payload2Bytes = new byte[4 + 1 + 2 + dataBytes.length];

            byte[] opIndexBytes = opIndex(dataList, type, value++);
            //为了适应个性化显示策略图片
            if (type == SHOW_PIC) {
                opIndexBytes = getOpIndexForShowStrategyPic(strategyId, picIndex);
            }
            System.arraycopy(opIndexBytes, 0, payload2Bytes, 0, 4);

            payload2Bytes[4] = type;//1 byte


            byte[] lenBytes = BitOperateHelper.short2ByteArray((short) (payload2Bytes.length));
            System.arraycopy(lenBytes, 0, payload2Bytes, 4 + 1, 2);

            System.arraycopy(dataBytes, 0, payload2Bytes, 4 + 1 + 2, dataBytes.length);

            payload2List.add(payload2Bytes);

        }


        return payload2List;

    }

    public static String payload(byte[] payload2Bytes, String deviceMac, int sequence, String deviceSign) {
        //1+6+4+2+n+4
        byte[] payloadBytes = new byte[1 + 6 + 4 + 2 + payload2Bytes.length + 4];

        //protocol-version
        payloadBytes[0] = 1;

        //device-mac 6 bytes
        byte[] macBytes = BitOperateHelper.hexStringToByte(deviceMac);
        System.arraycopy(macBytes, 0, payloadBytes, 1, 6);

        //sequence
        byte[] sequenceBytes = BitOperateHelper.int2ByteArray(sequence);
        System.arraycopy(sequenceBytes, 0, payloadBytes, 7, 4);
        //length
        byte[] lengthBytes = BitOperateHelper.short2ByteArray((short) (9 + 2 + 2 + payload2Bytes.length));
        // The length covers every byte except the MIC: 13 plus the record, for example 120 for a
        // 107-byte record.
        System.arraycopy(lengthBytes, 0, payloadBytes, 11, 2);
        //payload
        System.arraycopy(payload2Bytes, 0, payloadBytes, 13, payload2Bytes.length);

        //signature
        byte[] streamBytes = new byte[payloadBytes.length - 4];
        // The MIC is computed over all bytes before its own slot, keyed by the hex-decoded
        // deviceSign, and only its first 4 bytes are kept.
        System.arraycopy(payloadBytes, 0, streamBytes, 0, streamBytes.length);
        byte[] key = BitOperateHelper.hexStringToByte(deviceSign);
        byte[] mic = BitOperateHelper.MIC(streamBytes, key);
        System.arraycopy(mic, 0, payloadBytes, payloadBytes.length - 4, 4);

        String pay = encoder.encodeToString(payloadBytes);
        // Removes the line breaks that the MIME encoder inserts, so the frame is one line.
        pay = pay.replaceAll("[\\s*\t\n\r]", "");
        return pay;
    }

    public static byte[] packNfcData(String nfcUrlAddr) {
        NDEFMessage ndef = new NDEFMessage();
        NfcDto nfcDto = ndef.getNfcDto(nfcUrlAddr);
        byte[] data;
        // Builds a text record when the record type is TEXT_RECORD_TYPE and a URL record
        // otherwise; the result is 0x01, a 2-byte length from short2ByteArray_r, then the record.
        if (nfcDto.getRecordType() == NDEFMessage.TEXT_RECORD_TYPE) {
            data = ndef.createNDEFText(NDEFMessage.WELL_KNOW_TYPE, nfcDto.getRecordType(), nfcDto.getLanguage(),
                    nfcDto.getUrlField());
        } else {
            data = ndef.createNDEFUrl(NDEFMessage.WELL_KNOW_TYPE, nfcDto.getRecordType(), nfcDto.getUrlPrefix(),
                    nfcDto.getUrlField());
        }
        byte[] bytes = new byte[data.length + 3];
        bytes[0] = 0x01;
        byte[] lenBytes = BitOperateHelper.short2ByteArray_r((short) (data.length));
        System.arraycopy(lenBytes, 0, bytes, 1, 2);
        System.arraycopy(data, 0, bytes, 3, data.length);

        return bytes;
    }
}
