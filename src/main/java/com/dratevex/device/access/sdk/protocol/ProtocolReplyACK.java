/*
 * Encodes an acknowledgement frame for a device that carries the AP's MAC, and checks such
 * requests first. dataVerification validates the ReqBody and returns the combined device-or-AP
 * verification for the body's device value and the request's AP MAC. encode then builds an
 * eight-byte data block, puts the seven-byte header in front and wraps the buffer with
 * PackHelper.payload. Its own ResBody echoes the seq.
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
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @className ProtocolReplyACK
 */
@ProtocolScope
public class ProtocolReplyACK implements Protocol, ProtocolDataVerification {

    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        // 请求体校验
        AssertUtils.valid(body, "body data exception");
        // 设备或AP校验
        return DataVerificationUtils.deviceOrApVerification(body.getDevice(), request.getApMac());
    }

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        String apMac = request.getApMac();
        int seq = body.getSeq();
        String deviceMac = body.getDevice();
        String deviceSign = body.getDeviceSign();

        // 生成数据体
        byte[] data = new byte[8];
        // The data block starts with two constant bytes, 1 and 8, and then holds the six MAC bytes
        // in positions 2 to 7.
        data[0] = 1;
        data[1] = 8;
        // apMac is parsed as hex and exactly six bytes are copied. If the parsed array is shorter
        // than six bytes, arraycopy throws IndexOutOfBoundsException, and any bytes past the sixth
        // are ignored.
        byte[] apMacBytes = BitOperateHelper.hexStringToByte(apMac);
        System.arraycopy(apMacBytes, 0, data, 2, 6);

        byte[] payload2Bytes = new byte[7 + data.length];
        byte[] opIndexBytes = BitOperateHelper.int2ByteArray(0x1112);
        System.arraycopy(opIndexBytes, 0, payload2Bytes, 0, 4);
        payload2Bytes[4] = 9;

        // The header plus the eight data bytes gives 15, which is the value the length field
        // holds.
        byte[] lenBytes = BitOperateHelper.short2ByteArray((short) payload2Bytes.length);
        System.arraycopy(lenBytes, 0, payload2Bytes, 5, 2);
        System.arraycopy(data, 0, payload2Bytes, 7, data.length);
        List<String> payloadList = new ArrayList<>();
        String payload = PackHelper.payload(payload2Bytes, deviceMac, seq, deviceSign);
        payloadList.add(payload);
        ResBody resBody = new ResBody();
        resBody.setSeq(body.getSeq());
        return new EncodeResult(true, payloadList, resBody);
    }

    @Data
    public static final class ReqBody implements Request.Body {
        /**
         * 设备mac地址
         */
        private String device;

        /**
         *  设备签名
         */
        private String deviceSign;

        /**
         * 序列号
         */
        private int seq;

        @Override
        public void valid() {
            // Only null is rejected here, so blank device or signature strings pass this check.
            AssertUtils.notNull(getDeviceSign(), "payload is not null");
            AssertUtils.notNull(getSeq(), "seq is not null");
            AssertUtils.notNull(getDevice(), "device is not null");
        }
    }


    @Getter
    @Setter
    @ToString
    public static final class ResBody implements Response.Body {
        /**
         * 序列号
         */
        private int seq;
    }
}
