/*
 * Encodes a broadcast frame that tells an ESL to switch to a given stored image. dataVerification
 * checks the request body and the AP MAC. encode builds a 9-byte core from a version number, the
 * CRC32 and the image index, then wraps it with PackHelper.packPayload2 under opIndex 1. It frames
 * the first packed payload2 with the device MAC, seq and sign through PackHelper.payload, records
 * seq in CacheUtils.seqCacheSuccess, and returns one payload string with a ResBody that echoes
 * seq.
 */
package com.dratevex.device.access.sdk.protocol;

import com.dratevex.device.access.sdk.entity.EncodeResult;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.protocol.helper.BitOperateHelper;
import com.dratevex.device.access.sdk.protocol.helper.PackHelper;
import com.dratevex.device.access.sdk.utils.AssertUtils;
import com.dratevex.device.access.sdk.utils.CacheUtils;
import com.dratevex.device.access.sdk.utils.DataVerificationUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电子价格标签，AP下发切换图片广播报文给ESL
 * 负责编码AP下发切换图片广播报文给ESL 切换指定的图片
 */
@ProtocolScope
public class ProtocolToggleImage implements Protocol, ProtocolDataVerification {

    private static final Logger log = LoggerFactory.getLogger(ProtocolToggleImage.class);

    /**
     * The body is cast to ReqBody, so a request carrying a different body type throws
     * ClassCastException before any check runs; the returned value is the AP MAC check's result.
     */
    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        AssertUtils.valid(body, "body data exception");
        return DataVerificationUtils.apVerification(request.getApMac());
    }

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        // 1. 解析入参数据
        Request request = protocolRequest.getRequest();
        log.info("ProtocolToggleImage encode, apMac:{}", request.getApMac());
        ReqBody reqBody = (ReqBody) request.getBody();
        int seq = reqBody.getSeq();
        // imgNum is later cast to byte, so only its low 8 bits reach the frame; for example, 258
        // would be sent as 2.
        int imgNum = reqBody.getShowIndex();   //要切换的图片ID
        int crc = reqBody.getCrc();           //图片数据的CRC32校验码
        String deviceMac = reqBody.getDeviceMac();
        String deviceSign = reqBody.getDeviceSign();

        //编码core的data数据
        byte[] time = BitOperateHelper.int2ByteArray(1); //版本号
        // All four bytes from int2ByteArray are copied as core bytes 4–7, so that helper's byte
        // order decides the CRC's order on the wire.
        byte[] crc32 = BitOperateHelper.int2ByteArray(crc);
        List<byte[]> showPicDataList = getShowPicDataList(time, crc32, (byte) imgNum);

        //opIndex
        Short shortStrategyId = getStrategyIdForOpIndex(1);
        //编码最终报文的payload2(core+cycle+src+crc)
        List<byte[]> showPicPayload2List = PackHelper.packPayload2(showPicDataList, PackHelper.SHOW_PIC, (byte) imgNum, shortStrategyId);

        // 2. 编码, 返回结果
        List<String> payloadList = new ArrayList<>();
        // Only element 0 of packPayload2's result is framed, so exactly one payload string is
        // returned however many entries that list holds.
        byte[] payload2Bytes = showPicPayload2List.get(0);
        String payload = PackHelper.payload(payload2Bytes, deviceMac, seq, deviceSign);
        payloadList.add(payload);

        // The key joins the MAC, a fixed marker and seq; MAC M with seq 5 gives key M_maxSeq_5 and
        // value 5, so a repeated seq for the same device overwrites its entry.
        CacheUtils.seqCacheSuccess.put(deviceMac + "_maxSeq_" + seq, seq);

        ResBody resBody = new ResBody();
        resBody.setSeq(seq);

        return new EncodeResult(true, payloadList, resBody);
    }

    // 编码core部分数据
    // time 4byte
    // crc 4byte
    // index 1byte
    private List<byte[]> getShowPicDataList(byte[] time, byte[] crc32, byte index) {
        // Layout: bytes 0–3 come from time, bytes 4–7 from crc32, and byte 8 is the index; each
        // source must have at least 4 bytes or arraycopy throws IndexOutOfBoundsException.
        byte[] value = new byte[9];
        System.arraycopy(time, 0, value, 0, 4);
        System.arraycopy(crc32, 0, value, 4, 4);
        value[8] = index;

        List<byte[]> dataList = new ArrayList<>();
        dataList.add(value);
        return dataList;
    }

    /**
     * 根据操作获取 opIndex
     */
    public Short getStrategyIdForOpIndex(Integer strategyId){
        //opIndex
        byte[] srcValue = BitOperateHelper.int2ByteArray(strategyId);
        // Keeps only bytes 2 and 3 of the four-byte form before converting to a short, so the two
        // higher bytes of strategyId are dropped.
        byte[] detValue = new byte[2];
        System.arraycopy(srcValue, 2, detValue, 0, 2);
        return BitOperateHelper.byte2Short(detValue);
    }

    @Data
    public static final class ReqBody implements Request.Body {
        /**
         * Request fields; deviceMac, deviceSign and seq go into PackHelper.payload, while
         * showIndex and crc go into the core data.
         */
        private String deviceMac;
        private String deviceSign;
        private int seq;
        private int showIndex;
        private int crc;

        @Override
        public void valid() {
            AssertUtils.assertNotBlank(getDeviceMac(), "device mac is blank");
            AssertUtils.assertNotBlank(getDeviceSign(), "device sign is blank");
            AssertUtils.notNull(getSeq(), "seq is blank");
            AssertUtils.notNull(getShowIndex(), "showIndex is blank");
            AssertUtils.notNull(getCrc(), "crc is blank");

            // The bound on showIndex is enforced by AssertUtils.quantity, and its message refers
            // to values of 4 or more.
            AssertUtils.quantity(getShowIndex(), "showIndex is greater than or equal to 4");
        }
    }

    /**
     * Carries only the seq echoed back from encode.
     */
    @Data
    public static final class ResBody implements Response.Body {
        private int seq;

        @Override
        public String toString() {
            return "ResBody{" +
                    "seq=" + seq +
                    '}';
        }
    }



}
