/*
 * Checks the messages that DigitalResistanceService and ProxyVPNService send to registered
 * callbacks. With a DISCONNECT intent, each service must report EVENT_NOTCONNECTED twice, on
 * registration and for the command, and then stop itself. A stunnel-mode CONNECT must kill the
 * process whose pid an earlier connect left in stunnel-telegram.pid. When local port 8000 is
 * already taken, a CONNECT must report EVENT_ERROR and leave the service not connected.
 */
package com.galdania.client.Services;

import static com.galdania.client.TestSupport.app;
import static com.galdania.client.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        // The service is only created here, so the callback can be registered before startCommand
        // runs and both events are recorded.
        ServiceController<DigitalResistanceService> resistance = Robolectric.buildService(DigitalResistanceService.class, disconnect).create();
        ((DigitalResistanceService.LocalBinder) resistance.get().onBind(disconnect)).getService()
                .registerCallback((data, event) -> events.add("resistance " + event));
        resistance.startCommand(0, 1);
        // The same DISCONNECT intent is reused; only its target class changes.
        disconnect.setClass(app(), ProxyVPNService.class);
        ServiceController<ProxyVPNService> proxy = Robolectric.buildService(ProxyVPNService.class, disconnect).create();
        ((ProxyVPNService.LocalBinder) proxy.get().onBind(disconnect)).getService()
                .registerCallback((data, event) -> events.add("proxy " + event));
        proxy.startCommand(0, 1);
        assertEquals(List.of("resistance EVENT_NOTCONNECTED", "resistance EVENT_NOTCONNECTED",
                "proxy EVENT_NOTCONNECTED", "proxy EVENT_NOTCONNECTED"), events);
        // isStoppedBySelf holds only if the service called stopSelf after handling the command.
        assertTrue(shadowOf(resistance.get()).isStoppedBySelf() && shadowOf(proxy.get()).isStoppedBySelf());
    }

    private static ServiceController<DigitalResistanceService> connectTeleProxy() {
        // Builds and creates the service without starting it, so callers can register callbacks or
        // write files before startCommand.
        Intent connect = new Intent(app(), DigitalResistanceService.class).putExtra("EVENT_KEY", "CONNECT")
                .putExtra("MODE_KEY", "CONNECT_STUNNEL").putExtra("REMOTE_SERVER", "nl.vpn.example.com").putExtra("REMOTE_PORT", 8443);
        return Robolectric.buildService(DigitalResistanceService.class, connect).create();
    }

    @Test
    public void connectKillsTheStunnelOfAnEarlierConnect() throws Exception {
        // A real sleep process plays the stunnel of an earlier connect; its pid is written, with a
        // newline, to the pid file in the app's files directory.
        Process earlier = new ProcessBuilder("sleep", "30").start();
        Files.writeString(new File(app().getFilesDir(), "stunnel-telegram.pid").toPath(), earlier.pid() + "\n");
        ServiceController<DigitalResistanceService> resistance = connectTeleProxy().startCommand(0, 1);
        try {
            // waitFor returns false on timeout, so this passes only if the connect ended the
            // process within five seconds.
            assertTrue(earlier.waitFor(5, TimeUnit.SECONDS));
        } finally {
            // Runs in finally so processes the service started are ended even when the assertion
            // fails.
            resistance.get().killProcesses();
        }
    }

    @Test
    public void socksPortTakenReportsErrorAndNotConnected() throws Exception {
        List<String> events = new ArrayList<>();
        try (ServerSocket taken = new ServerSocket(8000, 1, InetAddress.getLoopbackAddress())) {
            ServiceController<DigitalResistanceService> resistance = connectTeleProxy();
            resistance.get().registerCallback((data, event) -> events.add(event));
            resistance.startCommand(0, 1);
            // The error can arrive after later looper work, so the test idles until it shows up.
            assertTrue(idleUntil(() -> events.contains("EVENT_ERROR")));
            assertFalse(resistance.get().isConnected());
        }
    }
}
