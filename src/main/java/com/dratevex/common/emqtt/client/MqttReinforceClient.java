/*
 * Wraps a Paho MQTT client so that it reconnects by itself and subscribes again to a stored topic
 * list after each connect. connectAndSubscribe builds a fresh client from the options, registers
 * this object as its callback and subscribes to every stored topic. Any failure, and any lost
 * connection, leads to scheduleReconnect, which retries after ten seconds. Incoming messages and
 * delivery notices are passed on to the callback held in the options. publish sends UTF-8 text at
 * QoS 1, and a semaphore sized by maxInflight bounds how many publish calls run at once.
 */
package com.dratevex.common.emqtt.client;

import com.dratevex.common.emqtt.options.MqttReinforceOptions;
import com.dratevex.common.emqtt.utils.AssertUtils;
import com.dratevex.device.access.sdk.utils.ObjectUtil;
import com.dratevex.device.access.sdk.utils.StrUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MqttReinforceClient implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(MqttReinforceClient.class);
    private final MqttReinforceOptions mqttOptions;
    private volatile IMqttClient client;
    /**
     * Insertion-ordered, so getTopic and getQos list topics in the same order; guarded by
     * topicLock rather than the object monitor.
     */
    private final Set<Topic> topics = new LinkedHashSet<>();
    private final Lock topicLock = new ReentrantLock();
    /**
     * The one pending retry, or null; scheduleReconnect cancels it before replacing it, so
     * attempts never stack up.
     */
    private volatile ScheduledFuture<?> reconnectFuture;
    /**
     * Rebuilt with maxInflight permits on every connect, so each new client starts with a full set
     * of permits.
     */
    private volatile Semaphore semaphoreForMqttInFlight;
    /**
     * Set to true only when connectAndSubscribe ends with a connected client; close and disconnect
     * reset it. publish and addTopic read this flag instead of asking the client.
     */
    private volatile boolean connected = false;


    public MqttReinforceClient(MqttReinforceOptions options) {
        mqttOptions = options;
    }

    /**
     * A new MqttClient is built on every attempt, after the one left by the last attempt is closed.
     * Any exception schedules another attempt instead of reaching the caller.
     */
    public synchronized void connectAndSubscribe() {
        try {
            if (client == null || !client.isConnected()) {
                if (client != null) {
                    // Closing also cancels any queued reconnect; cancel(false) does not interrupt
                    // an attempt already running, such as this one when it is called from the
                    // reconnect task.
                    close();
                }
                client = new MqttClient(mqttOptions.getBroker(), mqttOptions.getClientId(), mqttOptions.getPersistence());
                client.connect(mqttOptions);
                // From here on, connectionLost, messageArrived and deliveryComplete of this object
                // receive the new client's events.
                client.setCallback(this);
                semaphoreForMqttInFlight = new Semaphore(mqttOptions.getMaxInflight());

                // All stored topics are subscribed in one call, so a reconnect restores every
                // subscription; for example, two stored topics at QoS 0 and 1 give two arrays of
                // length two in matching order.
                String[] topics = getTopic();
                if (topics != null && topics.length > 0) {
                    int[] requestedQos = getQos();
                    // subscribe receives a copy, not the array that getQos built.
                    int[] grantedQos = Arrays.copyOf(requestedQos, requestedQos.length);
                    client.subscribe(topics, grantedQos);
                }
            } else {
                // Already connected: nothing is rebuilt, yet the finally block below still runs
                // and sets connected to true.
                log.error("client connected, so don't connect: clientId:" + mqttOptions.getClientId());
                return;
            }
        } catch (Exception e) {
            log.warn("connectAndSubscribe failed, e:{}", e.getMessage());
            try {
                // 连上了但订阅失败：先断开，重试时重新连接并订阅
                if (client != null && client.isConnected()) {
                    // Without this disconnect, the retry would find the client connected, take the
                    // branch above and never subscribe.
                    client.disconnect();
                }
            } catch (MqttException ignored) {
            }
            scheduleReconnect();
            return;
        } finally {
            // Runs on every path, including the failure path, so connected is set only when the
            // client really ended up connected; it is never cleared here.
            if(client != null && client.isConnected()) {
                log.info("connect and subscribe success, clientId:{}", client.getClientId());
                connected = true;
            }
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        log.info("connection lost, clientId:{}", client.getClientId());
        try {
            // close drops the dead client and cancels any queued retry, so the retry scheduled
            // below is the only one pending.
            close();
        } catch (MqttException e) {
        } finally {
            scheduleReconnect();
        }
    }

    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
        // Without a user callback, arriving messages are dropped.
        if (mqttOptions.getMqttCallback() != null) {
            mqttOptions.getMqttCallback().messageArrived(s, mqttMessage);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        try {
            if (mqttOptions.getMqttCallback() != null) {
                mqttOptions.getMqttCallback().deliveryComplete(iMqttDeliveryToken);
            }
        } catch (Exception e) {
            this.semaphoreForMqttInFlight.release(1);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String[] getTopic() {
        topicLock.lock();
        try {
            String[] topicNames = new String[topics.size()];
            int n = 0;
            for (Topic topic : topics) {
                topicNames[n++] = topic.getTopic();
            }
            return topicNames;
        } finally {
            topicLock.unlock();
        }
    }

    public MqttTopic getTopic(String topic) {
        return client.getTopic(topic);
    }

    public synchronized void disconnect() throws MqttException {
        log.info("disconnect, clientId:{}", client.getClientId());
        // connected is cleared before the client call, so publish and addTopic stop using the
        // client even if disconnect throws.
        connected = false;
        client.disconnect();
    }

    /**
     * Clearing the callback first stops the old client from calling back into this object. A
     * closed client takes no callback any more, so it is dropped. Any pending reconnect is
     * cancelled.
     */
    public synchronized void close() throws MqttException {
        log.info("close, clientId:{}", mqttOptions.getClientId());
        connected = false;
        if (client != null) {
            client.setCallback(null);
            client.close();
            client = null;
        }
        cancelReconnect();
    }

    private synchronized void cancelReconnect() {
        if (reconnectFuture != null) {
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
    }

    public void addTopic(String topic, int qos) throws MqttException {
        AssertUtils.notNull(topic, "'topic' cannot be null.");
        topicLock.lock();
        try {
            Topic newTopic = new Topic(topic, qos);
            // Topic equality, generated by Lombok @Data, covers both the name and the QoS, so the
            // same name with a different QoS does not count as a duplicate.
            if (topics.contains(newTopic)) {
                // A duplicate is refused with the subscribe-failed reason code and leaves the set
                // unchanged.
                throw new MqttException(MqttException.REASON_CODE_SUBSCRIBE_FAILED);
            } else {
                // Stored before subscribing: if the client is not connected, or subscribe throws,
                // the topic stays in the set and is subscribed on the next connect.
                topics.add(newTopic);
                if (isConnected()) {
                    //订阅主题
                    client.subscribe(topic, qos);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Added '" + topic + "' to subscriptions.");
                }
            }
        } finally {
            topicLock.unlock();
        }

    }

    public void addTopics(String[] topic, int[] qos) throws MqttException {
        AssertUtils.notNull(topic, "'topic' cannot be null.");
        AssertUtils.noNullElements(topic, "'topic' cannot contain any null elements.");
        AssertUtils.isTrue(topic.length == qos.length, "topic and qos arrays must the be the same length.");
        // topicLock is reentrant, so the addTopic calls below can take it again while this method
        // holds it.
        topicLock.lock();

        try {
            // Every pair is checked against the stored set before any is added, so a clash with an
            // existing topic adds nothing.
            for (int index = 0; index < topic.length; ++index) {
                if (topics.contains(new Topic(topic[index], qos[index]))) {
                    throw new MqttException(MqttException.REASON_CODE_SUBSCRIBE_FAILED);
                }
            }

            for (int i = 0; i < topic.length; ++i) {
                addTopic(topic[i], qos[i]);
            }
        } finally {
            topicLock.unlock();
        }

    }

    public int[] getQos() {
        topicLock.lock();
        try {
            int[] topicQos = new int[topics.size()];
            int n = 0;
            for (Topic topic : topics) {
                topicQos[n++] = topic.getQos();
            }
            return topicQos;
        } finally {
            topicLock.unlock();
        }
    }

    /**
     * Any queued attempt is cancelled first, so only one stays pending. Each call creates its own
     * single-thread executor, shut down at once so that its thread ends with its one task.
     */
    private synchronized void scheduleReconnect() {
        log.info("schedule reconnect, clientId:{}", mqttOptions.getClientId());
        cancelReconnect();
        // retry the connection after 10 seconds, rescheduling again on failure
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The task locks this object and skips the attempt if another path has already connected
        // in the meantime.
        reconnectFuture = executor.schedule(() -> {
            try {
                synchronized (this) {
                    if (!connected) {
                        connectAndSubscribe();
                    }
                }
            } catch (Exception e) {
                log.error("Exception while connecting and subscribing", e);
                scheduleReconnect();
            }
        }, 10, TimeUnit.SECONDS);
        // The delayed task still runs after shutdown, because the scheduled executor's default
        // policy keeps tasks that are already delayed.
        executor.shutdown();
    }

    public boolean publish(String topic, String message){
        if(!isConnected()) {
            log.warn("client not connected, so send message aborted");
            return false;
        }
        if(StrUtil.isBlank(message)) {
            log.warn("message is empty, so send message refused");
            return false;
        }

        // The MqttTopic comes from the current client; publishing to it does not need a
        // subscription.
        MqttTopic mqttTopic = getTopic(topic);
        if(ObjectUtil.isEmpty(mqttTopic)) {
            log.error("topic not exist, topic:" + topic);
            return false;
        }

        try {
            // Blocks once maxInflight publish calls are inside this block; the finally below
            // returns the permit whether publishing succeeds or not.
            this.semaphoreForMqttInFlight.acquire();
            MqttMessage mqttMessage = new MqttMessage();
            // QoS is always 1 here, whatever QoS the topic was added with.
            mqttMessage.setQos(1); //设置qos
            mqttMessage.setRetained(false);
            mqttMessage.setPayload(message.getBytes(StandardCharsets.UTF_8));//设置发送消息
            mqttTopic.publish(mqttMessage);

            // true means the message reached the client without an exception.
            return true;
        } catch (Exception e) {
            log.error("send message topic:{}, exception:{}",topic, e.getMessage());
            return false;
        } finally {
            this.semaphoreForMqttInFlight.release();
        }
    }

    /**
     * Lombok generates getters, a setter for qos only, and equals and hashCode over both fields;
     * the constructor is package-private, so only code in this package builds instances.
     */
    @Data
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static final class Topic {
        private final String topic;
        private volatile int qos;
    }
}
