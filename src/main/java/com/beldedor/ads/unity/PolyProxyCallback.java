/*
 * The bridge's sole path back to Unity; tests record each call's arguments joined by '|'.
 */
package com.beldedor.ads.unity;

/**
 * Handed in by Unity through PolyProxy.setUnityCallback; each banner event reaches Unity through
 * it as the event name, the message and the placement id.
 */
public interface PolyProxyCallback {

    void invokeUnitySendMessage(String event, String message, String cpPlaceId);

}
