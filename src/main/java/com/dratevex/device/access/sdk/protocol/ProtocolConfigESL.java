/*
 * Builds the AP-bound command that sets the tag sleep slot and a fixed business period. encode
 * takes the dormant time from the request body and stores it with fixed busy and roll periods in
 * one EslApConfig. packDormantTopicSet splits that config into a "sleepconfig" entry and a
 * "period" entry inside an ApCmdInfo addressed to the AP MAC. It then serializes the command to
 * JSON, Base64 encodes it and returns it as the single payload. dataVerification is the separate
 * request check: it asserts the body, then verifies the AP MAC.
 */
package com.dratevex.device.access.sdk.protocol;

import com.alibaba.fastjson.JSONObject;
import com.dratevex.device.access.sdk.entity.ApCmdInfo;
import com.dratevex.device.access.sdk.entity.Devinfo;
import com.dratevex.device.access.sdk.entity.EncodeResult;
import com.dratevex.device.access.sdk.entity.EslApConfig;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.utils.AssertUtils;
import com.dratevex.device.access.sdk.utils.DataVerificationUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

@ProtocolScope(ProtocolScope.AP)
/**
 * AP端发送协议，下发配置，包含设置标签休眠时间等功能
 */
public class ProtocolConfigESL implements Protocol, ProtocolDataVerification {

    private final static Logger log = LoggerFactory.getLogger(ProtocolConfigESL.class);

    /**
     * Shared standard Base64 encoder; java.util.Base64.Encoder instances are thread-safe, so
     * concurrent encode calls can use this one instance.
     */
    public static Base64.Encoder ENCODER = Base64.getEncoder();

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        log.info("ProtocolConfigESL encode, apMac:{}", request.getApMac());
        // The cast assumes the request body was built as this class's ReqBody; any other body type
        // throws ClassCastException here.
        ReqBody reqBody = (ReqBody) request.getBody();

        int dormantTime = reqBody.getDormantTime();//标签休眠时长
        //构造标签休眠配置和业务周期配置
        EslApConfig eslApConfig = new EslApConfig();
        eslApConfig.setSleepslot(dormantTime);
        // These are fixed and ignore the request: busy period 120 and roll period 2 * 60 * 60 =
        // 7200. Only the sleep slot comes from the caller.
        eslApConfig.setBusyperiod(120);
        eslApConfig.setRollperiod(2 * 60 * 60);
        //封装休眠配置topic set
        return packDormantTopicSet(request.getApMac(), eslApConfig);
    }

    /**
     * 封装休眠配置topic set下发格式
     *
     * @param apStation AP的MAC
     * @param eslApConfig 自定义封装，休眠配置对象
     * @return payload默认format格式
     */
    public EncodeResult packDormantTopicSet(String apStation, EslApConfig eslApConfig) {
        Devinfo devinfo = new Devinfo();
        devinfo.setMac(apStation);
        ApCmdInfo apCmdInfo = new ApCmdInfo();
        apCmdInfo.setDevtype("Server");
        apCmdInfo.setCmd("ESLConfig");
        apCmdInfo.setTask(5);
        apCmdInfo.setDevinfo(devinfo);
        List<EslApConfig> eslApConfigs = new ArrayList<>();
        // The single input config is split into two list entries tagged by cfgtype. The first
        // carries only the sleep slot, the second only the busy and roll periods.
        EslApConfig sleepConfig = new EslApConfig();
        sleepConfig.setCfgtype("sleepconfig");
        sleepConfig.setSleepslot(eslApConfig.getSleepslot());
        EslApConfig periodConfig = new EslApConfig();
        periodConfig.setCfgtype("period");
        periodConfig.setBusyperiod(eslApConfig.getBusyperiod());
        periodConfig.setRollperiod(eslApConfig.getRollperiod());
        eslApConfigs.add(sleepConfig);
        eslApConfigs.add(periodConfig);
        apCmdInfo.setEslconfig(eslApConfigs);
        // fastjson leaves out null fields by default, so each list entry in the JSON carries only
        // the values set on it above.
        String sendInfo = JSONObject.toJSONString(apCmdInfo);
        log.info("发送topic set:{}", sendInfo);
        String sendBytes = ENCODER.encodeToString(sendInfo.getBytes());
        //合包
        sendBytes = sendBytes.replaceAll("[\\s*\t\n\r]", "");

        // The whitespace strip above leaves one continuous base64 string as the only payload
        // entry.
        List<String> payloadList = new ArrayList<>();
        payloadList.add(sendBytes);
        // The response body goes back with geneSeqList unset, because this command carries no
        // label sequence numbers.
        ResBody resBody = new ResBody();
        return new EncodeResult(true, payloadList, resBody);
    }

    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        // The body check runs first; the method then returns whatever the AP MAC verification
        // reports.
        AssertUtils.valid(body, "body data exception");
        //ap数据加密校验
        return DataVerificationUtils.apVerification(request.getApMac());
    }

    @Data
    public static final class ReqBody implements Request.Body {

        private int dormantTime;//标签休眠时长

        @Override
        public void valid() {
            AssertUtils.assertNotBlank(getDormantTime() + "", "dormantTime is blank");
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
