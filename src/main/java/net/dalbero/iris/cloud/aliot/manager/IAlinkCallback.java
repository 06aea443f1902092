/*
 * Declares the callback type that InitManager.init takes to report when the SDK finishes
 * initializing or fails.
 */
package net.dalbero.iris.cloud.aliot.manager;

import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;

public interface IAlinkCallback extends ILinkKitConnectListener {
}
