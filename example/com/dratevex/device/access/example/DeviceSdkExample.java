/*
 * Drives the SDK end to end from a main method. It reads the AP and tag identity from system
 * properties and initialises the SDK with an MQTT callback. The callback prints every report and
 * counts down one latch on an AP heartbeat and another on a tag heartbeat. The program waits on
 * those latches, then sends wakeup, flash, NFC, picture and config requests through the same AP,
 * printing each returned Response. A timeout only prints a notice, so the sends still go out, and
 * a closing pause lets late reports print before exit.
 */
package com.dratevex.device.access.example;

import com.dratevex.device.access.sdk.DeviceSdkApplication;
import com.dratevex.device.access.sdk.device.Options;
import com.dratevex.device.access.sdk.entity.Request;
import com.dratevex.device.access.sdk.entity.Response;
import com.dratevex.device.access.sdk.protocol.ProtocolConfigESL;
import com.dratevex.device.access.sdk.protocol.ProtocolESLFlash;
import com.dratevex.device.access.sdk.protocol.ProtocolNFC;
import com.dratevex.device.access.sdk.protocol.ProtocolSaveAndShow;
import com.dratevex.device.access.sdk.protocol.ProtocolWakeupESL;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How a server uses the SDK: init against the broker, wait for the AP to join and its tag to
 * report, send the tag and the AP a few commands, print every Response and report, then exit.
 * Same default MACs and sign as the AP stand-in (stubs/).
 */
public class DeviceSdkExample {

    public static void main(String[] args) throws Exception {
        // Each default can be overridden with -Dap.mac, -Dtag.mac and -Dtag.sign. The sign goes
        // into every tag request body below.
        String apMac = System.getProperty("ap.mac", "C0FFEE000001");
        String tagMac = System.getProperty("tag.mac", "C0FFEE0000A1");
        String tagSign = System.getProperty("tag.sign", "00112233445566778899AABBCCDDEEFF");

        // Each latch starts at one, so a single matching report releases it; the callback counts
        // them down while main blocks in await.
        CountDownLatch joined = new CountDownLatch(1);
        CountDownLatch reported = new CountDownLatch(1);
        Options.MqttOptions options = new Options.MqttOptions();
        options.setAddress(System.getProperty("mqtt.broker", "tcp://localhost:1883"));
        // Only element 0 of the callback's array is read, through String.valueOf, so a null prints
        // as "null". Matching is a substring test on the report's text, so any report containing
        // APHEARTBEAT releases joined, whatever its status.
        options.setCallBack(objects -> {
            String report = String.valueOf(objects[0]);
            System.out.println("report: " + report);
            if (report.contains("APHEARTBEAT")) {
                joined.countDown();
            } else if (report.contains("ESLHEARTBEAT")) {
                reported.countDown();
            }
        });
        DeviceSdkApplication sdk = new DeviceSdkApplication();
        // init returns a Response that is only printed; nothing stops the sends below if it
        // failed.
        System.out.println("init: " + sdk.init(options));

        System.out.println("waiting for AP " + apMac + " and tag " + tagMac);
        // Because of the short-circuit, the tag wait starts only after the AP wait succeeds, so
        // the longest wait is 40 seconds. On a timeout the program prints and carries on.
        if (!joined.await(30, TimeUnit.SECONDS) || !reported.await(10, TimeUnit.SECONDS)) {
            System.out.println("no AP joined: is the stand-in running?");
        }

        // Each tag request carries the tag's MAC and sign and its own seq (1, 2, 3 and 10). All of
        // them go through the AP named in Request.build, and the protocol string selects the SDK
        // handler registered under that name.
        ProtocolWakeupESL.ReqBody wakeup = new ProtocolWakeupESL.ReqBody();
        wakeup.setDeviceMac(tagMac);
        wakeup.setDeviceSign(tagSign);
        wakeup.setSeq(1);
        print(sdk, Request.build(apMac, "ProtocolWakeupESL", wakeup));

        ProtocolESLFlash.ReqBody flash = new ProtocolESLFlash.ReqBody();
        flash.setDeviceMac(tagMac);
        flash.setDeviceSign(tagSign);
        flash.setSeq(2);
        flash.setRed(100);
        flash.setGreen(1);
        flash.setBlue(1);
        flash.setTotal(10);
        print(sdk, Request.build(apMac, "ProtocolESLFlash", flash));

        ProtocolNFC.ReqBody nfc = new ProtocolNFC.ReqBody();
        nfc.setDeviceMac(tagMac);
        nfc.setDeviceSign(tagSign);
        nfc.setSeq(3);
        nfc.setNfcUrl("https://shop.example/item/42");
        print(sdk, Request.build(apMac, "ProtocolNFC", nfc));

        // a price-tag layout drawn in code: white card, red band, black bar
        BufferedImage picture = new BufferedImage(296, 128, BufferedImage.TYPE_INT_RGB);
        // On the 296x128 canvas, the red band covers rows 0-31 across the full width and the black
        // bar covers columns 16-215, rows 64-103; the rest stays white.
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 296, 128);
        g.setColor(Color.RED);
        g.fillRect(0, 0, 296, 32);
        g.setColor(Color.BLACK);
        g.fillRect(16, 64, 200, 40);
        // dispose releases the Graphics2D once drawing is finished; the pixels stay in the image.
        g.dispose();
        ProtocolSaveAndShow.ReqBody show = new ProtocolSaveAndShow.ReqBody();
        show.setBufferedImage(picture);
        // Device type 1 falls to the default case of BMPConverter.getPalette, which is black,
        // white and red. Width 296 equals the picture's width, which is the comparison
        // AssertUtils.checkSize makes.
        show.setDeviceType((short) 1);
        show.setDeviceWidth((short) 296);
        show.setDeviceSize("2.9");
        show.setDeviceMac(tagMac);
        show.setDeviceSign(tagSign);
        show.setSeq(10);
        print(sdk, Request.build(apMac, "ProtocolSaveAndShow", show));

        // This request sets only a dormant time, with no tag MAC or sign; DeviceSdkApplicationTest
        // expects ProtocolConfigESL to be handled by the AP delegate.
        ProtocolConfigESL.ReqBody config = new ProtocolConfigESL.ReqBody();
        config.setDormantTime(30);
        print(sdk, Request.build(apMac, "ProtocolConfigESL", config));

        // The sleep gives acknowledgements three seconds to reach the callback before exit is
        // called.
        TimeUnit.SECONDS.sleep(3);
        sdk.exit();
    }

    /**
     * Prints the protocol name next to the Response that sendMessage returns, using the Response's
     * toString.
     */
    private static void print(DeviceSdkApplication sdk, Request<?> request) {
        System.out.println(request.getProtocol() + ": " + sdk.sendMessage(request));
    }
}
