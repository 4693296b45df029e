/*
 * Runs an Android VPN that sends device traffic through a chain of local helper processes to one
 * remote server. A connect intent checks the server name and starts a local forwarder on port 8093
 * (stunnel, or zebedee, depending on mode). It then starts pdnsd on 8053 and an in-process SOCKS
 * server on 5080 that forwards through 8093. Last, it builds the TUN interface, launches tun2socks
 * against it and hands over the TUN descriptor through a Unix socket. The daemons' pid files in
 * the files directory, the zebedee pid, the SOCKS thread, the TUN descriptor and isConnected are
 * the shared state that killProcesses tears down. Results reach the single registered
 * IProxyVPNService callback.
 */
package com.galdania.client.Services;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galdania.client.R;
import com.galdania.client.Utils.PerAppTools;
import com.runjva.sourceforge.jsocks.protocol.InetRange;
import com.runjva.sourceforge.jsocks.protocol.ProxyServer;
import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;

import net.android.tunneling.System;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.regex.Pattern;

public class ProxyVPNService extends VpnService {
    /**
     * The whole string must match and at least one character is required, so null, empty, or
     * anything with spaces or shell characters is rejected. This matters because the server is
     * pasted into shell commands and config files.
     */
    private static final Pattern REMOTE_SERVER_PATTERN = Pattern.compile("[A-Za-z0-9._:-]+");
    private final String mTag = "VPNSERVICE";
    private final IBinder mBinder = new LocalBinder();
    private IProxyVPNService mCallback;
    /**
     * Pid returned by System.exec for zebedee; 0 means none was started. No zebedee pid file is
     * read anywhere, so killProcesses relies on this value.
     */
    private int mZebedeePid = 0;
    private ParcelFileDescriptor mConnection = null;
    private boolean isConnected = false;
    private JSocks mJsocksRunnable;
    private Thread mJsocksThread;
    private VpnService.Builder mBuilder;

    /**
     * pdnsd listens here; tun2socks is pointed at it through --dnsgw.
     */
    private final int mDnsPort = 8053;
    /**
     * The JSocks server listens here and tun2socks connects to it as its SOCKS server.
     */
    private final int mTun2SocksPort = 5080;
    /**
     * stunnel or zebedee accepts local connections here, and JSocks forwards to this port.
     */
    private final int mProxyPort = 8093;
    private int mRemotePort = 0;
    private String mMode;
    private String mRemoteServer = "";
    private String mUsername = "";
    private String mPassword = "";

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService interface action and must get the platform binder;
        // every other bind gets LocalBinder so that app components can reach getService.
        return VpnService.SERVICE_INTERFACE.equals(intent != null ? intent.getAction() : null) ? super.onBind(intent) : mBinder;
    }

    /**
     * Only one callback is kept, so registering replaces the previous one. It is told the current
     * state at once, so a newly bound screen starts in sync.
     */
    public void registerCallback(IProxyVPNService callback) {
        this.mCallback = callback;
        if (isConnected())
            callback.onProxyVPNServiceMessage("", ServiceKeys.EVENT_SUCCESS);
        else
            callback.onProxyVPNServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    private void notifyCallback(String content, String event) {
        if (mCallback != null)
            mCallback.onProxyVPNServiceMessage(content, event);
    }

    public void unregisterCallback() {
        this.mCallback = null;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with extras but no event key defaults to DISCONNECT and tears down. A null
        // intent, as START_STICKY delivers after a restart, does nothing.
        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                String event = bundle.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);

                if (event.equals(ServiceKeys.EVENT_CONNECT)) {
                    // An unknown mode still overwrites the server fields but starts nothing.
                    mMode = bundle.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_STUNNEL);
                    mRemoteServer = bundle.getString(ServiceKeys.REMOTE_SERVER);
                    mRemotePort = bundle.getInt(ServiceKeys.REMOTE_PORT);

                    // Checked before any process is launched, so a rejected name leaves any
                    // running tunnel untouched.
                    if (!isValidRemoteServer(mRemoteServer)) {
                        notifyCallback("Invalid remote server", ServiceKeys.EVENT_ERROR);
                        return START_STICKY;
                    }

                    if (mMode.equals(ServiceKeys.MODE_STUNNEL)) {
                        mUsername = bundle.getString(ServiceKeys.LOCAL_USERNAME);
                        mPassword = bundle.getString(ServiceKeys.LOCAL_PASSWORD);

                        // startVPN runs last because it is the step that reports success or
                        // failure to the callback, and it tears everything down on failure.
                        startStunnelDaemon();
                        startDnsDaemon();
                        startSocksDaemon();
                        startVPN();
                    } else if (mMode.equals(ServiceKeys.MODE_ZEBEDEE)) {
                        mUsername = bundle.getString(ServiceKeys.LOCAL_USERNAME);
                        mPassword = bundle.getString(ServiceKeys.LOCAL_PASSWORD);

                        startZebedeeDaemon();
                        startDnsDaemon();
                        startSocksDaemon();
                        startVPN();
                    }
                } else if (event.equals(ServiceKeys.EVENT_DISCONNECT)) {
                    killProcesses();
                }
            }
        }
        return START_STICKY;
    }

    private static boolean isValidRemoteServer(String server) {
        return server != null && REMOTE_SERVER_PATTERN.matcher(server).matches();
    }

    private void startZebedeeDaemon() {
        String cmd = String.format(Locale.ENGLISH, "%s -v 6 -U %d:%s:%d", getApplicationInfo().nativeLibraryDir + "/libzebedee.so",
                mProxyPort, mRemoteServer, mRemotePort);

        this.mZebedeePid = System.exec(cmd);
        Log.e(mTag, cmd);
        Log.e(mTag, String.valueOf(this.mZebedeePid));
    }
    private void startStunnelDaemon() {
        // A stunnel left by an earlier connect would keep port 8093 and its server: kill it first.
        try (BufferedReader br = new BufferedReader(new FileReader(getFilesDir() + "/stunnel-vpn.pid"))) {
            System.exec("kill -9 " + Integer.valueOf(br.readLine()));
        } catch (Exception e) {
        }

        String configFile = String.format(Locale.ENGLISH, "pid = %s\n" +
                "[proxy]\n" +
                "accept = 127.0.0.1:%d\n" +
                "connect = %s:%d\n" +
                "client = yes\n", getFilesDir() + "/stunnel-vpn.pid", mProxyPort, mRemoteServer, mRemotePort);
        
        // The file is overwritten on every connect, so it always carries the current server and
        // port.
        printToFile(new File(getFilesDir() + "/stunnel-vpn.conf"), configFile);
        
        String cmd = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir() + "/stunnel-vpn.conf";
        // The return value is ignored; stunnel's pid is recovered later from its pid file.
        System.exec(cmd);
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag, cmd);
    }

    private void startDnsDaemon() {
        // pdnsd listens on every interface at port 8053 and queries its upstream servers over TCP
        // only. With daemon on, it detaches and writes its pid to pdnsd-vpn.pid for killProcesses.
        // It also serves a fixed localhost record and keeps its cache in the files directory.
        String configFile = String.format(Locale.ENGLISH,
                "global {\n"
                        + " perm_cache = 2048;\n"
                        + " cache_dir = \"%s\";\n"
                        + " server_ip = 0.0.0.0;\n"
                        + " server_port = %d;\n"
                        + " query_method = tcp_only;\n"
                        + " run_ipv4 = on;\n"
                        + " min_ttl = 15m;\n"
                        + " max_ttl = 1d;\n"
                        + " timeout = 5;\n"
                        + " daemon = on;\n"
                        + " pid_file = \"%s\";\n"
                        + "}\n"
                        + "server {\n"
                        + " label =\"opendns\";\n"
                        + " ip = 208.67.222.222;\n"
                        + " port = 5353;\n"
                        + " proxy_only = on; timeout = 5;\n"
                        + "}\n"
                        + "server {\n"
                        + " label =\"adguard\";\n"
                        + " ip = 176.103.130.130;\n"
                        + " port = 5353;\n"
                        + " proxy_only = on; timeout = 5;\n"
                        + "}\n"
                        + "server {\n"
                        + " label =\"special\";\n"
                        + " ip = 208.67.220.220;\n"
                        + " port = 443;\n"
                        + " proxy_only = on; timeout = 5;\n"
                        + "}\n"
                        + "rr {\n"
                        + " name=localhost;\n"
                        + " reverse=on;\n"
                        + " a=127.0.0.1;\n"
                        + " owner=localhost;\n"
                        + " soa=localhost,root.localhost,42,86400,900,86400,86400;\n"
                        + "}\n", getFilesDir(), mDnsPort, getFilesDir() + "/pdnsd-vpn.pid");

        printToFile(new File(getFilesDir() + "/pdnsd-vpn.conf"), configFile);

        String cmd = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getFilesDir() + "/pdnsd-vpn.conf";
        System.exec(cmd);
        Log.v(mTag, cmd);
        Log.v(mTag, "[+] DNS Daemon Has been Started.");
    }

    private void startSocksDaemon() {
        try {
            // A previous server must be stopped before the new one binds port 5080 again. Failures
            // here are swallowed so that a half-stopped server never blocks the restart.
            if ((mJsocksThread != null) && (mJsocksRunnable != null)) {
                mJsocksRunnable.getProxyServer().stop();
                mJsocksThread.interrupt();
                mJsocksThread = null;
            }
        } catch (Exception e) {
        }

        // The new server listens on 5080 and forwards through the local forwarder on 8093 with the
        // given credentials.
        mJsocksRunnable = new JSocks(mTun2SocksPort, mProxyPort, mUsername, mPassword);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    @Override
    public void onRevoke() {
        // Called when the VPN permission is taken away, for example by another VPN app, so every
        // daemon must go.
        super.onRevoke();
        killProcesses();
        isConnected = false;
    }

    private void startVPN() {
        mBuilder = new VpnService.Builder();
        mBuilder.setSession("GaldaNia")
                .setMtu(1500)
                .addAddress("26.26.26.1", 24)
                .addDnsServer("4.2.2.4");

        try {
            // addDisallowedApplication exists only from API 21. Leaving this package out of the
            // VPN keeps the helper processes' own traffic to the remote server from looping back
            // into the tunnel. Any failure here is only logged, and the VPN still comes up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.addDisallowedApplication(getPackageName());
                PerAppTools.configurePerApp(this, mBuilder);
            }
        } catch (Exception e) {
            notifyCallback(e.getMessage(), ServiceKeys.EVENT_LOG);
        }

        // These routes are used only if the default route is refused.
        String[] routes = getResources().getStringArray(R.array.simple_route);
        
        try {
            mBuilder.addRoute("0.0.0.0", 0);
        } catch (Exception e) {
            mBuilder.addRoute("8.8.0.0", 16);
            for (int i = 0; i < routes.length; i++) {
                String[] route = routes[i].split("/");
                mBuilder.addRoute(route[0], Integer.valueOf(route[1]));
            }
        }

        try {
            // establish returns null when the app has not been granted VPN permission. Both that
            // case and an exception end the method before tun2socks is launched.
            this.mConnection = mBuilder.establish();
        } catch (IllegalStateException e) {
            notifyCallback(e.getMessage(), ServiceKeys.EVENT_ERROR);
            this.mConnection = null;
        }

        if (this.mConnection == null)
            return;

        Log.v(mTag, "[+] tun2socks Daemon has been Started.");

        // The descriptor number is passed on the command line and the descriptor itself is also
        // sent over the socket below.
        int tun_fd = this.mConnection.getFd();
        File socket = new File(getFilesDir().getPath(), "sock_file");

        // An old socket file is removed so tun2socks can create its listening socket at the same
        // path. Shell rm is used if delete fails.
        if (socket.exists())
            if (!socket.delete())
                System.exec("rm -rf " + socket.getAbsolutePath());

        // Each element carries an option and its value. makeCommand joins them into a single
        // command line.
        String[] cmd = {getApplicationInfo().nativeLibraryDir + "/libtun2socks.so",
                "--netif-ipaddr 26.26.26.2",
                "--netif-netmask 255.255.255.0",
                String.format(Locale.ROOT, "--socks-server-addr 127.0.0.1:%d", mTun2SocksPort),
                String.format(Locale.ROOT, "--tunfd %d", tun_fd),
                "--tunmtu 1500",
                "--loglevel 5",
                String.format("--pid %s/tun2socks-vpn.pid", getFilesDir().getPath()),
                "--logger stdout",
                "--enable-udprelay",
                String.format("--sock-path %s", socket.getAbsolutePath()),
                String.format(Locale.ENGLISH, "--dnsgw %s:%d", "26.26.26.1", mDnsPort)};

        Log.d("Tun2socks", makeCommand(cmd));

        System.exec(makeCommand(cmd));
        // sendFd makes up to 5 attempts, each after a 500 ms pause, which gives tun2socks about
        // 2.5 s to open the socket. Only a delivered descriptor marks the service connected.
        if (sendFd(new FileDescriptor[]{this.mConnection.getFileDescriptor()}, socket, 5)) {
            isConnected = true;

            notifyCallback("TUN2SOCKS ESTABLISHED", ServiceKeys.EVENT_SUCCESS);
        } else {
            isConnected = false;

            notifyCallback("Unable to send FD", ServiceKeys.EVENT_ERROR);

            // Without the descriptor tun2socks cannot carry traffic, so every daemon is stopped.
            killProcesses();
            this.stopSelf();
        }
    }

    /**
     * Uses the native sendfd on the fixed socket path. There is one 500 ms pause before the first
     * try and none between tries, and it gives up after 7 failed calls.
     */
    boolean sendFd(int fd) {
        int tries = 0;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String path = getFilesDir().getPath() + "/sock_file";
        while (System.sendfd(fd, path) == -1) {
            if (tries > 5) return false;
            tries += 1;
        }
        return true;
    }

    /**
     * Each attempt sleeps 500 ms, connects, attaches the descriptors, then writes one byte; the
     * descriptors travel with that write as ancillary data. The socket is closed on every path.
     * With retries of 0 it returns false without trying.
     */
    public static boolean sendFd(FileDescriptor[] fds, File socket, int retries) {
        LocalSocketAddress address = new LocalSocketAddress(socket.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);
        LocalSocket sender = new LocalSocket();
        int tries = 0;

        try {
            while (tries < retries) {
                try {
                    Thread.sleep(500);
                    sender.connect(address);
                    sender.setFileDescriptorsForSend(fds);
                    sender.getOutputStream().write(42);

                    return true;
                } catch (Exception exception) {
                    tries++;
                }
            }
        } finally {
            try {
                sender.close();
            } catch (IOException e) {
            }
        }

        return false;
    }

    public void killProcesses() {
        // Each name matches a pid file "<name>-vpn.pid" written by that daemon. For each one, the
        // pid is read and the process killed both through Process.killProcess and kill -9, then
        // the file is deleted. The pkill in finally runs even when the pid file is missing or
        // unreadable.
        String[] names = {"pdnsd", "tun2socks", "stunnel"};

        for (String name : names) {
            try {
                File file = new File(getFilesDir() + "/" + name + "-vpn.pid");
                Integer pid;
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    pid = Integer.valueOf(br.readLine());
                }

                android.os.Process.killProcess(pid);
                System.exec("kill -9 " + pid);

                if (!file.delete())
                    System.exec("rm -rf " + file.getAbsolutePath());
            } catch (Exception e) {
            } finally {
                System.exec("pkill -9 "+name);
            }
        }

        try {
            android.os.Process.killProcess(mZebedeePid);
        } catch (Exception e) {

        }

        // Only a pid above 0 that came from System.exec is signalled.
        try {
            if (mZebedeePid > 0)
                System.exec("kill -9 " + mZebedeePid);
        } catch (Exception e) {
        }

        try {
            // If no server was started, the null dereference is caught. Either way, finally clears
            // both fields so startSocksDaemon starts fresh.
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
        } catch (Exception e) {
        } finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }

        try {
            if (mConnection != null)
                mConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mConnection = null;
        isConnected = false;

        // mCallback is left in place, so the notification below still reaches the client after
        // stopSelf.
        this.stopSelf();

        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * Overwrites the file. println adds a trailing newline. If the file cannot be opened, only a
     * stack trace is printed and the caller goes on to launch its daemon.
     */
    private void printToFile(File file, String data) {
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.println(data);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins with a trailing space: {"a", "b"} gives "a b ".
     */
    private String makeCommand(String[] command) {
        String cmd = "";
        for (int i = 0; i < command.length; i++)
            cmd += command[i] + " ";
        return cmd;
    }

    /**
     * Returned by onBind for every bind that is not the system's VPN bind.
     */
    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    /**
     * Runs on its own thread because ProxyServer.start blocks while the server runs.
     */
    class JSocks implements Runnable {
        public ProxyServer proxyServer;
        public int LPort;
        public int RPort;
        public String User;
        public String Pass;

        public JSocks(int lp, int rp, String username, String password) {
            this.LPort = lp;
            this.RPort = rp;
            this.User = username;
            this.Pass = password;
        }

        public ProxyServer getProxyServer() {
            return this.proxyServer;
        }

        private boolean startJsocksServer(int localport, int remoteport, String username, String password) {
            try {
                IdentAuthenticator auth = new IdentAuthenticator();
                InetRange range = new InetRange();
                range.add(".");
                auth.add(range, null);
                // Stored before start(), which blocks while the server runs
                this.proxyServer = new ProxyServer(auth);

                // With a null username this formats as "null:<password>", because %s prints null
                // as "null".
                String key = String.format("%s:%s", username, password);

                this.proxyServer.setHttpProxy("127.0.0.1", remoteport, key);
                // Blocks until the server is stopped, so true is returned only after a normal
                // stop.
                this.proxyServer.start(localport);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // A server that cannot start (its port taken) leaves nothing to forward through: report it
        // on the main thread, where the callbacks run, and stop the rest.
        @Override
        public void run() {
            if (!startJsocksServer(LPort, RPort, User, Pass))
                new Handler(Looper.getMainLooper()).post(() -> {
                    notifyCallback("Unable to start SOCKS server", ServiceKeys.EVENT_ERROR);
                    killProcesses();
                });
        }
    }

    /**
     * String keys for intent extras and event names sent to the callback. The client and the
     * service must use these same values.
     */
    public static class ServiceKeys {
        // Events
        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_DISCONNECT = "DISCONNECT";
        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";
        public static final String EVENT_ERROR = "EVENT_ERROR";
        public static final String EVENT_LOG = "EVENT_LOG";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";

        // Extras
        public static final String LOCAL_USERNAME = "LOCAL_USERNAME";
        public static final String LOCAL_PASSWORD = "LOCAL_PASSWORD";
        public static final String REMOTE_SERVER = "REMOTE_SERVER";
        public static final String REMOTE_PORT = "REMOTE_PORT";
        public static final String MODE_KEY = "MODE_KEY";
        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";
        public static final String MODE_ZEBEDEE = "CONNECT_ZEBEDEE";
    }
}
