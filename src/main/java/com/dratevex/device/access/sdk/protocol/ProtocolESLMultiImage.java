/*
 * Turns a request carrying several images into device payloads. beforeEncode compresses each image
 * and stores the results on the ProtocolRequest, and encode reads that list, so beforeEncode must
 * run first. For each image, encode splits the data into chunks with a 22-byte header and a
 * running CRC32, then follows them with a short command that carries the image's final CRC and
 * marks whether that image is the one to show. Every packed unit becomes one payload with a
 * sequence number counting up from the request's seq. The response body returns each image's CRC.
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
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import javafx.util.Pair;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ProtocolScope
public class ProtocolESLMultiImage implements Protocol, ProtocolImageEncodeProcessor, ProtocolDataVerification {

    private static final Logger log = LoggerFactory.getLogger(ProtocolESLMultiImage.class);

    /**
     * The body is cast to ReqBody, so a request holding any other body type fails here. The result
     * depends only on the device MAC check.
     */
    @Override
    public Boolean dataVerification(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        AssertUtils.valid(body, "body data exception");
        return DataVerificationUtils.deviceVerification(body.getDeviceMac());
    }

    //图片压缩策略处理
    @Override
    public Boolean beforeEncode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        ReqBody body = (ReqBody) request.getBody();
        // The deviceSize value is passed as the msgId argument of doCompress.
        String msgId = body.getDeviceSize();
        Short deviceType = body.getDeviceType();
        Integer parseAlgorithm = body.getParseAlgorithm();
        Integer drawLayout = body.getDrawLayout();
        Boolean isReverse = body.isReverse();
        short deviceWidth = body.getDeviceWidth();
        List<BufferedImage> bufferedImages = body.getBufferedImages();

        List<ImageInfo> imageInfos = new ArrayList<>();
        // Images for which doCompress returns null are dropped, so later indices (and the
        // showIndex match in encode) count positions in this filtered list, not in the caller's
        // list.
        for (BufferedImage bufferedImage : bufferedImages) {
            ImageInfo imageInfo = ImageCompress.doCompress(bufferedImage, deviceType, isReverse, msgId,  deviceWidth, drawLayout, parseAlgorithm);
            if (imageInfo != null) {
                imageInfos.add(imageInfo);
            }
        }

        // Returns false when every image was dropped, and then no ImageInfos are stored.
        if (imageInfos == null || imageInfos.size() == 0) {
            return false;
        }

        protocolRequest.setImageInfos(imageInfos);
        return true;
    }

    @Override
    public EncodeResult encode(ProtocolRequest protocolRequest) {
        Request request = protocolRequest.getRequest();
        log.info("ProtocolESLMultiImage encode, apMac:{}", request.getApMac());
        ReqBody body = (ReqBody) request.getBody();
        List<ImageInfo> imageInfos = protocolRequest.getImageInfos();

        short deviceType = body.getDeviceType();
        short deviceWidth = body.getDeviceWidth();
        String deviceMac = body.getDeviceMac();
        String deviceSign = body.getDeviceSign();
        // seq is the first sequence number and advances by seqStep for every payload built below.
        int seq = body.getSeq();
        int seqStep = 1;
        // strategyId is fixed at 0 here, so every index command gets the strategy value derived
        // from 0.
        Integer strategyId = 0;
        int showIndex = body.getShowIndex();

        // 所有pic分包，如同包分发
        List<List<byte[]>> allList = new ArrayList<>();
        List<byte[]> indexData = null;
        List<byte[]> showPicPayload2s = null;
        HashMap<String, Integer> crcMap = new HashMap<>();

        //2 多图传输模式
        //step 1：向EInk设备发送的事务Index固定从0开始依次往后递增。
        for (Integer i = 0; i < imageInfos.size(); i++) {
            // Each image adds two entries to allList, its chunk packets and then its index
            // command, so that order is also the send order and the seq order.
            ImageInfo imageInfo = imageInfos.get(i);

            // pic分包
            List<byte[]> dataList = new ArrayList<>();
            Integer crc32 = packImageData(imageInfo, deviceType, i.byteValue(), deviceWidth, dataList);
            // Chunks go out under command 0x04 with index 0 and no strategy id.
            showPicPayload2s = PackHelper.packPayload2(dataList, (byte) 0x04, (byte) 0, null);
            allList.add(showPicPayload2s);

            // Keys are deviceMac plus "_" plus the position, so the second image's CRC is stored
            // under deviceMac + "_1".
            crcMap.put(deviceMac + "_" + i, crc32);

            // The 9-byte command value is a fixed count of 1 (4 bytes), the image CRC (4 bytes)
            // and the image index (1 byte).
            byte[] index = BitOperateHelper.int2ByteArray(1);
            byte[] crc32Item= BitOperateHelper.int2ByteArray(crc32);
            List<byte[]> dataDatas = getShowPicDataList(index, crc32Item, i.byteValue());
            Short shortStrategyId = getStrategyIdForOpIndex(strategyId);
            // Only the image at showIndex gets SHOW_PIC, and the others get 0x04, so at most one
            // image is shown.
            if(showIndex == i){
                indexData = PackHelper.packPayload2(dataDatas, PackHelper.SHOW_PIC, i.byteValue(), shortStrategyId);
            }else{
                indexData = PackHelper.packPayload2(dataDatas, (byte) 0x04, i.byteValue(),shortStrategyId);
            }
            allList.add(indexData);
        }

        // allList is empty only when there were no ImageInfos, and then nothing is sent.
        if (allList == null || allList.size() == 0) {
            return new EncodeResult(false, null, null);
        }

        // 所有分包组包
        List<String> payloads = new ArrayList<>();
        // Sequence trace: with seq 100, image 0 split into 3 chunks takes 100 to 102, its index
        // command takes 103, and image 1 starts at 104.
        for(List<byte[]> showPicPayloads : allList){
            for (byte[] showPayload : showPicPayloads) {
                String payload = PackHelper.payload(showPayload, deviceMac, seq, deviceSign);
                payloads.add(payload);
                seq += seqStep;
            }
        }

        // 返回的 Response.Body 中带有crc值
        CacheUtils.seqCacheSuccess.put(body.getDeviceMac() + "_maxSeq_" + body.getSeq(), body.getSeq());
        CacheUtils.seqCacheFailed.put(body.getDeviceMac() + "_msgSeq_" + body.getSeq(), body.getSeq());

        ResBody resBody = new ResBody();
        // The response carries the starting seq, so replies can be matched to the cache entries
        // above.
        resBody.setSeq(body.getSeq());
        resBody.setCrcMap(crcMap);

        return new EncodeResult(true, payloads, resBody);
    }

    /**
     * Appends one record per chunk to result and returns the CRC value read after the last chunk.
     * The CRC32 object is passed back into master_crc32 on each pass, so each header holds the
     * value after that chunk and everything before it.
     */
    private Integer packImageData(ImageInfo imageInfo, short deviceType, byte picIndex, short deviceWidth, List<byte[]> result) {
        // 裸数据
        byte[] bytes = imageInfo.getBytes();
        short width = imageInfo.getWidth();
        short height = imageInfo.getHeight();
        boolean isCompressed = imageInfo.isCompressed();
        // image bytes组包
        Pair<List<byte[]>, List<Integer>> pair = PackHelper.divideImage(bytes);
        List<byte[]> bData = pair.getKey();
        List<Integer> bIndex = pair.getValue();

        CRC32 crc32Obj = null;
        for (int i = 0; i < bData.size(); i++) {
            // Record layout: byte 0 image index, 1-4 total image length, 5-8 this chunk's index
            // from divideImage, 9-12 chunk length, 13-16 CRC, 17 type byte, 18-21 the two
            // dimensions, then the data. For example, a 1000-byte chunk gives a 1022-byte record.
            byte[] data = bData.get(i);
            // TLV
            byte[] all = new byte[22 + data.length];
            // T
            all[0] = picIndex;
            // L
            System.arraycopy(BitOperateHelper.int2ByteArray(bytes.length), 0, all, 1, 4);
            // file index
            System.arraycopy(BitOperateHelper.int2ByteArray(bIndex.get(i)), 0, all, 5, 4);
            // chunk size
            System.arraycopy(BitOperateHelper.int2ByteArray(data.length), 0, all, 9, 4);
            // CRC32
            crc32Obj = CRC32Helper.master_crc32(data, crc32Obj);
            int value = (int) crc32Obj.getValue();
            System.arraycopy(BitOperateHelper.int2ByteArray(value), 0, all, 13, 4);
            // compress info
            if (deviceType == 4) {
                // Type 4 always gets 0xC4 whether or not it is compressed. For other types,
                // compression sets the high bit, so type 3 becomes 131 (0x83).
                all[17] = (byte) (0xC4);
            } else {
                all[17] = isCompressed ? (byte) (deviceType + 128) : (byte) (deviceType);
            }
            // image size
            if (deviceWidth == width) {
                // When the image width equals the device width, height is written before width.
                // Otherwise width comes first.
                System.arraycopy(BitOperateHelper.short2ByteArray(height), 0, all, 18, 2);
                System.arraycopy(BitOperateHelper.short2ByteArray(width), 0, all, 20, 2);
            } else {
                System.arraycopy(BitOperateHelper.short2ByteArray(width), 0, all, 18, 2);
                System.arraycopy(BitOperateHelper.short2ByteArray(height), 0, all, 20, 2);
            }
            // image data
            System.arraycopy(data, 0, all, 22, data.length);
            result.add(all);
        }
        return (int) crc32Obj.getValue();
    }

    private List<byte[]> getShowPicDataList(byte[] index, byte[] crc32, byte picIndex) {
        // Layout is 4 bytes index, then 4 bytes CRC, then 1 byte image index.
        byte[] value = new byte[9];
        System.arraycopy(index, 0, value, 0, 4);
        System.arraycopy(crc32, 0, value, 4, 4);
        value[8] = picIndex;

        List<byte[]> dataList = new ArrayList<>();
        dataList.add(value);
        return dataList;
    }

    /**
     * Keeps bytes 2 and 3 of the four-byte array from int2ByteArray and reads them back as a
     * short.
     */
    public  Short getStrategyIdForOpIndex(Integer strategyIds){
        byte[] strategyId = BitOperateHelper.int2ByteArray(strategyIds);

        byte[] strategyIdNew =new byte[2];
        System.arraycopy(strategyId,2,strategyIdNew,0,2);
        return BitOperateHelper.byte2Short(strategyIdNew);
    }

    @Data
    @EqualsAndHashCode
    @ToString
    public static final class ReqBody implements Request.Body {
        private List<BufferedImage> bufferedImages;
        private int showIndex;
        private short picIndex;
        private short deviceType;
        private short deviceWidth;
        private String deviceMac;
        private String deviceSign;
        private int seq;
        private boolean isReverse;
        private int parseAlgorithm;
        private String deviceSize;
        private int drawLayout;

        @Override
        public void valid() {
            // The images must be present, limited in number and all one size.
            AssertUtils.assertNotEmpty(getBufferedImages(), "bufferedImages info is null");

            AssertUtils.quantity(getBufferedImages(), "More than 4 pictures");
            AssertUtils.oneSize(getBufferedImages(), "Inconsistent dimensions of BufferedImages");

            AssertUtils.notNull(getShowIndex(), "showIndex is blank");
            // showIndex is checked against the caller's image count, but encode compares it with
            // the filtered list from beforeEncode.
            AssertUtils.quantity(getBufferedImages().size(), getShowIndex(), "showIndex is greater than or equal to BufferedImages size");

            AssertUtils.notNull(getPicIndex(), "picIndex is blank");
            AssertUtils.notNull(getDeviceType(), "deviceType is blank");
            AssertUtils.notNull(getDeviceWidth(), "deviceWidth is blank");
            // Only the first image is checked against deviceWidth, which relies on the same-size
            // check above to cover the rest.
            AssertUtils.checkSize(getBufferedImages().get(0), getDeviceWidth(), "The width of BufferedImage is inconsistent with the width in the parameter.");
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
        private Integer seq;
        private HashMap<String, Integer> crcMap;
        @Override
        public String toString() {
            return "ResBody{" +
                    "seq=" + seq +
                    ", crcMap=" + crcMap +
                    '}';
        }
    }
}
