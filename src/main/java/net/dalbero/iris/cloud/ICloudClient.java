/*
 * Both cloud transports implement this contract, so the service can drive a connection without
 * knowing which one is active. connectToCloud starts the link, the on* methods are the transport's
 * callbacks, sendToCloud publishes on a topic, and the heartbeat flag and device serial are state
 * the service reads and writes.
 */
package net.dalbero.iris.cloud;

import net.dalbero.iris.model.AppAuthInfo;

/**
 * A connection to the IRIS server through an MQTT cloud (EMQX or Aliot)
 */
public interface ICloudClient {

    void connectToCloud(String connInfo);

    void onCloudOpen(Object session);

    void cloudClose();

    void onCloudClose();

    void onCloudError();

    void sendToCloud(String topic, String message);

    void onCloudReceive(String topic, String payload);

    Object getCloudSession();

    void setCloudSession(Object session);

    void setAppAuth(AppAuthInfo appAuthInfo);

    int getHeartBeatFlag();

    void setHeartBeatFlag(int heartBeatFlag);

    String getDeviceSN();

    void setDeviceSN(String deviceSN);

    boolean getConnected();
}
