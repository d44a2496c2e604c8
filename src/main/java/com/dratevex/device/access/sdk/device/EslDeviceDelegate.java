/*
 * Bridges electronic shelf label traffic over MQTT: build wires up a network subscribed to the ESL
 * topic pattern and the ESL-scoped protocols, dispatch sends requests on a per-AP downlink topic,
 * and handle receives uplink messages. Each uplink payload is Base64-decoded and routed by its
 * byte 13. Active reports are parsed item by item into a ReportMessage wrapped under ESLHEARTBEAT,
 * while async replies become ACK objects carrying err and seq. Success and failure replies are
 * matched against the shared sequence caches in CacheUtils, and both cache entries for a sequence
 * are removed once it is reported. Results reach the client callback only when non-null.
 */
package com.dratevex.device.access.sdk.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratevex.device.access.sdk.entity.ReportMessage;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.network.CallBack;
import com.dratevex.device.access.sdk.network.Network;
import com.dratevex.device.access.sdk.protocol.Protocol;
import com.dratevex.device.access.sdk.protocol.ProtocolScope;
import com.dratevex.device.access.sdk.protocol.helper.BitOperateHelper;
import com.dratevex.device.access.sdk.utils.ArrayUtil;
import com.dratevex.device.access.sdk.utils.CacheUtils;
import com.dratevex.device.access.sdk.utils.ClassUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * esl设备代理
 *
 */
public class EslDeviceDelegate extends AbstractDevice implements CallBack {
	private static final Logger log = LoggerFactory.getLogger(EslDeviceDelegate.class);

	/**
	 * MQTT single-level wildcards: this subscribes to every three-level topic whose middle level
	 * is ESL, such as x/ESL/aabbccddeeff.
	 */
	private static final String[] defaultTopic = new String[]{
			"+/ESL/+"
	};

	/**
	 * Private, so instances come only from build, which attaches the network and protocols before
	 * returning.
	 */
	private EslDeviceDelegate(Options options) {
		super(options);
	}

	/**
	 * Returns null rather than throwing when the network cannot be created or no ESL-scoped
	 * protocol is found, so callers must check for null.
	 */
	public static Device build(Options options) throws Exception {
		EslDeviceDelegate eslDevice = new EslDeviceDelegate(options);

		Network network = eslDevice.createNetwork(options, defaultTopic);
		if(network == null) {
			log.error("create esl device network failed");
			return null;
		} else {
			eslDevice.setNetWork(network);
		}

		Map<String, Protocol> protocolMap = ClassUtils.getAllByScope(Protocol.class, ProtocolScope.ESL);
		if(protocolMap.isEmpty()) {
			log.error("create esl device protocol failed");
			return null;
		} else {
			eslDevice.setProtocol(protocolMap);
		}

		log.info("esl device delegate create complete");
		return eslDevice;
	}

	@Override
	public Response dispatch(Request request) {
		// The request's AP MAC is the last topic level, e.g. custom/down/ESL/aabbccddeeff.
		String topic = "custom/down/ESL/" + request.getApMac();

		return doDispatch(topic, request);
	}


	@Override
	public void handle(Object... args) {
		log.info("EslDeviceDelegate CallBack handle args:{}", args);

		// Expects the topic at index 0 and the MqttMessage at index 1; any other argument shape
		// fails with a cast or index exception.
		String topic = (String) args[0];
		MqttMessage mqttMessage = (MqttMessage) args[1];

		JSONObject jsonObject = doHandle(topic, mqttMessage);
		// Short payloads, unhandled message types and unmatched async replies all yield null and
		// are not forwarded.
		if (jsonObject != null) {
			getClientCallBack().handle(jsonObject);
		}
	}

	private JSONObject doHandle(String topic, MqttMessage mqttMessage) {
		JSONObject json = null;
		//构建心跳和上线对象
		ReportMessage reportMessage = new ReportMessage();
		log.info("doHandle remain");
		// The message's string form is decoded as Base64; fewer than 14 bytes cannot hold the type
		// byte at index 13, so such payloads are dropped.
		byte[] payload = DatatypeConverter.parseBase64Binary(String.valueOf(mqttMessage));
		if (payload == null || payload.length < 14) {
			log.warn("payload too short, topic {}", topic);
			return null;
		}

		// Takes the last twelve characters of the topic as the AP MAC, e.g. x/ESL/aabbccddeeff
		// gives aabbccddeeff; a shorter topic is used whole.
		String apMac = topic.length() >= 12 ? topic.substring(topic.length() - 12) : topic;
		//电子价签Mac
		byte[] bytesMac = ArrayUtil.sub(payload, 1, 7);
		String mac = BitOperateHelper.bytesToHexString(bytesMac);
		reportMessage.setMac(mac);
		/**========================主动上报===========================*/
		//主动上报为0x01
		if (payload[13] == 0x01) {
			log.info("Active escalation start apMac  {}", apMac);
			// Any exception while parsing is logged, and the result is then null.
			try {
				json = activelyReport(payload, reportMessage, mac);
			} catch (Exception e) {
				log.info("e:{}", e.getMessage());
			}
			return json;
		/**========================异步回复===========================*/
		} else if (payload[13] == 0x09) {
			// 异步回复/回复异步进度/在原始协议中返回错误
			log.info("Passively report information mac {}", mac);
			json = passiveEscalation(payload);
			return json;
		}
		return null;
	}

	// 按类型逐项解析主动上报的内容
	private JSONObject activelyReport(byte[] payload, ReportMessage reportMessage, String mac) {
		// Items start at index 16, and each begins with a type byte; each case advances i past
		// that item's fixed or length-prefixed body. An unknown type, or a declared length larger
		// than the remaining bytes, sets i to the payload length. That ends parsing but keeps the
		// fields already set.
		for (int i = 16; i < payload.length; ) {
			//type保存的为真实的上报信息，用于判断上报的什么东西
			switch (payload[i]) {
				// Skipped: one type byte plus four data bytes.
				case (byte) 0x81:
					i += 5;
					break;
				//电池电量
				case (byte) 0x82:
					reportMessage.setBattery(payload[i + 1]);
					i += 2;
					break;
				//获取固件版本
				case (byte) 0x86:
					try {
						byte[] bytesVersion = ArrayUtil.subarray(payload, i + 1, i + 5);
						byte[] versionTail = ArrayUtil.subarray(bytesVersion, 2, 4);
						// Formats two unsigned bytes and a two-byte short, so bytes 0x01 0x02 give
						// a version beginning 1.2.
						reportMessage.setVersion((bytesVersion[0] & 0xFF) + "." + (bytesVersion[1] & 0xFF) + "." + BitOperateHelper.byte2Short(versionTail));
					} catch (Exception e) {
						log.info("e=>{}", e);
					}
					i += 5;
					break;
				//连接的AP信息
				case (byte) 0x87: {
					//连接的ap数量
					byte apCount = payload[i + 1];
					// Each AP entry is seven bytes, so a count of 2 needs 14 bytes after the count
					// byte and i advances by 16; a negative count or too short a payload stops
					// parsing.
					if (apCount < 0 || apCount * 7 > payload.length - (i + 2)) {
						i = payload.length;
						break;
					}
					reportMessage.setApCount(apCount);
					byte[] apListBytes = new byte[apCount * 7];
					System.arraycopy(payload, (i + 2), apListBytes, 0, apListBytes.length);
					LinkedHashMap<String, Integer> apMap = getApMap(apListBytes, apCount);
					reportMessage.setApMap(apMap);
					//跳过type、数量和apCount * 7字节的AP列表
					i += (2 + apCount * 7);
					break;
				}
				//获取分辨率信息和颜色
				case (byte) 0x88:
					reportMessage.setColor(payload[i + 1]);
					// Color is one byte, then width and height take two bytes each: six bytes in
					// all with the type.
					reportMessage.setWidth(BitOperateHelper.byte2Short(ArrayUtil.subarray(payload, i + 2, i + 4)));
					reportMessage.setHeight(BitOperateHelper.byte2Short(ArrayUtil.subarray(payload, i + 4, i + 6)));
					i += 6;
					break;
				//获取LCD型号电子价签反馈型号信息:SR981202H;X
				case (byte) 0x89: {
					// A four-byte model length follows the type, then the model text; i moves past
					// both.
					int modelLen = BitOperateHelper.byte2Int(ArrayUtil.subarray(payload, i + 1, i + 5));
					if (modelLen < 0 || modelLen > payload.length - (i + 5)) {
						i = payload.length;
						break;
					}
					String orgModel = new String(ArrayUtil.subarray(payload, i + 5, i + 5 + modelLen));
					i += (5 + modelLen);
					break;
				}
				//获取休眠时间间隔
				case (byte) 0x8A:
					// Four four-byte ints follow the type, in this order: sleep, heartbeat, RSSI
					// threshold and image refresh interval.
					reportMessage.setSleep(BitOperateHelper.byte2Int(ArrayUtil.subarray(payload, i + 1, i + 5)));
					reportMessage.setHeartBeat(BitOperateHelper.byte2Int(ArrayUtil.subarray(payload, i + 5, i + 9)));
					reportMessage.setRssiThreshold(BitOperateHelper.byte2Int(ArrayUtil.subarray(payload, i + 9, i + 13)));
					reportMessage.setImageRefreshInterval(BitOperateHelper.byte2Int(ArrayUtil.subarray(payload, i + 13, i + 17)));
					i += 17;
					break;
				//环境温度
				case (byte) 0x8B:
					reportMessage.setTemperature(payload[i + 1]);
					i += 2;
					break;
				//WiFi模组状态
				case (byte) 0x8C: {
					byte value = payload[i + 1];
					i += 2;
					break;
				}
				//硬件版本
				case (byte) 0x8D:
					reportMessage.setHardwareVersion(payload[i + 1]);
					i += 2;
					break;
				//设置校正值
				case (byte) 0x8E:
					i += 2;
					break;
				//锁版本号
				case (byte) 0x8F:
					i += 5;
					break;
				//固件类型
				case (byte) 0x90:
					i += 5;
					break;
				//屏幕自检
				case (byte) 0x91: {
					byte screenDetectionResult = payload[i + 1];
					if (screenDetectionResult != 0x00) {
						log.warn("Device mac: {}, Last screen check result (abnormal):{}", mac, screenDetectionResult);
					}
					i += 2;
					break;
				}
				//读内存数据
				case (byte) 0x92:
					i += 2;
					break;
				//扩展能力位
				case (byte) 0x93: {
					// The count byte says how many ability bytes follow; i skips the type byte,
					// the count byte and that many bytes.
					int abilityByteSize = BitOperateHelper.byte2Int(payload[i + 1]);
					byte[] abilities = new byte[abilityByteSize];
					for (int n = 0; n < abilityByteSize; n++) {
						abilities[n] = payload[i + 2 + n];
					}
					i += abilityByteSize + 2;
					break;
				}
				//获取耗材唯一标识UID
				case (byte) 0x94: {
					byte[] lenBytes = ArrayUtil.subarray(payload, i + 1, i + 2);
					int uidLen = BitOperateHelper.byte2Int(lenBytes[0]);
					// A one-byte length comes before the UID bytes, which are stored as hex.
					if (uidLen < 0 || uidLen > payload.length - (i + 2)) {
						i = payload.length;
						break;
					}
					byte[] uidBytes = ArrayUtil.subarray(payload, i + 2, i + 2 + uidLen);
					reportMessage.setUid(BitOperateHelper.bytesToHexString(uidBytes));
					i += 2 + uidLen;
					break;
				}
				//电池电压
				case (byte) 0x95: {
					int voltage = BitOperateHelper.byte2Short(ArrayUtil.subarray(payload, i + 1, i + 3));
					reportMessage.setVoltage(voltage);
					i += 3;
					break;
				}
				//实际休眠时间
				case (byte) 0x96: {
					byte[] time = ArrayUtil.subarray(payload, i + 1, i + 5);
					// A four-byte slice is read as an int; a slice of any other length goes
					// through byte2Short_r.
					if (time.length == 4) {
						reportMessage.setActualSleepTime(BitOperateHelper.byte2Int(time));
					} else {
						reportMessage.setActualSleepTime((int) BitOperateHelper.byte2Short_r(time));
					}
					i += 5;
					break;
				}
				// An unknown type ends the loop, since its length cannot be known.
				default:
					i = payload.length;
					break;
			}
		}
		// A 250 by 128 resolution is reported with height 122.
		if (reportMessage.getWidth() == 250 && reportMessage.getHeight() == 128) {
			reportMessage.setHeight((short) 122);
		}
		// The ReportMessage is turned into a JSON string and parsed back into a JSONObject, then
		// wrapped under ESLHEARTBEAT.
		String reportMessageJson = JSON.toJSONString(reportMessage);
		JSONObject json = JSONObject.parseObject(reportMessageJson);
		JSONObject res = new JSONObject();
		res.put("ESLHEARTBEAT", json);
		return res;
	}

	/**
	 * Builds a model code from the digits of orgModel plus suffixes: S when it contains B, D when
	 * it contains D, and L when it contains L. When the size contains 75, the last suffix flips to
	 * H if there is no L and is empty otherwise. For example, 75BL with color 0x01 gives SR9875S.
	 * Colors other than 0x00, 0x01, 0x02, 0x04 and 0x05 return an empty string.
	 */
	private String setModel(String orgModel, byte color) {
		String model = "";
		String size = getNumberFromString(orgModel);
		String bSeries = orgModel.contains("B") ? "S" : "";
		String twoSided = orgModel.contains("D") ? "D" : "";
		String lDpi = orgModel.contains("L") ? "L" :"";
		if(size.contains("75")){
			lDpi = orgModel.contains("L") ? "" : "H";
		}
		switch (color){
			case 0x00:
				model = "SR98"+size+"SF";
				break;
			case 0x01:
				model = "SR98"+size+bSeries+twoSided+lDpi;
				break;
			case 0x02:
				model = "SR98"+size+bSeries+"Y"+twoSided+lDpi;
				break;
			case 0x04:
			case 0x05:
				model = "SRCE"+size+bSeries+twoSided+lDpi;
				break;
		}
		return model;
	}


	/**
	 * Keeps only the ASCII digits 0 to 9 after trimming, in order, so " a1b2 " gives 12; a blank
	 * string gives an empty result.
	 */
	public String getNumberFromString(String string) {
		String str = string;
		str = str.trim();
		StringBuffer strb = new StringBuffer();
		//判断字符串是否不为空
		if (str != null && !"".equals(str)) {
			for (int i = 0; i < str.length(); i++) {
				//判断数字范围
				if (str.charAt(i) >= 48 && str.charAt(i) <= 57) {
					//查找字符串数字，并将其转换为字符串
					String s = String.valueOf(str.charAt(i));
					//用StringBuffer下的方法拼接数字
					strb.append(s);
				}
			}
		}//转换为String类型返回
		return strb.toString();
	}

	// 异步回复/回复异步进度/在原始协议中返回错误
	private JSONObject passiveEscalation(byte[] payload) {
		// Needs 26 bytes, because seq is read from the slice 16 to 20, lastOpIndex from 21 to 25,
		// and the error code from index 25.
		if (payload.length < 26) {
			log.warn("passive report payload too short, length {}", payload.length);
			return null;
		}
		byte err = payload[25];
		String mac = BitOperateHelper.bytesToHexString(ArrayUtil.sub(payload, 1, 7));
		int seq = BitOperateHelper.byte2Int(ArrayUtil.sub(payload, 16, 20));
		int lastOpIndex = BitOperateHelper.byte2Int(ArrayUtil.sub(payload, 21, 25));
		// lastOpIndex values 0x1111 to 0x1115 are reported at once with the received seq, whatever
		// err holds, and the caches are left untouched.
		if (lastOpIndex == 0x1111) {
			log.info("强制刷新价签的异步返回, mac=>{}, seq=>{}, lastOpIndex=>{}",mac,seq,lastOpIndex);
			return doReport(err, seq);
		} else if (lastOpIndex == 0x1112) {
			log.info("回复价签的异步返回, mac=>{}, seq=>{}, lastOpIndex=>{}",mac,seq,lastOpIndex);
			return doReport(err, seq);
		} else if (lastOpIndex == 0x1113) {
			log.info("NFC的异步返回, mac=>{}, seq=>{}, lastOpIndex=>{}",mac,seq,lastOpIndex);
			return doReport(err, seq);
		} else if (lastOpIndex == 0x1114) {
			log.info("闪灯的异步返回, mac=>{}, seq=>{}, lastOpIndex=>{}",mac,seq,lastOpIndex);
			return doReport(err, seq);
		} else if (lastOpIndex == 0x1115) {
			log.info("停止闪灯的异步返回, mac=>{}, seq=>{}, lastOpIndex=>{}",mac,seq,lastOpIndex);
			return doReport(err, seq);
		} else if (err == (byte) 0xFF) {
			log.info("subpackage ack=>{}, seq=>{}, lastOpIndex=>{}", mac + " " + lastOpIndex, seq, lastOpIndex);
			return null;
		} else if (err == 0x07) {
			log.info("消息长度错误=>{}, seq=>{}, lastOpIndex=>{}", mac + " " + lastOpIndex, seq, lastOpIndex);
			return null;
		} else if (err == 0x00) {
			// On success the key is mac_maxSeq_seq, e.g. <mac>_maxSeq_5 for seq 5. A hit removes
			// both cache entries for that seq and reports the cached original sequence; a miss
			// yields null.
			Integer orgSeq = CacheUtils.seqCacheSuccess.get(mac + "_maxSeq_" + seq);
			log.info("process success end. err=>{},lastOpIndex=>{}", err, mac + " " + lastOpIndex);
			if (orgSeq != null) {
				CacheUtils.seqCacheSuccess.remove(mac + "_maxSeq_" + seq);
				CacheUtils.seqCacheFailed.remove(mac + "_msgSeq_" + seq);
				return doReport(err, orgSeq);
			} else {
				return null;
			}
		} else {
			// Other errors are reported only when the failure cache holds this seq under
			// mac_msgSeq_seq with the same value; both entries are then removed.
			Integer orgSeq = CacheUtils.seqCacheFailed.get(mac + "_msgSeq_" + seq);
			if (orgSeq != null && seq == orgSeq) {
				log.info("process failed end. err=>{},lastOpIndex=>{}", err, mac + " " + lastOpIndex);
				CacheUtils.seqCacheSuccess.remove(mac + "_maxSeq_" + seq);
				CacheUtils.seqCacheFailed.remove(mac + "_msgSeq_" + seq);
				return doReport(err, orgSeq);
			} else {
				return null;
			}
		}
	}

	/**
	 * Produces {"ACK":{"err":...,"seq":...}} with both values as strings; err is a signed byte, so
	 * 0x81 becomes -127.
	 */
	private JSONObject doReport(byte err, Integer orgSeq) {
		Map<String, String> map = new HashMap<>(8);
		Map<String, Map<String, String>> res = new HashMap<>(8);
		map.put("err", String.valueOf(err));
		map.put("seq", String.valueOf(orgSeq));
		res.put("ACK", map);
		return JSONObject.parseObject(JSON.toJSONString(res));
	}

	//ap的map
	private LinkedHashMap<String, Integer> getApMap(byte[] apListBytes, byte apCount) {
		LinkedHashMap<String, Integer> hashMap = new LinkedHashMap<>();
		// Each seven-byte entry is a six-byte AP MAC followed by a signed signal byte. Insertion
		// order follows the list, and a repeated MAC keeps its last signal.
		for (byte i = 0; i < apCount; i++) {
			byte[] bytesApMac = new byte[6];
			System.arraycopy(apListBytes, i * 7, bytesApMac, 0, 6);
			int signal = apListBytes[6 + i * 7];
			String apMac = BitOperateHelper.bytesToHexString(bytesApMac);
			hashMap.put(apMac, signal);
		}
		return hashMap;
	}
}
