/*
 * Byte encoders for the image data built in ImageCompress, plus helpers that compute packet
 * offsets. Both run-length forms use a control byte: with the high bit set, its low seven bits
 * count repeats of the next byte; below 128, it counts the literal bytes that follow.
 * compress(byte[]) writes this form, decompress reads it back, and divideCompressed splits such a
 * stream only at control bytes. arrayCompressionAlgorithm is a separate block format over eight
 * 3-bit values, and mergeBits packs four 2-bit values per byte.
 */
package com.dratevex.device.access.sdk.utils;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressUtil {
    private final static Logger log = LoggerFactory.getLogger(CompressUtil.class);

    /**
     * Packet size target used by divide to work out how many packets a buffer needs.
     */
    private static final int BOUNDARY = 15000;

    public static final byte MIDDLE_VALUE=(byte)0xff;


    public static boolean getSameContinuousData(byte[] in, byte[] Same_Symbol, byte[] Symbol_Sign)
    {

        // Counts the leading bytes equal to in[0], scanning at most the first 127. A run of at
        // least two stores 0x80 | count in Symbol_Sign[0] and the value in Same_Symbol[0]; for
        // example, {7,7,7,2} gives 0x83 and 7 and returns true. in must not be empty.
        byte Same_Num = 0;

        Symbol_Sign[0] = 0;

        byte Same = in[0];

        for (byte i = 0; i < in.length && i < 127; i++)
        {
            if (Same == in[i])
            {
                Same_Num++;

                if (Same_Num >= 2)
                {
                    Symbol_Sign[0] = (byte) (0x80 | Same_Num);
                    Same_Symbol[0] = Same;
                }
            }
            else
            {
                break;
            }
        }
        return (Same_Num >= 2);
    }

    // 压缩
    public static void compress(byte[] in, byte[] out ,int [] out_len)
    {
        byte[] Same = new byte[1];// 连续相同的数据
        byte[] Sign = new byte[1];// 连续相同的数据数量
        // out[j] is always the length byte of the current literal group, so out must start
        // zero-filled and be large enough for the worst case. Example: {5,5,5,1,2} gives out
        // {0x83,5,2,1,2} and out_len 5.
        int i = 0;
        int j = 0;

        while (i < in.length)
        {
            // Each step copies the unread tail so that getSameContinuousData can start at index 0.
            byte[] tmp_in = new byte[in.length - i];
            System.arraycopy(in, i, tmp_in, 0, in.length - i);

            if (getSameContinuousData(tmp_in, Same, Sign))
            {
                // A run closes any open literal group by moving j past its length byte and data.
                if (out[j] > 0)
                {
                    j += out[j] + 1;
                }

                out[j] = Sign[0];
                out[j + 1] = Same[0];
                j += 2;
                i += (Sign[0] & 0x7f);     //Sign[0]含连续相同的数据数量
            }
            else
            {
                // A literal group holds at most 127 bytes; a full group is left behind and a new
                // one opens right after it.
                if (out[j] >= 127)
                {
                    j += out[j] + 1;
                }

                out[j + out[j] + 1] = in[i];
                out[j]++;
                i++;
            }

        }
        // Reports j plus the open literal group with its length byte.
        out_len[0] = out[j] > 0 ? j + out[j] + 1 : j;
    }

    /**
     * 压缩
     *
     * @param bytes
     * @return
     */
    public static byte[] compress(byte[] bytes) {
        // list is the output; list_2 buffers pending literal bytes and count_2 counts them until a
        // run or the end of input flushes them behind a length byte. Example: {1,2,2} gives
        // {1,1,0x82,2}.
        List<Byte> list = new ArrayList<>();
        int count_2 = 0; // 记录未有相邻的值个数
        List<Byte> list_2 = new ArrayList<>();
        byte temp = 0x00;

        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // Skips positions inside the run just emitted, because temp still holds that run's
            // value.
            if (i > 0 && bytes[i] == temp)
                continue;

            temp = bytes[i];
            // Scans forward while bytes match temp. The last index is never skipped, so the
            // end-of-input handling below always runs.
            for (int j = i + 1; j < length; j++) {
                if (bytes[j] == temp && j != length-1) {
                    continue;
                }

                // count is the run length starting at i, plus one when the last byte also matches;
                // {4,4,4} ends at j=2 with count 3.
                int count = j - i;
                if (j == length-1 && bytes[j] == temp){
                    count++;
                }

                // 当有连续个数大于1时才压缩
                if (count > 1) {
                    // 首先将列表处理一次写入数据
                    if (list_2.size() > 0) {
                        // Literal groups are capped at 127 bytes, so 300 pending bytes are written
                        // as groups of 127, 127 and 46.
                        if (count_2 <= 127) {
                            list.add((byte) count_2);
                            list.addAll(list_2);
                        } else {
                            int a = count_2 / 127;
                            for (int l = 0; l < a; l++) {
                                list.add((byte) 127);
                                for (int f = l * 127; f < (l + 1) * 127; f++) {
                                    list.add(list_2.get(f));
                                }
                            }
                            if (count_2 % 127 != 0) {
                                list.add((byte) (count_2 % 127));
                                for (int l = a * 127; l < count_2; l++) {
                                    list.add(list_2.get(l));
                                }
                            }
                        }
                        count_2 = 0; // 重新计数
                        list_2.clear();
                    }

                    // 再把这些相同的数据压缩写入列表
                    if (count <= 127) {
                        // The run header is 128 + count, so a run of 5 is written as 0x85 followed
                        // by the value. A run of 300 becomes 0xFF, 0xFF and 0xAE, each followed by
                        // the value.
                        list.add((byte) (128 + count));
                        list.add(temp);
                    } else {
                        int a = count / 127;
                        for (int l = 0; l < a; l++) {
                            list.add((byte) 255);
                            list.add(temp);
                        }
                        if (count % 127 != 0) {
                            list.add((byte) (128 + (count % 127)));
                            list.add(temp);
                        }
                    }
                    // 将最后那个不同的值放入未相邻的容器中
                    if (j == length-1 && bytes[j] != temp) {
                        count_2++;
                        list_2.add(bytes[j]);
                    }
                } else {
                    count_2++;
                    // The inner loop never runs for the last index, so a differing final byte is
                    // buffered here together with temp.
                    if (j == length-1 && bytes[j] != temp) {
                        count_2++;
                        list_2.add(temp);
                        list_2.add(bytes[j]);
                    }else {
                        list_2.add(temp);
                    }
                }

                // 如果已经是列表最后一个值
                if (j == length-1) {
                    // Final flush of the pending literals, split into 127-byte groups as above.
                    if (count_2 > 0 && count_2 <= 127) {
                        list.add((byte) count_2);
                        list.addAll(list_2);
                    } else if (count_2 > 127) {
                        int a = count_2 / 127;
                        for (int l = 0; l < a; l++) {
                            list.add((byte) 127);
                            for (int f = l * 127; f < (l + 1) * 127; f++) {
                                list.add(list_2.get(f));
                            }
                        }
                        if (count_2 % 127 != 0) {
                            list.add((byte) (count_2 % 127));
                            for (int l = a * 127; l < count_2; l++) {
                                list.add(list_2.get(l));
                            }
                        }
                    }
                }
                break;
            }
        }
        // 只有一个字节时内层循环不执行，按一个未压缩字节写入
        if (length == 1) {
            list.add((byte) 1);
            list.add(bytes[0]);
        }
        Byte[] bytes_2 = new Byte[list.size()];
        bytes_2 = list.toArray(bytes_2);
        return getPrimitive(bytes_2);
    }

    /**
     * 解压缩
     * @param bytes
     * @return
     */
    public static byte[] decompress(byte[] bytes) {
        // A nonzero count_1 marks the next byte as a run value already expanded; count_2 counts
        // literal bytes still to pass over.
        int count_1 = 0;
        int count_2 = 0;
        List<Byte> list = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            if (count_1 != 0) {
                count_1 = 0;
            } else if (count_2 != 0) {
                count_2--;
            } else if (bytes[i] < 0) {
                // A negative control byte is a run: 0x83 is -125, and adding 128 gives 3 copies of
                // the following byte.
                count_1 = bytes[i] + 128;
                for (int j = 0; j < count_1; j++) {
                    list.add(bytes[i+1]);
                }
            } else if (bytes[i] > 0) {
                // A positive control byte copies that many following bytes; a zero byte is
                // skipped. {1,1,0x82,2} decodes to {1,2,2}.
                count_2 = bytes[i];
                for (int j = 0; j < count_2; j++) {
                    list.add(bytes[i + j + 1]);
                }
            }
        }
        Byte[] bytes_2 = new Byte[list.size()];
        bytes_2 = list.toArray(bytes_2);
        return getPrimitive(bytes_2);
    }

    /**
     * Byte[]转byte[]
     *
     * @param bytes Byte[]
     * @return byte[]
     */
    private static byte[] getPrimitive(Byte[] bytes) {
        byte[] bytes_1 = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes_1[i] = bytes[i];
        }
        return bytes_1;
    }

    /**
     * Returns offsets that start with 0, then each control-byte index where a group would cross
     * the current packet limit, then the total length. Neighbouring entries bound one packet, and
     * no group is split. bytes must be non-empty, since packNum is a divisor.
     */
    public static  List<Integer> divideCompressed(byte[] bytes){
        int boundary = 15360;
        int packNum = bytes.length % boundary == 0 ?
                bytes.length / boundary : bytes.length / boundary + 1;

        // The limit is an even share plus 256 bytes of slack; 20000 bytes gives packNum 2 and max
        // 10256.
        int max = bytes.length / packNum + 256;
        int max2=max;
        int count_1 = 0;
        int count_2 = 0;
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            if (count_1 != 0) {
                count_1 = 0;
            } else if (count_2 != 0) {
                count_2--;
            } else if (bytes[i] < 0) {
                count_1 = bytes[i] + 128;
                // A run group takes indices i and i+1 and starts a new packet if i+1 passes max-1.
                // The next limit is measured from i.
                if (i+1 > max-1) {
                    max = i + max2;
                    list.add(i);

                }

            } else if (bytes[i] > 0) {
                count_2 = bytes[i];
                // A literal group ends at i + count_2 and is checked against the same limit.
                if (i + count_2 > max-1) {
                    max = i + max2;
                    list.add(i);
                }
            }
        }
        list.add(0,0);
        list.add(bytes.length);

        return list;
    }

    public static  List<Integer> divide(byte[] bytes){

        // Returns start offsets of nearly equal packets of up to about BOUNDARY bytes, followed by
        // an end offset.
        int total = bytes.length;
        //分包个数
        int packNum = bytes.length % BOUNDARY == 0 ?
                total / BOUNDARY : total / BOUNDARY + 1;

        //根据分包个数重新计算每个分包数组的大小
        int max = total % packNum == 0 ?
                total / packNum : total / packNum + 1;
        //分包大小落在4096边界上或接近边界时加16
        if (max % 4096 == 0 || max % 4096 > 4080) {
            // For example, a share of 8190 (remainder 4094 over 4096) becomes 8206.
            max += 16;
        }
        List<Integer> list = new ArrayList<>();
        list.add(0,0);
        for (int i = 1; i<packNum; i++) {
           // Example: 40000 bytes gives packNum 3, max 13334 and offsets 0, 13334, 26668, 40000.
           list.add(i*max);
        }
        if (packNum>1){
            list.add(total);
        }else {
            list.add(max);
        }

        return list;

    }
    public static byte[] arrayCompressionAlgorithm(byte[] resultDown, int p) {
        // Works from offset p in blocks of eight values. A block of eight equal values starts a
        // same-group; otherwise a different-group starts. Any exception returns resultDown
        // unchanged.
        try {
            byte count;
            ArrayList compressedArray = new ArrayList(resultDown.length);
            while (p < resultDown.length) {
                if (isContinuousEquality(resultDown, p)){
                    // 统计连续相等像素块组个数
                    count = countContinuousEqualPixelGroups(resultDown, p);
                    // 压缩连续相等像素块组
                    compressSamePixels(p, resultDown, compressedArray, count);
                }else {
                    // 统计连续不相等像素块组个数
                    count = countContinuousNotEqualPixelGroups(resultDown, p);
                    // 压缩连续不相等像素块组
                    compressDifferentPixels(p, resultDown, compressedArray, count);
                }
                // p advances by eight values per counted block, so a count of 3 moves it by 24.
                p += (count << 3);
            }
            return Bytes.toArray(compressedArray);
        } catch (Exception e) {
            log.error("arrayCompressionAlgorithm exception=>{}", e);
            return resultDown;
        }
    }

    // 压缩连续相等像素块组
    private static void compressSamePixels(int index, byte[] bytes, List<Byte> compressedArray, byte count) {
        // Same-group byte: high bit set, block count in bits 3 to 6 (at most 15), and the shared
        // value in bits 0 to 2. Value 5 over 2 blocks gives 0x80|0x10|5 = 0x95.
        byte i = (byte) (bytes[index] | count << 3 | 0x80);
        compressedArray.add(i);
    }

    // 压缩连续不相等像素块组
    private static void compressDifferentPixels(int index, byte[] bytes, List<Byte> compressedArray, byte count) {
        // Different-group: a count byte below 128, then three bytes per block packing eight 3-bit
        // values, first value highest.
        compressedArray.add(count);
        for (byte i = 0; i < count; i++) {
            int j = i * 8;
            // The third value is split: its top two bits end part1 and its low bit starts part2.
            // The sixth value is split the same way between part2 and part3.
            byte part1 = (byte) (bytes[index + j] << 5 | bytes[index + j + 1] << 2 | bytes[index + j + 2] >> 1);
            byte part2 = (byte) ((bytes[index + j + 2] & 1) << 7 | bytes[index + j + 3] << 4 | bytes[index + j + 4] << 1 | bytes[index + j + 5] >> 2);
            byte part3 = (byte) (bytes[index + j + 5] << 6 | bytes[index + j + 6] << 3 | bytes[index + j + 7]);
            compressedArray.add(part1);
            compressedArray.add(part2);
            compressedArray.add(part3);
        }
    }

    // 统计连续不相等像素块组个数
    private static byte countContinuousNotEqualPixelGroups(byte[] bytes, int y) {
        // Counts up to 127 blocks, the largest count a byte below 128 can hold. Counting stops at
        // the first block of equal values or past the end of the array.
        byte i = 0;
        while (!isContinuousEquality(bytes, y)) {
            i++;
            if (i == 127) {
                break;
            }
            y += 8;
            if (y >= bytes.length) {
                break;
            }
        }
        return i;
    }

    private static byte countContinuousEqualPixelGroups(byte[] bytes, int y) {
        byte i = 0;
        while (isContinuousEquality(bytes, y)) {
            i++;
            // Capped at 15 because the same-group byte has four bits for the count.
            if (i == 15) {
                break;
            }
            y += 8;
            if (y >= bytes.length - 3) {
                break;
            }
            // The next block must repeat the previous block's value; its first three bytes are
            // compared here, and the loop condition then checks all eight.
            if (bytes[y - 8] != bytes[y] || bytes[y - 7] != bytes[y + 1] || bytes[y - 6] != bytes[y + 2]) {
                break;
            }
        }
        return i;
    }

    // 判断是否八个连续相等像素块
    private static boolean isContinuousEquality(byte[] bytes, int x) {
        // A block needs eight bytes starting at x.
        if (bytes.length < (x + 8))
            return false;
        for (byte i = 1; i < 8; i++) {
            if (bytes[x] != bytes[x + i]) {
                return false;
            }
        }
        return true;
    }

    // Bits from Byte; a last group of fewer than 4 values is padded with zeros
    public static byte[] mergeBits(byte[] sourceBytes) {
        // Pads with zeros to a multiple of four, so 5 bytes become 8 and give 2 output bytes.
        sourceBytes = Arrays.copyOf(sourceBytes, (sourceBytes.length + 3) / 4 * 4);
        List<Byte> byteList = new ArrayList(sourceBytes.length);
        for (int index = 0; index < sourceBytes.length; index += 4) {
            // The first value takes the top two bits: {1,2,3,0} packs to 0b01101100 = 0x6C.
            int b = sourceBytes[index] << 6;
            b |= sourceBytes[index + 1] << 4;
            b |= sourceBytes[index + 2] << 2;
            b |= sourceBytes[index + 3];
            byteList.add((byte) b);
        }
        return Bytes.toArray(byteList);
    }
}
