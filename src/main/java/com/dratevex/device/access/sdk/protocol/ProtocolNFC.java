/*
 * Encodes a request that writes an NFC URL to a device into one framed payload string, and checks
 * such requests before encoding. The caller runs dataVerification, which validates the ReqBody and
 * then returns the AP verification result for the request's AP MAC, and then encode. encode packs
 * the URL, puts a seven-byte header in front of it and passes the buffer to PackHelper.payload
 * with the device MAC, seq and signature. The EncodeResult holds that single payload and a
 * ProtocolReplyACK.ResBody that echoes the seq.
 */
package com.dratevex.device.access.sdk.protocol;

import com.dratevex.device.access.sdk.entity.EncodeResult;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.protocol.helper.BitOperateHelper;
import com.dratevex.device.access.sdk.protocol.helper.PackHelper;
import com.dratevex.device.access.sdk.utils.AssertUtils;
import com.dratevex.device.access.sdk.utils.DataVerificationUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 标签配置NFC二维码
 */
@ProtocolScope
public class ProtocolNFC implements Protocol,ProtocolDataVerification{
    private static final Logger log = LoggerFactory.getLogger(ProtocolNFC.class);

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        log.info("ProtocolNFC encode, apMac:{}", request.getApMac());
        ReqBody reqBody = (ReqBody) request.getBody();

        // 生成数据体
        String nfc = reqBody.getNfcUrl();

        // 转换成底层协议包
        byte[] bytes = PackHelper.packNfcData(nfc);
        // The buffer is a seven-byte header followed by the packed NFC data: four op-index bytes,
        // one type byte and two length bytes. For 20 packed bytes the buffer is 27 bytes long.
        byte[] payload2Bytes = new byte[7 + bytes.length];
        byte[] opIndexBytes = BitOperateHelper.int2ByteArray(0x1113);
        System.arraycopy(opIndexBytes, 0, payload2Bytes, 0, 4);
        payload2Bytes[4] = 14;

        // The length field counts the whole buffer, header included, so 20 data bytes give a value
        // of 27. The array has to be sized before this line because the length is read from the
        // array itself.
        byte[] lenBytes = BitOperateHelper.short2ByteArray((short) payload2Bytes.length);
        System.arraycopy(lenBytes, 0, payload2Bytes, 5, 2);
        System.arraycopy(bytes, 0, payload2Bytes, 7, bytes.length);
        List<String> payloadList = new ArrayList<>();
        String payload = PackHelper.payload(payload2Bytes, reqBody.getDeviceMac(), reqBody.getSeq(), reqBody.getDeviceSign());
        payloadList.add(payload);
        ProtocolReplyACK.ResBody resBody = new ProtocolReplyACK.ResBody();
        resBody.setSeq(reqBody.getSeq());

        return new EncodeResult(true, payloadList, resBody);
    }

    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        // The cast throws ClassCastException if the request carries another body type, and it does
        // so before any check runs.
        ReqBody body = (ReqBody) request.getBody();
        // 请求体校验
        AssertUtils.valid(body, "body data exception");
        // AP校验
        return DataVerificationUtils.apVerification(request.getApMac());
    }

    @Data
    public static final class ReqBody implements Request.Body{
        /**
         * 设备mac地址
         */
        private String deviceMac;

        /**
         *  设备签名
         */
        private String deviceSign;

        /**
         * 序列号
         */
        private int seq;

        /**
         * nfc二维码
         */
        private String nfcUrl;

        @Override
        public void valid() {
            AssertUtils.assertNotBlank(getDeviceMac(), "device mac is blank");
            AssertUtils.assertNotBlank(getDeviceSign(), "device sign is blank");
            AssertUtils.notNull(getSeq(), "seq is blank");
            AssertUtils.notEmpty(getNfcUrl(), "nfcUrl is blank");
            AssertUtils.range(getNfcUrl(), "nfcUrl length is 1~500");
        }
    }

    @Data
    public static final class ResBody implements Response.Body {
        /**
         * 序列号列表
         */
        private List<Integer> geneSeqList;

        @Override
        public String toString() {
            return "ResBody{geneSeqList=" + geneSeqList + '}';
        }
    }
}
