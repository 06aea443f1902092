/*
 * Stand-in for the Aliyun LinkKit SDK (not served by any registry): only the members that
 * InitManager and AliotClient call, working over Paho mqttv3.
 */
package com.aliyun.alink.dm.api;

/** Settings of the HTTP API client, which the stand-in does not have. */
public class IoTApiClientConfig {
}
