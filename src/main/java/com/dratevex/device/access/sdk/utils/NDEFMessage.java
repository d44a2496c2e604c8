package com.dratevex.device.access.sdk.utils;

import com.dratevex.device.access.sdk.entity.NfcDto;
import com.dratevex.device.access.sdk.protocol.helper.BitOperateHelper;

import java.nio.charset.Charset;
import java.util.Locale;

public class NDEFMessage {

    /**
     * NDEF message TLV tag that opens each array built here; the 0xFF written after it selects the
     * three-byte TLV length form.
     */
    private static byte TAG = (byte) 0x03;


    /**
     * Three-bit TNF values as bit strings; getHead appends one after five flag bits to form the
     * eight-bit record header.
     */
    public static String EMPTY = "000";
    public static String WELL_KNOW_TYPE = "001";
    public static String MINE = "002";
    public static String ABSOLUTE_URI = "003";
    public static String FORUM_EXTERNAL_TYPE = "004";
    public static String UNKNOWN = "005";
    public static String UNCHANGED = "006";
    public static String RESERVED = "007";

    /**
     * Well-known record type names; their characters become the type field and their count the
     * type-length byte.
     */
    public static String URI_RECORD_TYPE = "U";
    public static String TEXT_RECORD_TYPE = "T";
    public static String SIGNATURE_RECORD_TYPE = "Sig";
    public static String SMART_POSTER_RECORD_TYPE = "Sp";
    public static String GENERIC_CONTROL_RECORD_TYPE = "Gc";

    /**
     * URI identifier codes put before the URI field; getIDCode returns NONE (0x00) for any prefix
     * it does not list.
     */
    private static byte NONE = (byte) 0x00;
    private static byte HTTP_WWW = (byte) 0x01;
    private static byte HTTPS_WWW = (byte) 0x02;
    private static byte HTTP = (byte) 0x03;
    private static byte HTTPS = (byte) 0x04;
    private static byte TEL = (byte) 0x05;
    private static byte MAILTO = (byte) 0x06;
    private static byte FTP_ANONYMOUS = (byte) 0x07;
    private static byte FTP_FTP = (byte) 0x08;
    private static byte FTPS = (byte) 0x09;

    private static String HTTP_STR = "http://";
    private static String HTTPS_STR = "https://";

    /**
     * The hex helpers encode in UTF-8 too, so payload lengths count bytes in this charset.
     */
    private static Charset UTF_8 = Charset.forName("UTF-8");

    public byte[] createNDEFUrl(String TNFType, String recordType, String urlPrefix, String urlField) {
        String head = getHead(TNFType);
        byte headByte = BitOperateHelper.BitToByte(head);
        byte typeLengthByte = (byte) recordType.length();
        // Counts the identifier byte plus the encoded bytes of urlField.
        byte[] payloadLength = BitOperateHelper.int2ByteArray(1 + urlField.getBytes(UTF_8).length);
        byte[] recordTypeByte = BitOperateHelper.hexStringToByte(BitOperateHelper.str2HexStr(recordType));

        // 获取说明的byte值，识别字节
        byte IDCode = getIDCode(urlPrefix);
        byte[] bytes_uri = BitOperateHelper.hexStringToByte(BitOperateHelper.str2HexStr(urlField));
        // The 3 counts the header byte, the type-length byte and the identifier byte; only the low
        // 16 bits are kept by the short cast.
        byte[] ndefLength = BitOperateHelper.short2ByteArray((short) (3 + payloadLength.length +
                recordTypeByte.length + bytes_uri.length));

        // Six fixed bytes (tag, 0xFF, two length bytes, header byte, type length) followed by the
        // payload-length bytes.
        byte[] header = new byte[6 + payloadLength.length];
        header[0] = TAG;
        header[1] = (byte) 0xFF;
        System.arraycopy(ndefLength, 0, header, 2, 2);
        header[4] = headByte;
        header[5] = typeLengthByte;
        System.arraycopy(payloadLength, 0, header, 6, payloadLength.length);

        byte[] data = new byte[3 + payloadLength.length + recordTypeByte.length + bytes_uri.length + ndefLength.length + 1 + 1];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(recordTypeByte, 0, data, header.length, recordTypeByte.length);
        // The identifier byte sits right after the type bytes, and the URI bytes follow it.
        data[header.length + recordType.length()] = IDCode;
        System.arraycopy(bytes_uri, 0, data, header.length + 1 + recordTypeByte.length, bytes_uri.length);
        return data;

    }

    /**
     * 根据说明返回相应的二进制字节
     */
    private byte getIDCode(String urlPrefix) {
        byte idCode = -1;
        switch (urlPrefix) {
            case "http://www":
                idCode = 0x00;
                break;
            case "https://www":
                idCode = 0x01;
                break;
            case "http://":
                idCode = 0x02;
                break;
            case "https://":
                idCode = 0x03;
                break;
            case "tel:":
                idCode = 0x04;
                break;
            case "mailto:":
                idCode = 0x05;
                break;
            case "ftp://anonymous:anonymous@":
                idCode = 0x06;
                break;
            case "ftp://ftp.":
                idCode = 0x07;
                break;
            case "ftps://":
                idCode = 0x08;
                break;
        }
        switch (idCode) {
            case 0x00:
                return HTTP_WWW;
            case 0x01:
                return HTTPS_WWW;
            case 0x02:
                return HTTP;
            case 0x03:
                return HTTPS;
            case 0x04:
                return TEL;
            case 0x05:
                return MAILTO;
            case 0x06:
                return FTP_ANONYMOUS;
            case 0x07:
                return FTP_FTP;
            case 0x08:
                return FTPS;
            default:
                return NONE;
        }
    }

    /**
     * 创建text类型的ndef
     */
    public byte[] createNDEFText(String TNFType, String recordType, String language, String text) {
        // Same layout as createNDEFUrl, with a status byte and the language code where the
        // identifier byte would be.
        String head = getHead(TNFType);
        byte headByte = BitOperateHelper.BitToByte(head);
        byte typeLengthByte = (byte) recordType.length();
        byte[] payloadLength = BitOperateHelper.int2ByteArray(1 + language.getBytes(UTF_8).length + text.getBytes(UTF_8).length);
        byte[] recordTypeByte = BitOperateHelper.hexStringToByte(BitOperateHelper.str2HexStr(recordType));
        // 状态字节：语言码长度（UTF-8编码）
        byte status = (byte) (language.length() & (0x40 + language.length()));
        byte[] languageByte = BitOperateHelper.hexStringToByte(BitOperateHelper.str2HexStr(language));
        byte[] textByte = BitOperateHelper.hexStringToByte(BitOperateHelper.str2HexStr(text));
        // Record length: header, type-length and status bytes, plus payload-length, type, language
        // and text bytes.
        byte[] ndefLength = BitOperateHelper.short2ByteArray((short) (3 + payloadLength.length + recordTypeByte.length + languageByte.length + textByte.length));

        byte[] header = new byte[6 + payloadLength.length];
        header[0] = TAG;
        header[1] = (byte) 0xFF;
        System.arraycopy(ndefLength, 0, header, 2, 2);
        header[4] = headByte;
        header[5] = typeLengthByte;
        System.arraycopy(payloadLength, 0, header, 6, payloadLength.length);

        byte[] data = new byte[header.length + recordTypeByte.length + 1 + languageByte.length + textByte.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(recordTypeByte, 0, data, header.length, recordTypeByte.length);
        // The status byte follows the type, then the language code, then the text.
        data[header.length + recordType.length()] = status;
        System.arraycopy(languageByte, 0, data, header.length + recordTypeByte.length + 1, languageByte.length);
        System.arraycopy(textByte, 0, data, header.length + recordTypeByte.length + 1 + languageByte.length, textByte.length);
        return data;
    }


    /**
     * Only TNFType varies; MB and ME set mark the record as both first and last, and SR cleared
     * selects the long payload-length form. With WELL_KNOW_TYPE the result is "11000001".
     */
    private String getHead(String TNFType) {
        String MB = "1";
        String ME = "1";
        String CF = "0";
        String SR = "0";
        String IL = "0";
        return MB + ME + CF + SR + IL + TNFType;
    }

    /*
     * 获取nfc的写入参数
     * */
    public NfcDto getNfcDto(String nfcUrl) {
        // URLs keep their scheme as prefix so createNDEFUrl can turn it into an identifier code;
        // no "www" prefix is split off here, so only 0x03 or 0x04 can come of it.
        NfcDto nfcDto = new NfcDto();
        if (nfcUrl.startsWith(HTTP_STR)) {
            String urlPrefix = nfcUrl.substring(0, HTTP_STR.length());
            String urlField = nfcUrl.substring(HTTP_STR.length());
            nfcDto.setRecordType(URI_RECORD_TYPE);
            nfcDto.setUrlPrefix(urlPrefix);
            nfcDto.setUrlField(urlField);
        } else if (nfcUrl.startsWith(HTTPS_STR)) {
            String urlPrefix = nfcUrl.substring(0, HTTPS_STR.length());
            String urlField = nfcUrl.substring(HTTPS_STR.length());
            nfcDto.setRecordType(URI_RECORD_TYPE);
            nfcDto.setUrlPrefix(urlPrefix);
            nfcDto.setUrlField(urlField);
        } else {
            // Anything else becomes a text record whose language is Locale.CHINA's code, "zh",
            // with the whole input as content. A null nfcUrl throws NullPointerException at
            // startsWith.
            nfcDto.setRecordType(TEXT_RECORD_TYPE);
            nfcDto.setLanguage(Locale.CHINA.getLanguage());
            nfcDto.setUrlField(nfcUrl);
        }
        return nfcDto;
    }

}
