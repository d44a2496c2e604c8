/*
 * Computes CRC32 checksums over byte arrays, optionally continuing a running checksum across
 * chunks.
 */
package com.dratevex.device.access.sdk.protocol.helper;

import java.util.zip.CRC32;

public class CRC32Helper {
    /**
     * CRC32
     */
    public static CRC32 master_crc32(byte[] bytes_data, CRC32 master_crc32) {
        CRC32 crc32 = null;
        // The CRC32 passed in is updated and returned, so repeated calls accumulate one checksum.
        if (null != master_crc32) {
            master_crc32.update(bytes_data);
            crc32 = master_crc32;
        } else {
            crc32 = new CRC32();
            crc32.update(bytes_data);
        }
        return crc32;
    }
}
