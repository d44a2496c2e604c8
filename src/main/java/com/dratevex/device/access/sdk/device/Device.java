/*
 * Contract the application drives for each device. Build code calls setNetWork and setProtocol,
 * and DeviceSdkApplication.start reads getSupportProtocol to route protocol names before calling
 * start. sendMessage calls dispatch, and destroy releases the device.
 */
package com.dratevex.device.access.sdk.device;

import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.network.Network;
import com.dratevex.device.access.sdk.protocol.Protocol;

import java.util.List;
import java.util.Map;

public interface Device {

    /**
     * 设置网络
     */
    void setNetWork(Network network);

    /**
     * 获取支持的协议
     */
    List<Protocol> getSupportProtocol();

    /**
     * 设置协议
     */
    void setProtocol(Map<String, Protocol> protocolMap);

    /**
     * 分发
     */
    Response dispatch(Request request);

    /**
     * 启动
     */
    void start();

    /**
     * 销毁
     */
    void destroy();

}
