/*
 * Holds connection settings for a device: address, connect timeout and a callback, with MQTT and
 * HTTP subclasses. The MQTT variant adds separate publish and subscribe credentials plus in-flight
 * and keep-alive limits. The HTTP variant adds nothing to the base settings.
 */
package com.dratevex.device.access.sdk.device;

import com.dratevex.device.access.sdk.network.CallBack;

public class Options {

	private String address;

	/**
	 * Boxed, so it is null when never set.
	 */
	private Integer connectTimeout;

	private CallBack callBack;

	public String getAddress() {
		return address;
	}

	public Integer getConnectTimeout() {
		return connectTimeout;
	}

	public CallBack getCallBack() {
		return callBack;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public static final class MqttOptions extends Options {

		/**
		 * Publishing and subscribing each have their own user name and password.
		 */
		private String pubUserName;
		private String pubPassword;
		private String subUserName;
		private String subPassword;
		private int mqttMaxInFlight;
		private int mqttKeepAlive;

		public String getPubUserName() {
			return pubUserName;
		}

		public String getPubPassword() {
			return pubPassword;
		}

		public String getSubUserName() {
			return subUserName;
		}

		public String getSubPassword() {
			return subPassword;
		}

		/**
		 * Boxes an int field, so it returns 0 rather than null when never set; the keep-alive
		 * getter behaves the same way.
		 */
		public Integer getMqttMaxInFlight() {
			return mqttMaxInFlight;
		}

		public Integer getMqttKeepAlive() {
			return mqttKeepAlive;
		}

		public void setPubUserName(String pubUserName) {
			this.pubUserName = pubUserName;
		}

		public void setPubPassword(String pubPassword) {
			this.pubPassword = pubPassword;
		}

		public void setSubUserName(String subUserName) {
			this.subUserName = subUserName;
		}

		public void setSubPassword(String subPassword) {
			this.subPassword = subPassword;
		}

		public void setMqttMaxInFlight(int mqttMaxInFlight) {
			this.mqttMaxInFlight = mqttMaxInFlight;
		}

		public void setMqttKeepAlive(int mqttKeepAlive) {
			this.mqttKeepAlive = mqttKeepAlive;
		}

	}


	public static final class HttpOptions extends Options {

	}

}
