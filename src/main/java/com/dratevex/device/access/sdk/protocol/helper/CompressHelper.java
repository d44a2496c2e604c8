/*
 * Encodes device payload bytes with a run-length scheme whose flag byte's top bit selects either
 * one repeated byte (count in the low 7 bits) or a block of up to 127 literal bytes. There is an
 * array-based encoder, a list-based encoder and a decoder for that scheme.
 * arrayCompressionAlgorithm works on 8-byte groups of 3-bit values, turning uniform groups into
 * one byte and packing other groups into 3 bytes each, while mergeBits packs four 2-bit values per
 * byte. divide computes offsets that cut a large buffer into packages of roughly 15000 bytes.
 */
package com.dratevex.device.access.sdk.protocol.helper;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressHelper {


    private static final Logger log = LoggerFactory.getLogger(CompressHelper.class);
    //每个包最大长度
    private static final int BOUNDARY = 1000 * 15;
    //压缩标记
    public static final byte MIDDLE_VALUE = (byte) 0xFF;

    /**
     * Measures the run of bytes equal to in[0] at the start of in, capped at 127. When the run is
     * 2 or more, Symbol_Sign[0] gets 0x80 plus the length and Same_Symbol[0] gets the byte;
     * otherwise Symbol_Sign[0] stays 0 and Same_Symbol is untouched. in must be non-empty.
     * Example: {5,5,5,7} gives 3, Symbol_Sign 0x83, Same_Symbol 5, true.
     */
    public static boolean getSameContinuousData(byte[] in, byte[] Same_Symbol, byte[] Symbol_Sign) {

        byte Same = 0;
        byte Same_Num = 0;
        Symbol_Sign[0] = 0;
    /*
    连续相同字符最大为0x7F
    1.查找 连续字符长度
    2.如果长度不小于2，则返回true
     */

        Same = in[0];

        // i is a byte, but the i < 0x7F bound stops it at 126, before it could wrap.
        for (byte i = 0; ((i < in.length) && i < 0x7F); i++) {
            if (Same != in[i])
                break;
            Same_Num++;
            if (Same_Num >= 2) {
                Symbol_Sign[0] = (byte) (0x80 | Same_Num);
                Same_Symbol[0] = Same;
            }
        }

        if (Same_Num >= 2)
            return true;
        else
            return false;
    }

    /**
     * 压缩数据
     *
     * @param in      压缩前的数据
     * @param out     压缩后的数据
     * @param out_len 压缩后数据的长度
     */

    public static void compress(byte[] in, byte[] out, int[] out_len) {

        // out must start zero-filled and be large enough: a 0 at out[out_i] means no literal block
        // is open there, and a block's count byte is built up in place by out[out_i]++.
        int in_i = 0;
        int out_i = 0;

        byte[] Same = new byte[1];
        byte[] Sign = new byte[1];


        // Example: in {1,2,2,2} first opens a literal block (out[0]=1, out[1]=1); the run of three
        // 2s then moves out_i to 2 and writes 0x83, 0x02, so out_len becomes 4.
        while (in_i < in.length) {
            byte[] tmp_in = new byte[in.length - in_i];
            System.arraycopy(in, in_i, tmp_in, 0, in.length - in_i);
            if (getSameContinuousData(tmp_in, Same, Sign)) {
                // An open literal block sits at out_i, so out_i jumps past its count byte and its
                // bytes before the run pair is written.
                if (out[out_i] > 0)
                    out_i += (out[out_i] + 1);
                out[out_i] = Sign[0];
                out[out_i + 1] = Same[0];
                out_i = out_i + 2;
                in_i += (Sign[0] & 0x7F);

                //没有特殊字符
            } else {
                // A literal block holding 127 bytes is closed by moving past it; the next slot,
                // still 0, starts a new block.
                if (out[out_i] >= 0x7f)
                    out_i += (out[out_i] + 1);
                out[out_i + out[out_i] + 1] = in[in_i];
                out[out_i]++;
                in_i++;
            }

        }
        // A pending literal block adds its count byte and its bytes; after a run, out[out_i] is
        // still 0.
        out_len[0] = out[out_i] > 0 ? out_i + out[out_i] + 1 : out_i;

    }

    /**
     * Builds the same format as the array version in a list, so no output buffer is needed. Runs
     * of 2 or more become (0x80+len, byte) pairs after any queued literals are flushed, and single
     * bytes are queued in n_comp_list, with compress_length tracking its size.
     */
    public static byte[] compress(byte[] data) {
        //自定义压缩规则为
        /*
        第一个字节为标记字节
        标记字节的最高位为0，说明后面是没有压缩的直接字节，数量为该字节的值，最多127个字节。
        标记字节的最高位为1，说明后面是1个重复字节，重复次数为该字节的值-0x80，最多127次。
         */
        List<Byte> compress_list = new ArrayList<>();
        int compress_length = 0;
        byte Pre_Data = 0;
        int data_length = data.length;

        List<Byte> n_comp_list = new ArrayList<>();

        int same_length;
        for (int i = 0; i < data_length; i++) {
            // Positions inside a run that was already emitted are skipped, because the run was
            // fully measured when its first byte was seen.
            if (i > 0 && data[i] == Pre_Data)
                continue;
            Pre_Data = data[i];

            // Scans to the first differing byte or to the last index; the last index must be
            // handled here because the outer loop's final i never enters this loop.
            for (int j = i + 1; j < data_length; j++) {

                if (data[j] == Pre_Data && j != data_length - 1)
                    continue;
                else {

                    same_length = j - i;

                    if (j == data_length - 1 && data[j] == Pre_Data) {
                        same_length++;
                    }

                    if (same_length > 1) {

                        // Literal queues longer than 127 are split into full 0x7F blocks plus a
                        // remainder block; for example, 300 literals become blocks of 127, 127 and
                        // 46.
                        if (n_comp_list.size() > 0) {
                            int n_comp_list_length = n_comp_list.size();
                            if (n_comp_list_length <= 127) {
                                compress_list.add((byte) compress_length);
                                compress_list.addAll(n_comp_list);
                            } else {
                                int ka = n_comp_list_length / 127;
                                for (int ta = 0; ta < ka; ta++) {
                                    compress_list.add((byte) 0x7F);
                                    for (int tb = ta * 127; tb < (ta + 1) * 127; tb++) {
                                        compress_list.add(n_comp_list.get(tb));
                                    }
                                }
                                if (n_comp_list_length % 127 != 0) {
                                    compress_list.add((byte) (n_comp_list_length % 127));
                                    for (int ta = ka * 127; ta < n_comp_list_length; ta++) {
                                        compress_list.add(n_comp_list.get(ta));
                                    }
                                }
                            }

                            compress_length = 0;
                            n_comp_list.clear();
                        }

                        if (same_length <= 127) {
                            compress_list.add((byte) (0x80 + same_length));
                            compress_list.add(Pre_Data);
                        } else {

                            // Long runs split the same way: a run of 300 gives two 0xFF pairs
                            // (0x80+127) and one 0xAE pair for the remaining 46.
                            int k = same_length / 127;
                            for (int ta = 0; ta < k; ta++) {
                                compress_list.add((byte) 0xFF);
                                compress_list.add(Pre_Data);
                            }
                            if (same_length % 127 != 0) {
                                compress_list.add((byte) (0x80 + (same_length % 127)));
                                compress_list.add(Pre_Data);
                            }
                        }

                        // A differing last byte can never start its own scan, so it is queued as a
                        // literal here.
                        if (j == data_length - 1 && data[j] != Pre_Data) {
                            n_comp_list.add(data[j]);
                            compress_length++;
                        }
                    } else {
                        compress_length++;
                        if (j == data_length - 1 && data[j] != Pre_Data) {
                            n_comp_list.add(Pre_Data);
                            n_comp_list.add(data[j]);
                            compress_length++;
                        } else {
                            n_comp_list.add(Pre_Data);
                        }
                    }
                    // At the last index the remaining literals are flushed in 127-byte blocks.
                    // Example: {1,2,2,2,3} encodes as 01 01, 83 02, 01 03.
                    if (j == data_length - 1) {
                        if (compress_length <= 127 && compress_length > 0) {
                            compress_list.add((byte) compress_length);
                            compress_list.addAll(n_comp_list);
                        } else if (compress_length > 127) {
                            int k = compress_length / 127;
                            for (int ta = 0; ta < k; ta++) {
                                compress_list.add((byte) 0x7F);
                                for (int tb = ta * 127; tb < (ta + 1) * 127; tb++) {
                                    compress_list.add(n_comp_list.get(tb));
                                }
                            }
                            if (compress_length % 127 != 0) {
                                compress_list.add((byte) (compress_length % 127));
                                for (int ta = k * 127; ta < compress_length; ta++) {
                                    compress_list.add(n_comp_list.get(ta));
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Input of length 1 never enters the inner loop, so its byte is written here as a literal.
        if (data_length == 1) {
            compress_list.add((byte) 1);
            compress_list.add(data[0]);
        }
        Byte[] m = new Byte[compress_list.size()];
        return getPrimitive(compress_list.toArray(m));
    }

    /**
     * Walks the flag bytes. sn is set while the next byte is a run's value, and tn counts the
     * literal bytes that were already copied and must now be skipped. A negative flag is a run:
     * adding 128 recovers the length, so 0x83 (-125) gives 3 copies of the following byte. A
     * positive flag copies that many following bytes, and a 0 flag is passed over.
     */
    public static byte[] decompress(byte[] data) {
        int sn = 0, tn = 0;
        List<Byte> decompress_list = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (sn != 0) {
                sn = 0;
            } else if (tn != 0) {
                tn--;
            } else {
                if (data[i] < 0) {
                    sn = data[i] + 128;
                    for (int j = 0; j < sn; j++) {
                        decompress_list.add(data[i + 1]);
                    }
                } else if (data[i] > 0) {
                    tn = data[i];
                    for (int j = 0; j < tn; j++) {
                        decompress_list.add(data[i + j + 1]);
                    }
                }
            }
        }
        Byte[] m = new Byte[decompress_list.size()];
        return getPrimitive(decompress_list.toArray(m));
    }

    /**
     * Unboxes element by element into a new primitive array.
     */
    private static byte[] getPrimitive(Byte[] bytes) {
        byte[] d = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            d[i] = bytes[i];
        }
        return d;
    }

    /**
     * 数据拆包，返回各包的起止偏移
     */
    public static List<Integer> divide(byte[] data) {
        // package_num is the ceiling of datalen / 15000, and each package gets the ceiling of
        // datalen / package_num. data must be non-empty: with length 0, package_num is 0 and the
        // next modulo throws ArithmeticException.
        int package_num, datalen = data.length;
        //计算出需要拆包的数量
        if (datalen % BOUNDARY == 0)
            package_num = datalen / BOUNDARY;
        else package_num = datalen / BOUNDARY + 1;

        //计算每个包的长度
        int each_package_len = datalen % package_num == 0 ? datalen / package_num : (datalen / package_num + 1);
        // A length that is a multiple of 4096, or 1 to 15 bytes short of one, gets 16 more bytes.
        // Example: 8190 % 4096 = 4094 > 4080, so one 8190-byte buffer yields offsets [0, 8206].
        if (each_package_len % 4096 == 0 || each_package_len % 4096 > 4080) {
            each_package_len += 16;
        }
        // Holds package_num + 1 boundaries: 0, each multiple of the package length, then datalen.
        // With a single package the end is each_package_len instead, which can exceed datalen.
        // Example: 40000 bytes give offsets [0, 13334, 26668, 40000].
        List<Integer> each_package_len_list = new ArrayList<>();
        each_package_len_list.add(0, 0);
        for (int i = 1; i < package_num; i++) {
            each_package_len_list.add((each_package_len) * i);
        }
        if (package_num > 1) {
            each_package_len_list.add(datalen);
        } else each_package_len_list.add(each_package_len);

        return each_package_len_list;
    }

    /**
     * Encodes resultDown from offset length in 8-byte groups. A run of uniform groups becomes one
     * byte with bit 7 set; other groups become a count byte (bit 7 clear) followed by 3 bytes per
     * group. The cursor moves by count times 8, so each branch consumes exactly what it encoded.
     */
    public static byte[] arrayCompressionAlgorithm(byte[] resultDown, int length) {
        List<Byte> arryResultDown = new ArrayList<>(resultDown.length);
        int i = length;
        while (i < resultDown.length) {
            byte compressNumber = 0;
            if (isContinuousEquality(resultDown, i)) {
                compressNumber = countContinuousEqualPixelGroups(resultDown, i);
                compressSamePixels(i, resultDown, arryResultDown, compressNumber);
            } else {
                //处理不压缩点
                compressNumber = countContinuousNotEqualPixelGroups(resultDown, i);
                compressDifferentPixels(i, resultDown, arryResultDown, compressNumber);
            }
            //相同和不相同像素点都要根据记录的压缩字段的值更新游标
            i = i + (compressNumber << 3);
        }
        return Bytes.toArray(arryResultDown);
    }

    private static void compressSamePixels(int i, byte[] resultDown, List<Byte> arryResultDown, byte compressNumber) {
        // The value takes bits 0-2, the group count bits 3-6 and the flag bit 7. Example: value 5
        // over 3 groups gives 5 | 24 | 0x80 = 0x9D.
        byte same = (byte) (resultDown[i] | compressNumber << 3 | 0x80);
        arryResultDown.add(same);
    }

    private static void compressDifferentPixels(int i, byte[] resultDown, List<Byte> arryResultDown, byte differentNum) {
        arryResultDown.add(differentNum);
        for (byte j = 0; j < differentNum; j++) {
            // Packs the group's eight 3-bit values into 24 bits in order, the first value most
            // significant; the third and sixth values straddle byte boundaries, hence the >> 1, &
            // 0x01 and >> 2 splits.
            byte difference = 0, difference1 = 0, difference2 = 0;
            difference = (byte) (resultDown[i + (j << 3)] << 5 | resultDown[i + (j << 3) + 1] << 2 | resultDown[i + (j << 3) + 2] >> 1);
            difference1 = (byte) ((resultDown[i + (j << 3) + 2] & 0x01) << 7 | resultDown[i + (j << 3) + 3] << 4 | resultDown[i + (j << 3) + 4] << 1 | resultDown[i + (j << 3) + 5] >> 2);
            difference2 = (byte) (resultDown[i + (j << 3) + 5] << 6 | resultDown[i + (j << 3) + 6] << 3 | resultDown[i + (j << 3) + 7]);
            arryResultDown.add(difference);
            arryResultDown.add(difference1);
            arryResultDown.add(difference2);
        }
    }

    /**
     * 统计连续不重复8字节的个数
     */
    private static byte countContinuousNotEqualPixelGroups(byte[] resultDown, int i) {
        // Counts consecutive non-uniform groups from i, up to 127 so the count byte keeps bit 7
        // clear, stopping at a uniform group or past the end.
        byte differentNum = 0;
        while (!isContinuousEquality(resultDown, i)) {
            //取第i个点
            differentNum++;
            //最多127组
            if (differentNum == 127) {
                break;
            }
            i += 8;
            if (i >= resultDown.length)//移位
                break;
        }

        return differentNum;
    }

    /**
     * 统计后续连续相等的8字节组数
     */
    private static byte countContinuousEqualPixelGroups(byte[] resultDown, int i) {
        // A following group counts only if it is uniform (rechecked at the loop head) and its
        // first three bytes match the current group, so it repeats the same value; the cap of 15
        // fits the 4-bit count field.
        byte equalNum = 0;
        while (isContinuousEquality(resultDown, i)) {
            equalNum++;//统计连续相同的八字节个数
            //第四个bit只能表示2^4-1 = 15，多于15则开启下一组压缩
            if (equalNum == 0xF) {
                break;
            }
            //判断下一个8字节是否与前一个8字节相同，不相同则终止循环
            if (i + 8 < resultDown.length - 3 && resultDown[i] == resultDown[i + 8] && resultDown[i + 1] == resultDown[i + 8 + 1] && resultDown[i + 2] == resultDown[i + 8 + 2]) {
                //判断相连两组点是否相同
                i += 8;
                continue;
            }
            break;
        }
        return equalNum;
    }

    private static boolean isContinuousEquality(byte[] resultDown, int i) {
        //保证不越界
        if (resultDown.length < i + 8) {
            return false;
        }
        //连续8个切割的字节判断是否完全相等，则压缩成前一个8字节的字节内容
        for (int j = 0; j < 7; j++) {
            // Compares bytes 1 to 7 with byte 0, so a group is uniform only if all eight bytes are
            // equal.
            if (resultDown[i] != resultDown[i + j + 1]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Packs four 2-bit values per output byte with the first value in the top bits, reading the
     * input in steps of 4. Example: {1,2,3,0} gives 0b01101100 = 0x6C.
     */
    public static byte[] mergeBits(byte[] sourceBytes) {

        List<Byte> byteList = new ArrayList<>(sourceBytes.length);

        for (int index = 0; index < sourceBytes.length; index += 4) {
            int b = sourceBytes[index] << 6;
            b |= (sourceBytes[index + 1] << 4);
            b |= (sourceBytes[index + 2] << 2);
            b |= sourceBytes[index+3];
            byteList.add((byte)b);
        }
        return Bytes.toArray(byteList);
    }
}
