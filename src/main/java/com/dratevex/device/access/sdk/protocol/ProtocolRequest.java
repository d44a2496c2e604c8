/*
 * Holds the request that protocols read in dataVerification and encode, plus optional single or
 * multiple image info. Instances come only from build, which sets the request. The image fields
 * stay null until their setters run, and the list is kept as the same reference it was given.
 */
package com.dratevex.device.access.sdk.protocol;

import com.dratevex.device.access.sdk.entity.ImageInfo;
import com.dratevex.device.access.sdk.entity.Request;

import java.util.List;

/**
 * @className ProtocolRequest
 */
public class ProtocolRequest {
    /**
     * 请求信息
     */
    private Request request;
    /**
     * 图片信息
     */
    private ImageInfo imageInfo;
    /**
     * 多张图片信息
     */
    private List<ImageInfo> imageInfos;

    /**
     * Private so that construction goes through build.
     */
    private ProtocolRequest() {
    }

    /**
     * 构建协议对象
     * @param request : 请求信息
     * @return 协议对象
     */
    public static ProtocolRequest build(Request request) {
        ProtocolRequest protocolRequest = new ProtocolRequest();
        protocolRequest.setRequest(request);
        return protocolRequest;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public void setImageInfos(List<ImageInfo> imageInfos) {
        this.imageInfos = imageInfos;
    }

    public Request getRequest() {
        return request;
    }

    public List<ImageInfo> getImageInfos() {
        return imageInfos;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }
}
