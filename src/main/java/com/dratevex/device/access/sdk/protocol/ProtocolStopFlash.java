/*
 * Builds a single fixed command packet for one device, using constant on and off duration bytes.
 * dataVerification checks the body and the MAC. encode assembles a 14-byte layer-2 value and wraps
 * it once with PackHelper.payload under the request's own sequence number, which is also the only
 * entry in the response. No image step runs and nothing is written to the sequence caches.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ProtocolScope
public class ProtocolStopFlash implements Protocol,ProtocolDataVerification {

    private final static Logger log = LoggerFactory.getLogger(ProtocolStopFlash.class);

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        log.info("ProtocolStopFlash encode, apMac:{}", request.getApMac());
        ReqBody reqBody = (ReqBody) request.getBody();
        // Layer-2 data generation
        Byte lightOnDuration = 0b00000001;
        Byte lightOffDuration = 0b00000001;

        // Byte 0 is 100 and bytes 1 and 2 stay zero. Bytes 5 and 6 start as zero and are then
        // overwritten with the short value 4.
        byte[] item = new byte[]{100, 0, 0, lightOnDuration, lightOffDuration, 0, 0};
        System.arraycopy(BitOperateHelper.short2ByteArray((short)4), 0, item, 5, 2);

        // combine payload
        // 4-byte op index + 1-byte command + 2-byte length + data
        byte[] layer2Value = new byte[item.length + 7];
        System.arraycopy(BitOperateHelper.int2ByteArray(0x1115), 0, layer2Value, 0, 4);

        layer2Value[4] = 12;
        // The length field holds the whole layer2Value length, 7 header bytes plus 7 item bytes =
        // 14, not just the 7 data bytes.
        System.arraycopy(BitOperateHelper.short2ByteArray((short) layer2Value.length), 0, layer2Value, 5, 2);
        System.arraycopy(item, 0, layer2Value, 7, item.length);

        List<String> payloadList = new ArrayList<>();
        // Exactly one payload is built, with the request sequence unchanged; no sequence is
        // advanced or cached.
        String payload = PackHelper.payload(layer2Value, reqBody.getDeviceMac(), reqBody.getSeq(), reqBody.getDeviceSign());
        payloadList.add(payload);

        ResBody resBody = new ResBody();
        List<Integer> seqOrgList = new ArrayList<>();
        seqOrgList.add(reqBody.getSeq());
        resBody.setGeneSeqList(seqOrgList);
        return new EncodeResult(true, payloadList, resBody);
    }

    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody reqBody = (ReqBody) request.getBody();
        AssertUtils.valid(reqBody,"body data exception");
        return DataVerificationUtils.deviceVerification(reqBody.getDeviceMac());
    }

    @Data
    @ToString
    public static final class ReqBody implements Request.Body {
        /** 标签mac */
        private String deviceMac;
        /** 标签签名 */
        private String deviceSign;
        /** 消息序列号 */
        private int seq;

        @Override
        public void valid() {
            AssertUtils.assertNotBlank(getDeviceMac(), "device mac is blank");
            AssertUtils.assertNotBlank(getDeviceSign(),"device sign is blank");
            AssertUtils.notNull(getSeq(), "seq is blank");
        }
        
    }

    @Data
    @EqualsAndHashCode
    public static final class ResBody implements Response.Body {
        private List<Integer> geneSeqList;

        @Override
        public String toString() {
            return "ResBody{geneSeqList=" + geneSeqList + '}';
        }
    }

}
