/*
 * Encodes a wakeup broadcast frame for ESLs. dataVerification checks the request body and the AP
 * MAC. encode assembles a fixed 7-byte payload2 directly, without PackHelper.packPayload2, and
 * frames it with the device MAC, seq and sign through PackHelper.payload. Only those three request
 * values vary between calls, and the result is one payload string with a ResBody echoing seq.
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
 * 电子价格标签，AP下发唤醒广播报文给ESL
 *
 */
@ProtocolScope
public class ProtocolWakeupESL implements Protocol, ProtocolDataVerification {

    private static final Logger log = LoggerFactory.getLogger(ProtocolWakeupESL.class);

    /*
     * Wakeup SUB ID = 0x1111
     * CORE DATA LEN = 0x0007
     */
    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        log.info("ProtocolWakeupESL encode, apMac:{}", request.getApMac());
        ReqBody reqBody = (ReqBody) request.getBody();
        int seq = reqBody.getSeq();
        String deviceMac = reqBody.getDeviceMac();
        String deviceSign = reqBody.getDeviceSign();

        // Layout: bytes 0–3 hold 0x1111 as int2ByteArray emits it, byte 4 holds the constant 0x09,
        // and bytes 5–6 hold the length 7 as a short; that 7 equals this array's own size.
        byte[] payload2Bytes = new byte[7];

        byte[] opIndexBytes = BitOperateHelper.int2ByteArray(0x1111);
        // All four bytes of the int form are copied here, unlike the two-byte opIndex taken in the
        // toggle protocol.
        System.arraycopy(opIndexBytes, 0, payload2Bytes, 0, 4);

        payload2Bytes[4] = 0x09;

        byte[] dataBytes = BitOperateHelper.short2ByteArray((short) 7);
        // short2ByteArray must return at least 2 bytes; they fill the last two slots, 5 and 6.
        System.arraycopy(dataBytes, 0, payload2Bytes, 5, 2);

        List<String> payloadList = new ArrayList<>();

        // Unlike the toggle protocol, no seq entry is written to CacheUtils.seqCacheSuccess after
        // framing.
        String payload = PackHelper.payload(payload2Bytes, deviceMac, seq, deviceSign);
        payloadList.add(payload);

        ResBody resBody = new ResBody();
        resBody.setSeq(seq);

        return new EncodeResult(true, payloadList, resBody);
    }

    /**
     * Casting to ReqBody throws ClassCastException for any other body type; the return value is
     * the AP MAC check's result.
     */
    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        AssertUtils.valid(body, "body data exception");
        return DataVerificationUtils.apVerification(request.getApMac());
    }

    /**
     * Only device identity and seq are needed because the payload2 content is constant.
     */
    @Data
    public static final class ReqBody implements Request.Body {
        private String deviceMac;
        private String deviceSign;
        private int seq;

        @Override
        public void valid() {
            AssertUtils.assertNotBlank(getDeviceMac(), "device mac is blank");
            AssertUtils.assertNotBlank(getDeviceSign(), "device sign is blank");
            AssertUtils.notNull(getSeq(), "seq is blank");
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
