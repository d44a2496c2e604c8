/*
 * Checks the SDK against a live broker using one instance, initialised once before all tests and
 * destroyed after them. The first test reads the init Response and the registries. It expects ten
 * protocols, nine handled by tag delegates and ProtocolConfigESL by the AP delegate, with every
 * device's publish and subscribe clients connected. The second test pins the order in which
 * sendMessage rejects a request.
 */
package com.dratevex.device.access.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratevex.device.access.sdk.device.AbstractDevice;
import com.dratevex.device.access.sdk.device.ApDeviceDelegate;
import com.dratevex.device.access.sdk.device.Device;
import com.dratevex.device.access.sdk.device.EslDeviceDelegate;
import com.dratevex.device.access.sdk.device.Options;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.network.MqttNetwork;
import com.dratevex.device.access.sdk.protocol.ProtocolWakeupESL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceSdkApplicationTest {

    private static DeviceSdkApplication sdk;
    private static Response initResponse;

    @BeforeAll
    static void init() throws Exception {
        sdk = new DeviceSdkApplication();
        Options.MqttOptions options = new Options.MqttOptions();
        options.setAddress(SdkTestSupport.broker());
        // The callback discards reports; these tests read only return values.
        options.setCallBack(objects -> { });
        initResponse = sdk.init(options);
    }

    @AfterAll
    static void destroy() {
        sdk.destroy();
    }

    @Test
    void initConnectsAndRegistersEveryProtocol() {
        assertTrue(initResponse.isSuccess());
        assertEquals(0, initResponse.getCode());
        // The version string is pinned, so this assertion changes with every SDK version bump.
        assertEquals("1.0.7", ((DeviceSdkApplication.ResBody) initResponse.getData()).getVersion());
        assertEquals(10, sdk.getProtocolMap().size());
        long esl = sdk.getProtocolMap().values().stream().filter(d -> d instanceof EslDeviceDelegate).count();
        assertEquals(9, esl);
        Device ap = sdk.getProtocolMap().get("ProtocolConfigESL");
        assertTrue(ap instanceof ApDeviceDelegate);
        for (Device device : sdk.getDeviceMap().values()) {
            // Every device is cast to AbstractDevice and its network to MqttNetwork; a device of
            // any other kind fails with ClassCastException.
            MqttNetwork network = (MqttNetwork) ((AbstractDevice) device).getNetwork();
            assertTrue(network.getPubMqttClient().isConnected() && network.getSubMqttClient().isConnected());
        }
    }

    @Test
    void sendMessageChecksApMacThenProtocolThenSupport() {
        ProtocolWakeupESL.ReqBody body = new ProtocolWakeupESL.ReqBody();
        // assertSame means each rejection returns a shared constant Response. An empty AP MAC is
        // caught before the protocol is looked at, an empty protocol before the lookup, and an
        // unknown name last. The unfilled body shows that these rejections come before any body
        // check.
        assertSame(Response.AP_MAC_EMPTY, sdk.sendMessage(Request.build("", "ProtocolWakeupESL", body)));
        assertSame(Response.PROTOCOL_EMPTY, sdk.sendMessage(Request.build("C0FFEE000001", "", body)));
        assertSame(Response.NOT_SUPPORT_PROTOCOL, sdk.sendMessage(Request.build("C0FFEE000001", "ProtocolUnknown", body)));
    }
}
