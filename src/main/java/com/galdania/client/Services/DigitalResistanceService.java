package com.galdania.client.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.galdania.client.Activities.MainActivity;
import com.galdania.client.R;
import com.runjva.sourceforge.jsocks.protocol.InetRange;
import com.runjva.sourceforge.jsocks.protocol.ProxyServer;
import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Locale;

public class DigitalResistanceService extends Service {

    /**
     * Identifier passed to startForeground; because it is fixed, each connect replaces the same
     * notification rather than adding another.
     */
    private final static int NOTIFICATION_ID = 1048576;
    private final static String mTag = "DigitalResistance";

    /**
     * Runnable that builds and starts the jsocks ProxyServer on its own thread, holding the ports
     * and credentials it was constructed with.
     */
    class JSocks implements Runnable
    {
        public int LPort = 8000, RPort = 9002;
        public String User="", Pass="";
        public JSocks(int localPort, int remotePort,String username, String password)
        {
            LPort=localPort;
            RPort=remotePort;
            User=username;
            Pass=password;
        }

        /**
         * Assigned only once startJsocksServer constructs it. Before that, or if construction
         * threw, it is null, and the stop() calls in startSocksDaemon and killProcesses then throw
         * into their catch blocks.
         */
        public ProxyServer proxyServer;
        public ProxyServer getProxyServer(){ return  proxyServer; }
        private boolean startJsocksServer(int localPort, int remotePort,String username, String password) {
            try {
                IdentAuthenticator auth = new IdentAuthenticator();
                InetRange access = new InetRange();
                access.add(".");
                auth.add(access, null);
                proxyServer = new ProxyServer(auth);
                // The credentials travel as one "user:pass" string; for example, user a with
                // password b gives "a:b".
                String credentials = String.format("%s:%s",username,password);
                proxyServer.setHttpProxy("127.0.0.1", remotePort,credentials);
                // Any exception while building or starting the server is caught and turned into a
                // false return, which run() reports.
                proxyServer.start(localPort);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        // A server that cannot start (its port taken) leaves nothing to forward through: report it
        // on the main thread, where the callbacks run, and stop the rest.
        @Override
        public void run() {
            if (!startJsocksServer(LPort,RPort,User,Pass))
                new Handler(Looper.getMainLooper()).post(() -> {
                    notifyCallback("Unable to start SOCKS server", ServiceKeys.EVENT_ERROR);
                    killProcesses();
                });
        }
    }
    /**
     * Extra names and values read by onStartCommand: EVENT_KEY selects connect or disconnect,
     * MODE_KEY selects the mode, and the REMOTE_ and LOCAL_ keys carry connection settings. The
     * EVENT_SUCCESS, EVENT_LOG, EVENT_ERROR and EVENT_NOTCONNECTED values are event codes for the
     * callback.
     */
    public static class ServiceKeys
    {
        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_DISCONNECT = "DISCONNECT";


        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";
        public static final String EVENT_LOG = "EVENT_LOG";
        public static final String EVENT_ERROR = "EVENT_ERROR";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";

        public static final String MODE_KEY = "MODE_KEY";
        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";
        public static final String MODE_SPEEDPLUS = "CONNECT_SPEEDPLUS";
        public static final String MODE_SHADOWSOCKS = "CONNECT_SHADOWSOCKS";

        public static final String LOCAL_USERNAME = "LOCAL_USERNAME";
        public static final String LOCAL_PASSWORD = "LOCAL_PASSWORD";

        public static final String REMOTE_SERVER = "REMOTE_SERVER";
        public static final String REMOTE_PORT = "REMOTE_PORT";
        public static final String REMOTE_PASSWORD = "REMOTE_PASSWORD";
        public static final String REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION";
        public static final String REMOTE_PROTOCOL = "REMOTE_PROTOCOL";
        public static final String REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM";
        public static final String REMOTE_OBFS = "REMOTE_OBFS";
        public static final String REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM";
    }

    /**
     * Filled from the REMOTE_PORT extra on connect, and 0 when that extra is absent.
     */
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";

    /**
     * Local SOCKS credentials taken from LOCAL_USERNAME and LOCAL_PASSWORD. If an extra is absent,
     * getString returns null and String.format then writes the text null into the credential
     * string.
     */
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";

    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";

    /**
     * The thread and its runnable are set and cleared together; when both are non-null, a SOCKS
     * server may be running.
     */
    private Thread mJsocksThread;
    private JSocks mJsocksRunnable;
    /**
     * Holds at most one listener; each call to registerCallback replaces the previous one.
     */
    private IDigitalResistanceService mCallback;
    private String mChannelId = "";
    /**
     * Port of the local SOCKS server, sent as the data of each EVENT_SUCCESS event.
     */
    private int mLocalPort = 8000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Becomes true as soon as stunnel is launched and returns to false in killProcesses; it does
     * not wait for the SOCKS server to come up.
     */
    private boolean isConnected = false;
    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {
            // Return this instance so clients can call public methods
            return DigitalResistanceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void unregisterCallback() {  mCallback = null; }
    public void registerCallback(IDigitalResistanceService callback)
    {
        // The callback is invoked directly without a null check, so callers must pass a non-null
        // callback.
        mCallback = callback;
        // A newly registered client immediately receives the current state: EVENT_SUCCESS with the
        // port, or EVENT_NOTCONNECTED with empty data.
        if (isConnected)
            mCallback.onResistanceServiceMessage(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);
        else mCallback.onResistanceServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
    }
    /**
     * Events raised while no callback is registered are dropped; registerCallback later resends
     * only the connection state, not the missed events.
     */
    private void notifyCallback(String data, String eventCode) {
        if (mCallback != null)
            mCallback.onResistanceServiceMessage(data,eventCode);
    }

    public boolean isConnected() { return isConnected;}

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only on API 26 and later. On older versions mChannelId stays
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mChannelId = createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A system restart after START_STICKY delivers a null intent; it is ignored, and the
        // service stays idle until a new command arrives.
        if (intent == null || intent.getExtras() == null) return START_STICKY;
        Bundle extras = intent.getExtras();

        // A missing EVENT_KEY defaults to disconnect, and any unrecognised value does nothing at
        // all.
        String event = extras.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
        if (event.equals(ServiceKeys.EVENT_CONNECT)) {
            // MODE_KEY defaults to SHADOWSOCKS; only STUNNEL mode starts any process in this
            // method.
            String mode = extras.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_SHADOWSOCKS);
            mRemoteServer = extras.getString(ServiceKeys.REMOTE_SERVER);
            mRemotePort = extras.getInt(ServiceKeys.REMOTE_PORT);

            if (mode.equals(ServiceKeys.MODE_STUNNEL)) {
                mUsername = extras.getString(ServiceKeys.LOCAL_USERNAME);
                mPassword = extras.getString(ServiceKeys.LOCAL_PASSWORD);

                // stunnel, which listens on 9002, is launched before the SOCKS server that
                // forwards to 9002.
                startStunnelDaemon();
                startSocksDaemon();
            }
        }
        else if (event.equals(ServiceKeys.EVENT_DISCONNECT)) {
            killProcesses();
        }
        return START_STICKY;
    }

    private void startSocksDaemon()
    {
        try
        {
            // Stops any earlier server and waits for its thread to end, so mLocalPort is released
            // before the new server binds it. Failures here are swallowed.
            if (mJsocksThread != null && mJsocksRunnable != null) {
                mJsocksRunnable.getProxyServer().stop();
                mJsocksThread.interrupt();
                mJsocksThread.join();
                mJsocksThread = null;
            }
        } catch (Exception ignored) {}

        // 9002 matches the accept port written into the stunnel config.
        mJsocksRunnable = new JSocks(mLocalPort, 9002, mUsername, mPassword);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    private void startStunnelDaemon() {
        // A stunnel left by an earlier connect would keep port 9002 and its server: kill it first.
        try (BufferedReader reader = new BufferedReader(new FileReader(getFilesDir().getPath() + "/stunnel-telegram.pid"))) {
            // The pid is read from the file's first line; a missing or unreadable file simply
            // skips the kill.
            net.android.tunneling.System.exec("kill -9 " + Integer.valueOf(reader.readLine()));
        } catch (Exception ignored) {}

        // Prepare Stunnel configuration
        final String stunnelTemplate = "pid = %s\n" + "[proxy]\n" + "accept = 127.0.0.1:%d\n" + "connect = %s:%d\n" + "client = yes\n";

        // Locale.ENGLISH keeps the ports in ASCII digits; for example, server s with port 443
        // gives the line connect = s:443.
        String conf = String.format(Locale.ENGLISH, stunnelTemplate, getFilesDir().getPath() + "/stunnel-telegram.pid", 9002, mRemoteServer, mRemotePort);
        File stunnelConfig = new File(getFilesDir().getPath() + "/stunnel-telegram.conf");
        // The config file is overwritten on every connect.
        printToFile(stunnelConfig, conf);

        // Prepare Stunnel command
        String command = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir().getPath() + "/stunnel-telegram.conf";
        // stunnel runs as a separate process started from the app's native library directory, with
        // the config path as its only argument.
        net.android.tunneling.System.exec(command);
        Log.v(mTag, "[+] Stunnel Telegram Daemon has been Started.");
        Log.v(mTag, command);

        // The service goes to the foreground and reports success right after stunnel is launched,
        // before the SOCKS thread has started.
        this.showNotification();
        this.isConnected = true;
        notifyCallback(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);
    }

    public void killProcesses() {
        // Each name is paired with its own pid file under getFilesDir().
        for (String name : new String[]{"stunnel"})
        {
            try {
                File pidFile = new File(getFilesDir().getPath() + "/" + name + "-telegram.pid");
                String pidString;
                try (BufferedReader reader = new BufferedReader(new FileReader(pidFile))) {
                    pidString = reader.readLine();
                }
                // A missing pid file or non-numeric content throws here, which also skips the
                // pkill and the file delete for that name.
                Integer pid = Integer.valueOf(pidString);

                if (pid != null) {
                    // Three kill attempts follow in turn: Process.killProcess, kill -9 by pid,
                    // then pkill -9 by name.
                    android.os.Process.killProcess(pid);
                    net.android.tunneling.System.exec("kill -9 " + pid);
                }
                net.android.tunneling.System.exec("pkill -9 " + name);
                pidFile.delete();
            } catch (Exception ignored) {}
        }

        try{
            // mJsocksRunnable is null when no server was started; the resulting exception is
            // swallowed, and finally clears both fields either way.
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
            mJsocksThread.join();
        }
        catch (Exception ignored){ }
        finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }

        this.isConnected = false;
        // stopSelf is called before the NOTCONNECTED event is sent; a registered callback still
        // receives that event.
        this.stopSelf();
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * Overwrites the file with the text; println adds a line separator at the end. A missing
     * directory only prints a stack trace.
     */
    private void printToFile(File filename, String text) {
        try {
            PrintWriter file = new PrintWriter(filename);
            file.println(text);
            file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the parts with single spaces and leaves a trailing space; for example, {"a","b"} gives
     * "a b ".
     */
    private String makeCommand(String[] cmd) {
        String command = "";
        for (int i = 0; i < cmd.length; i++) {
            command = command + cmd[i] + " ";
        }
        return command;
    }

    private void showNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the same PendingIntent on
        // each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);



        PendingIntent btIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=8000")), PendingIntent.FLAG_UPDATE_CURRENT);
        // mChannelId is empty below API 26, where NotificationCompat ignores the channel id.
        Notification notification = new NotificationCompat
                .Builder(this, mChannelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("سرویس درحال اجرا میباشد")
                .setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis()).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.drawer_telegram, "تنظیم پروکسی", btIntent)
                .build();

        // Promotes the service to the foreground with this notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // The id is the class's toString text, so it is the same on every launch, and recreating a
        // channel that already exists reuses it.
        String channelId = getClass().toString();
        String channelName = "Proxy Channel";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }
}
