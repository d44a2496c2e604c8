/*
 * Encodes a light-flash command for one electronic shelf label. encode turns the colour, blink
 * rhythm and duration from ReqBody into 7 data bytes. It puts a 7-byte header in front of them,
 * holding operation index 0x1114, opcode 0x0c and the total length. The 14 bytes then go to
 * PackHelper.payload with the label MAC, sequence number and key. The request's sequence number is
 * returned in ResBody, and dataVerification asserts the body and verifies the label MAC.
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

@ProtocolScope
/**
 * ESL标签灯光控制协议
 */
public class ProtocolESLFlash implements Protocol, ProtocolDataVerification {

    private final static Logger log = LoggerFactory.getLogger(ProtocolESLFlash.class);


    @Override
    public EncodeResult encode(ProtocolRequest pr) {
        Request request = pr.getRequest();
        log.info("ProtocolESLFlash encode, apMac:{}", request.getApMac());
        ReqBody reqBody = (ReqBody) request.getBody();
        //lightFrequency为1表示为慢闪,即明暗为1:3;否则明暗为1:1
        Byte lightOnDuration = 1, lightOffDuration = 1;
        // Example: lightFrequency 1 gives on:off 1:3, while any other value, including 0, keeps
        // 1:1.
        if (reqBody.getLightFrequency() == 1) {
            lightOnDuration = 1;
            lightOffDuration = 3;
        }
        // Data bytes: 0-2 are red, green and blue, 3 is the on duration, 4 the off duration, and
        // 5-6 are placeholders that the total time below overwrites. Colour values of 1-100 fit in
        // a signed byte without changing sign.
        byte[] data = {(byte) reqBody.getRed(), (byte) reqBody.getGreen(), (byte) reqBody.getBlue(),
                lightOnDuration, lightOffDuration, 0x00, 0x00};

        //封装灯光闪烁时长
        int total = reqBody.getTotal();
        // The seconds value is multiplied by 4 before sending. For example, total 10 becomes 40,
        // and its two bytes are copied into data[5] and data[6].
        short times = (short) (total * 4);
        byte[] totalTime = BitOperateHelper.short2ByteArray(times);
        System.arraycopy(totalTime, 0, data, 5, 2);

        //封装业务序列号
        byte[] payload2Bytes = new byte[7 + data.length];
        //灯光控制的业务序列号
        byte[] opIndexBytes = BitOperateHelper.int2ByteArray(0x1114);
        // Header layout: bytes 0-3 hold the operation index 0x1114, byte 4 the opcode, bytes 5-6 the
        // length, and the 7 data bytes start at byte 7.
        System.arraycopy(opIndexBytes, 0, payload2Bytes, 0, 4);
        //opCode
        payload2Bytes[4] = 0x0c;
        //length设置为payload的长度
        byte[] lenBytes = BitOperateHelper.short2ByteArray((short) (payload2Bytes.length));
        // The length counts the whole buffer, header included: 7 header bytes + 7 data bytes = 14.
        System.arraycopy(lenBytes, 0, payload2Bytes, 5, 2);
        //灯光控制数据
        System.arraycopy(data, 0, payload2Bytes, 7, data.length);
        List<String> payloadList = new ArrayList<>();
        //封装payload，加入目标设备信息、序列号、设备密钥等
        String payload = PackHelper.payload(payload2Bytes, reqBody.getDeviceMac(),
                reqBody.getSeq(), reqBody.getDeviceSign());
        // Each call yields exactly one payload string, for the single target label.
        payloadList.add(payload);
        ResBody resBody = new ResBody();
        List<Integer> seqOrgList = new ArrayList<>();
        // The returned sequence list holds only the request's seq, the same value passed to
        // PackHelper.payload above.
        seqOrgList.add(reqBody.getSeq());
        resBody.setGeneSeqList(seqOrgList);
        return new EncodeResult(true, payloadList, resBody);
    }

    @Override
    public Boolean dataVerification(ProtocolRequest pr) {
        Request request = pr.getRequest();
        // Unlike the AP config protocol, verification here uses the label MAC from the body rather
        // than the request's AP MAC.
        ReqBody body = (ReqBody) request.getBody();
        AssertUtils.valid(body, "body data exception");
        //设备加密数据校验
        return DataVerificationUtils.deviceVerification(body.getDeviceMac());
    }

    @Data
    public static final class ReqBody implements Request.Body {

        private String deviceMac;//标签MAC

        /**
         * Passed to PackHelper.payload as the device key alongside the MAC and seq.
         */
        private String deviceSign;//标签密钥

        private int seq;//序列号

        private int red;//值：1-100

        private int green;//值：1-100

        private int blue;//值：1-100

        /**
         * Given in seconds; encode sends total * 4 in a 16-bit field.
         */
        private int total;//亮灯时长 单位：s

        private int lightFrequency;//慢闪为1

        @Override
        public void valid() {
            AssertUtils.assertNotBlank(getDeviceMac(), "device mac is blank");
            AssertUtils.assertNotBlank(getDeviceSign(), "device sign is blank");
            AssertUtils.notNull(getSeq(), "seq is blank");
            AssertUtils.notNull(getBlue(), "blue is blank");
            AssertUtils.range(getBlue(), "blue range is 1-100");
            AssertUtils.notNull(getRed(), "red is blank");
            AssertUtils.range(getRed(), "red range is 1-100");
            AssertUtils.notNull(getGreen(), "green is blank");
            AssertUtils.range(getGreen(), "green range is 1-100");
            AssertUtils.notNull(getLightFrequency(), "lightFrequency is blank");
            AssertUtils.notNull(getTotal(), "total is blank");

        }
    }

    @Data
    public static final class ResBody implements Response.Body {

        private List<Integer> geneSeqList;//序列号列表

        @Override
        public String toString() {
            return "ResBody{geneSeqList=" + geneSeqList + '}';
        }
    }
}
