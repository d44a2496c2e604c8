/*
 * Device delegate for LCD, built without options; dispatch forwards each request to doDispatch
 * with a null topic.
 */
package com.dratevex.device.access.sdk.device;

import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> lcd 代理
 *
 */
public class LcdDeviceDelegate extends AbstractDevice {
	private static final Logger log = LoggerFactory.getLogger(LcdDeviceDelegate.class);


	/**
	 * Passes null options to the superclass.
	 */
	private LcdDeviceDelegate() {
		super(null);
	}

	@Override
	public Response dispatch(Request request) {
		return doDispatch(null, request);
	}

}
