/*
 * Turns a bitmap into the packets that store and display it on one device. dataVerification checks
 * the request body and the device MAC. beforeEncode compresses the image and stores the resulting
 * ImageInfo on the ProtocolRequest. encode reads that ImageInfo, so it must run only after
 * beforeEncode returns true. It cuts the image bytes into chunks, puts a 22-byte header on each,
 * packs them through PackHelper's layer 2 and layer 3, gives the packets consecutive sequence
 * numbers, and records the request's sequence in two shared caches keyed by device MAC.
 */
package com.dratevex.device.access.sdk.protocol;

import com.dratevex.device.access.sdk.entity.EncodeResult;
import com.dratevex.device.access.sdk.entity.ImageInfo;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.protocol.helper.BitOperateHelper;
import com.dratevex.device.access.sdk.protocol.helper.CRC32Helper;
import com.dratevex.device.access.sdk.protocol.helper.PackHelper;
import com.dratevex.device.access.sdk.utils.AssertUtils;
import com.dratevex.device.access.sdk.utils.CacheUtils;
import com.dratevex.device.access.sdk.utils.DataVerificationUtils;
import com.dratevex.device.access.sdk.utils.ImageCompress;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javafx.util.Pair;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ProtocolScope
public class ProtocolSaveAndShow implements Protocol, ProtocolImageEncodeProcessor, ProtocolDataVerification {

    private final static Logger log = LoggerFactory.getLogger(ProtocolSaveAndShow.class);

    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody reqBody = (ReqBody) request.getBody();
        AssertUtils.valid(reqBody, "body data exception");
        return DataVerificationUtils.deviceVerification(reqBody.getDeviceMac());
    }

    @Override
    public Boolean beforeEncode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody reqBody = (ReqBody) request.getBody();
        String deviceSize = reqBody.getDeviceSize();
        Short deviceType = reqBody.getDeviceType();
        int parseAlgorithm = reqBody.getParseAlgorithm();
        int drawLayout = reqBody.getDrawLayout();
        Boolean isReverse = reqBody.isReverse();
        short deviceWidth = reqBody.getDeviceWidth();
        BufferedImage bufferedImage = reqBody.getBufferedImage();
        //图像处理
        ImageInfo imageInfo = ImageCompress.doCompress(bufferedImage,deviceType,isReverse,deviceSize,deviceWidth,drawLayout,parseAlgorithm);
        /*-- 图片处理失败 -- */
        if (imageInfo == null){
            return false;
        }
        /*-- 保存数据 -- */
        protocolRequest.setImageInfo(imageInfo);
        return true;
    }

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {

        Request request = protocolRequest.getRequest();
        log.info("ProtocolSaveAndShow encode, apMac:{}", request.getApMac());
        ReqBody reqBody = (ReqBody) request.getBody();
        ImageInfo imageInfo = protocolRequest.getImageInfo();
        short picIndex = reqBody.getPicIndex();
        short deviceType = reqBody.getDeviceType();
        short deviceWidth = reqBody.getDeviceWidth();
        String deviceMac = reqBody.getDeviceMac();
        String deviceSign= reqBody.getDeviceSign();
        int seq = reqBody.getSeq();
        // Each layer-3 packet takes the next sequence number: with seq 10 and three packets, they
        // get 10, 11 and 12.
        int seqIncreaseStep = 1;

        //塞文件封包
        byte[] sourceImageBytes = imageInfo.getBytes();
        short imageInfoWidth = imageInfo.getWidth();
        short imageInfoHeight = imageInfo.getHeight();
        boolean compressed = imageInfo.isCompressed();
        //分割图片
        Pair<List<byte[]>, List<Integer>> divides = PackHelper.divideImage(sourceImageBytes);
        List<byte[]> divideImageList =  divides.getKey();
        List<Integer> divideSlotList =  divides.getValue();
        List<byte[]> dataPackResult = new ArrayList<>();
        // Null for the first chunk. After each chunk it holds the CRC32 that master_crc32
        // returned, and that object is passed back in for the next chunk.
        CRC32 crc32 = null;
        //按照底层软件接口定义组装数据
        for (int i = 0; i < divideImageList.size(); i++) {
            byte[] divideImageBytes = divideImageList.get(i);
            // The header puts picIndex in byte 0 and the total image length in bytes 1-4. Bytes
            // 5-8 hold the chunk offset, 9-12 the chunk length and 13-16 the CRC. Byte 17 is the
            // type flag, bytes 18-21 the two dimensions, and the chunk starts at byte 22. A
            // 100-byte chunk gives a 122-byte array.
            byte[] dataBytes = new byte[22 + divideImageBytes.length];
            dataBytes[0] = (byte) picIndex; //pic索引
            //设置文件大小
            System.arraycopy(BitOperateHelper.int2ByteArray(sourceImageBytes.length), 0, dataBytes, 1, 4);
            //设置分片数据偏移处
            System.arraycopy(BitOperateHelper.int2ByteArray(divideSlotList.get(i)), 0, dataBytes, 5, 4);
            //设置分片数据大小
            System.arraycopy(BitOperateHelper.int2ByteArray(divideImageBytes.length), 0, dataBytes, 9, 4);
            crc32 = CRC32Helper.master_crc32(divideImageBytes, crc32);
            //设置CRC数据
            System.arraycopy(BitOperateHelper.int2ByteArray( (int) crc32.getValue()), 0, dataBytes, 13, 4);
            //设置压缩标志
            if (deviceType == 4){
                dataBytes[17] = (byte) 0xC4;
            }else {
                dataBytes[17] = compressed ? (byte)(deviceType + 0x80) : (byte)(deviceType);
            }
            //设置图片宽度高度
            if (deviceWidth == imageInfoWidth){
                System.arraycopy(BitOperateHelper.short2ByteArray(imageInfoHeight), 0, dataBytes, 18,
                        2);
                System.arraycopy(BitOperateHelper.short2ByteArray(imageInfoWidth), 0, dataBytes, 20,
                        2);
            }else {
                System.arraycopy(BitOperateHelper.short2ByteArray(imageInfoWidth), 0, dataBytes, 18,
                        2);
                System.arraycopy(BitOperateHelper.short2ByteArray(imageInfoHeight), 0, dataBytes, 20,
                        2);
            }

            //复制文件数据
            System.arraycopy(divideImageBytes, 0, dataBytes, 22, divideImageBytes.length);
            dataPackResult.add(dataBytes);
        }
        //解析结果为空
        if (dataPackResult == null||dataPackResult.size()==0){
            return new EncodeResult(false, null, null);
        }
        //layer2 封包
        List<byte[]> payload2Result = PackHelper.payload2(dataPackResult, PackHelper.IMMEDIATELY_SHOW_PIC);
        //layer2 解析失败
        if (payload2Result == null||payload2Result.size()==0){
            return new EncodeResult(false, null, null);
        }
        //layer3 封包
        List<Integer> seqList = new ArrayList<>();
        List<String> payloadList = new ArrayList<>();
        List<Integer> seqOrgList = new ArrayList<>();
        // The response reports only the request's starting sequence, not the later ones given to
        // following packets.
        seqOrgList.add(reqBody.getSeq());
        for (byte[] payload2Bytes : payload2Result) {
            // generate address、layer3 package
            String payload = PackHelper.payload(payload2Bytes, deviceMac, seq,  deviceSign);
            payloadList.add(payload);
            seqList.add(seq);
            seq += seqIncreaseStep;
        }
        
        //3.3 cache the success msg seq of request with maxSeq
        Integer maxSeq = seqList.stream().mapToInt(i->i).max().getAsInt();
        // With MAC m, seq 10 and three packets, the key m_maxSeq_12 maps the last packet's
        // sequence back to the starting sequence 10.
        CacheUtils.seqCacheSuccess.put(reqBody.getDeviceMac()+"_maxSeq_"+maxSeq, reqBody.getSeq());
        //3.4 cache the failed msg seq of request with msg seq
        CacheUtils.seqCacheFailed.put(reqBody.getDeviceMac()+"_msgSeq_"+reqBody.getSeq(), reqBody.getSeq());
        ResBody resp = new ResBody();
        resp.setGeneSeqList(seqOrgList);
        return new EncodeResult(true, payloadList, resp);
    }

    @Data
    @ToString
    public static final class ReqBody implements Request.Body {

        /** 原始照片／字符 */
        private BufferedImage bufferedImage;
        /** 屏幕索引*/
        private short picIndex;
        /** 屏幕类型 */
        private short deviceType;
        /** 屏幕宽度 */
        private short deviceWidth;
        /** 标签mac */
        private String deviceMac;
        /** 标签签名 */
        private String deviceSign;
        /** 消息序列号 */
        private int seq;
        /**是否反转*/
        private boolean isReverse;
        /**解析算法*/
        private int parseAlgorithm;
        /**规格或尺寸*/
        private String deviceSize;
        /**画图布局*/
        private int drawLayout;

        @Override
        public void valid() {
            AssertUtils.notNull(getBufferedImage(), "bufferedImage info is null");
            AssertUtils.notNull(getPicIndex(), "picIndex is blank");
            AssertUtils.notNull(getDeviceType(), "deviceType is blank");
            AssertUtils.notNull(getDeviceWidth(), "deviceWidth is blank");
            AssertUtils.checkSize(getBufferedImage(),getDeviceWidth(),"The width of BufferedImage is inconsistent with the width in the parameter.");
            AssertUtils.assertNotBlank(getDeviceMac(), "device mac is blank");
            AssertUtils.assertNotBlank(getDeviceSign(), "device sign is blank");
            AssertUtils.notNull(getSeq(), "seq is blank");
            AssertUtils.notNull(getDeviceSize(), "deviceSize is blank");
            AssertUtils.notNull(isReverse(), "isReverse is blank");
            AssertUtils.notNull(getParseAlgorithm(), "parseAlgorithm is blank");
            AssertUtils.notNull(getDrawLayout(), "drawLayout is blank");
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
