/*
 * Callback that receives the tunnel service's events as data text together with one of its event
 * codes.
 */
package com.galdania.client.Services;

public interface IDigitalResistanceService {
    void onResistanceServiceMessage(String data, String eventCode);
}
