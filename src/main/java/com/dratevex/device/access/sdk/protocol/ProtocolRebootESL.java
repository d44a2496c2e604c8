/*
 * Encodes a reboot command for a device as a header-only payload, and checks such requests before
 * encoding. dataVerification validates the ReqBody and then returns the device verification result
 * for its MAC. encode builds a seven-byte frame with no data section and wraps it with the device
 * MAC, seq and signature through PackHelper.payload. The returned EncodeResult holds that single
 * payload and a ProtocolWakeupESL.ResBody carrying the seq.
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
 * @className ProtocolRebootESL
 */
@ProtocolScope
public class ProtocolRebootESL implements Protocol, ProtocolDataVerification {
    private static final Logger log = LoggerFactory.getLogger(ProtocolRebootESL.class);

    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        // 请求体校验
        AssertUtils.valid(body, "body data exception");
        // 设备校验
        return DataVerificationUtils.deviceVerification(body.getDeviceMac());
    }

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        log.info("ProtocolRebootESL encode, apMac:{}", request.getApMac());
        ReqBody reqBody = (ReqBody) request.getBody();
        // seq is an Integer here, so unboxing throws NullPointerException when it is null. valid()
        // rejects a null seq, which is why dataVerification has to run before encode.
        int seq = reqBody.getSeq();
        String deviceMac = reqBody.getDeviceMac();
        String deviceSign = reqBody.getDeviceSign();

        // 生成数据体
        byte[] payload2Bytes = new byte[7];
        // With no data section the frame is only the header: four op-index bytes holding 1, a type
        // byte of 10 and a two-byte length that comes out as 7.
        byte[] opIndexBytes = BitOperateHelper.int2ByteArray(1);
        System.arraycopy(opIndexBytes, 0, payload2Bytes, 0, 4);
        payload2Bytes[4] = 10;
        byte[] dataBytes = BitOperateHelper.short2ByteArray((short) payload2Bytes.length);
        System.arraycopy(dataBytes, 0, payload2Bytes, 5, 2);

        List<String> payloadList = new ArrayList<>();
        String payload = PackHelper.payload(payload2Bytes, deviceMac, seq, deviceSign);
        payloadList.add(payload);
        ProtocolWakeupESL.ResBody resBody = new ProtocolWakeupESL.ResBody();
        resBody.setSeq(seq);
        return new EncodeResult(true, payloadList, resBody);
    }


    @Data
    public static final class ReqBody implements Request.Body {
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
        private Integer seq;

        /**
         * The MAC is only checked for null, while the signature must also not be blank.
         */
        @Override
        public void valid() {
            AssertUtils.notNull(getDeviceMac(), "mac info is null");
            AssertUtils.assertNotBlank(getDeviceSign(), "device sign is blank");
            AssertUtils.notNull(getSeq(), "seq is blank");
        }
    }


    @Data
    public static final class ResBody implements Response.Body {
        /**
         * 序列号
         */
        private int seq;

        @Override
        public String toString() {
            return "ResBody{seq=" + seq + '}';
        }
    }

}
