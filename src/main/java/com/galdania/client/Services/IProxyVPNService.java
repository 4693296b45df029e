/*
 * Listener that receives one message as data text together with an event code.
 */
package com.galdania.client.Services;

public interface IProxyVPNService
{
    void onProxyVPNServiceMessage(String data, String eventCode);
}
