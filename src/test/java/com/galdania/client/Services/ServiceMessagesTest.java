package com.galdania.client.Services;

import static com.galdania.client.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceMessagesTest {
    @Test
    public void bindingReplaysStateAndDisconnectReportsNotConnected() {
        List<String> events = new ArrayList<>();
        Intent disconnect = new Intent(app(), DigitalResistanceService.class).putExtra("EVENT_KEY", "DISCONNECT");
        ServiceController<DigitalResistanceService> resistance = Robolectric.buildService(DigitalResistanceService.class, disconnect).create();
        ((DigitalResistanceService.LocalBinder) resistance.get().onBind(disconnect)).getService()
                .registerCallback((data, event) -> events.add("resistance " + event));
        resistance.startCommand(0, 1);
        disconnect.setClass(app(), ProxyVPNService.class);
        ServiceController<ProxyVPNService> proxy = Robolectric.buildService(ProxyVPNService.class, disconnect).create();
        ((ProxyVPNService.LocalBinder) proxy.get().onBind(disconnect)).getService()
                .registerCallback((data, event) -> events.add("proxy " + event));
        proxy.startCommand(0, 1);
        assertEquals(List.of("resistance EVENT_NOTCONNECTED", "resistance EVENT_NOTCONNECTED",
                "proxy EVENT_NOTCONNECTED", "proxy EVENT_NOTCONNECTED"), events);
        assertTrue(shadowOf(resistance.get()).isStoppedBySelf() && shadowOf(proxy.get()).isStoppedBySelf());
    }
}
