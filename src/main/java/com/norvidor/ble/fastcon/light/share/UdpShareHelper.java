/*
 * Finds another phone on the local network and sends it share data as UDP JSON messages whose
 * "cmd" is "find", "found", "share" or "ack". On the sharing side, startReceiveThread opens a
 * broadcast socket on a free port. sendFindDev then broadcasts "find" each second to address() on
 * port(). On the receiving side, startShareListen answers each "find" with "found" and selfMac,
 * sent to the sender's source address, so the answer lands on the sharing socket and reaches the
 * DevFoundCallback. sendShare then sends "share" to the IP given to setFoundDevIp and waits for
 * the "ack" the listener sends after ShareDataHelper.applySingle. Each socket has its own receive
 * thread, which ends when its stop method closes the socket.
 */
package com.norvidor.ble.fastcon.light.share;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.norvidor.ble.fastcon.light.helper.ShareDataHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sharing over the LAN by UDP. The sharing phone broadcasts "find" once a second from its own
 * socket and receives the "found" answers there; a receiving phone (the scanner screen) listens
 * on the share port, answers "find" and applies a "share", answering "ack". The broadcast
 * address and the port are settings (system properties {@link #PROP_ADDRESS}, {@link #PROP_PORT}).
 */
public class UdpShareHelper {
    public static final String PROP_ADDRESS = "fastcon.udp.address";
    public static final String PROP_PORT    = "fastcon.udp.port";
    private static final int    DEFAULT_PORT    = 38998;
    /**
     * 65507 is the largest UDP payload over IPv4 (65535 less the 8-byte UDP and 20-byte IP
     * headers), so every receive buffer can hold any datagram whole.
     */
    private static final int    MAX_PACKET      = 65507;
    private static final String TAG = "UdpShareHelper";

    /**
     * Volatile so that the double-checked lock in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile UdpShareHelper instance = null;

    public interface DevFoundCallback {
        void onDevFound(BeanFoundRes dev);
    }

    /**
     * Written from the caller's thread and read on the receive thread, hence volatile.
     */
    private volatile DevFoundCallback mDevFoundCallback;
    /**
     * Sharing-side socket on a free port: "find" leaves from it and the "found" answers come back
     * to it. Non-null only between startReceiveThread and stopReceiveThread.
     */
    private DatagramSocket mSocket;
    private Timer          mSendTimer;
    /**
     * Receiving-side socket bound to port(); non-null only while listening.
     */
    private DatagramSocket mListenSocket;
    /**
     * Only stored for callers; sendShare reads mFoundDevIp, not this.
     */
    private String         mFoundDevMac;
    private String         mFoundDevIp;

    public static UdpShareHelper getInstance() {
        if (instance == null) {
            synchronized (UdpShareHelper.class) {
                if (instance == null) {
                    instance = new UdpShareHelper();
                }
            }
        }
        return instance;
    }

    private UdpShareHelper() {
    }

    static int port() {
        // Integer.getInteger falls back to DEFAULT_PORT when the property is unset or not a
        // number.
        return Integer.getInteger(PROP_PORT, DEFAULT_PORT);
    }

    /** The set address, else the Wi-Fi network's broadcast address; null without either. */
    static InetAddress address() throws IOException {
        // A set property wins, as a host name or a literal address.
        String address = System.getProperty(PROP_ADDRESS);
        if (address != null) {
            return InetAddress.getByName(address);
        }
        WifiManager wifi = (WifiManager) EAppUtils.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        // Without a DHCP lease (ipAddress 0) there is no Wi-Fi network to broadcast on, so callers
        // skip sending.
        if (dhcp == null || dhcp.ipAddress == 0) {
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The code reads the int's lowest byte as the first octet, so byte k becomes octet k,
        // giving 192, 168, 1, 255 in order.
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) (broadcast >> (k * 8));
        }
        return InetAddress.getByAddress(quads);
    }

    /* ----------------------------- sharing side ----------------------------- */

    public synchronized void startReceiveThread() {
        // A second call keeps the running socket and thread.
        if (mSocket != null) {
            return;
        }
        try {
            mSocket = new DatagramSocket();
            // Needed before datagrams can be sent to a broadcast address from this socket.
            mSocket.setBroadcast(true);
        } catch (IOException e) {
            ELogUtils.e(TAG, "socket: " + e);
            return;
        }
        startReceiveLoop(mSocket, "udp-share-receive", (socket, packet, msg) -> {
            // Read once so that the null check and the call see the same callback even if it is
            // replaced meanwhile.
            DevFoundCallback callback = mDevFoundCallback;
            if ("found".equals(msg.getString("cmd")) && callback != null) {
                // The finder's IP is taken from the packet's source address, not from the message.
                callback.onDevFound(new BeanFoundRes(msg.getString("mac"), packet.getAddress().getHostAddress()));
            }
        });
    }

    public synchronized void stopReceiveThread() {
        if (mSocket != null) {
            // Closing makes the blocked receive throw; the loop then sees isClosed and its thread
            // ends. The next start opens a new socket.
            mSocket.close();
            mSocket = null;
        }
    }

    public synchronized void sendFindDev(DevFoundCallback callback) {
        mDevFoundCallback = callback;
        // Cancels any earlier timer so only one broadcast runs; the new callback replaces the old
        // one.
        stopSendTimer();
        mSendTimer = new Timer("udp-share-find");
        // First run at once, then every 1000 ms until stopSendTimer.
        mSendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read on each tick, so ticks do nothing until startReceiveThread has opened the
                // socket, and again after stopReceiveThread.
                DatagramSocket socket = mSocket;
                if (socket == null) {
                    return;
                }
                try {
                    // Resolved again on every tick, so a change of network is followed; a null
                    // address skips the tick.
                    InetAddress address = address();
                    if (address != null) {
                        send(socket, message("find"), new InetSocketAddress(address, port()));
                    }
                } catch (IOException e) {
                    ELogUtils.w(TAG, "find: " + e);
                }
            }
        }, 0, 1000);
    }

    public synchronized void stopSendTimer() {
        if (mSendTimer != null) {
            mSendTimer.cancel();
            mSendTimer = null;
        }
    }

    public void setDevFoundCallback(DevFoundCallback callback) {
        mDevFoundCallback = callback;
    }

    public void setFoundDevMac(String mac) {
        mFoundDevMac = mac;
    }

    public void setFoundDevIp(String ip) {
        mFoundDevIp = ip;
    }

    public String getFoundDevMac() {
        return mFoundDevMac;
    }

    public String getFoundDevIp() {
        return mFoundDevIp;
    }

    /**
     * Blocking: sends the share to the found phone and waits for its "ack" (3 tries, 2 s each).
     */
    public boolean sendShare(String data) {
        JSONObject msg = message("share");
        msg.put("data", data);
        // A separate short-lived socket, so the ack is not taken by the receive loop on mSocket;
        // try-with-resources closes it on every exit.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            InetSocketAddress target = new InetSocketAddress(InetAddress.getByName(mFoundDevIp), port());
            byte[] buf = new byte[MAX_PACKET];
            // Each try resends and waits up to 2 s, so about 6 s in all. A reply that is not a
            // parsable "ack" also uses up a try.
            for (int i = 0; i < 3; i++) {
                send(socket, msg, target);
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    JSONObject reply = parse(packet);
                    if (reply != null && "ack".equals(reply.getString("cmd"))) {
                        // The first ack decides: status 0 gives true, and the -1 the listener
                        // sends on failure gives false.
                        return reply.getIntValue("status") == 0;
                    }
                } catch (SocketTimeoutException e) {
                    // try again
                }
            }
        } catch (IOException e) {
            // Any I/O error, such as an unresolvable IP, ends all tries and the method returns
            // false.
            ELogUtils.e(TAG, "share: " + e);
        }
        return false;
    }

    /* ---------------------------- receiving side ---------------------------- */

    /** Listens on the share port: answers "find" and applies a received "share". */
    public synchronized void startShareListen() {
        if (mListenSocket != null) {
            return;
        }
        try {
            // Created unbound so SO_REUSEADDR can be set before bind; it is bound on the wildcard
            // address at port().
            mListenSocket = new DatagramSocket(null);
            mListenSocket.setReuseAddress(true);
            mListenSocket.bind(new InetSocketAddress(port()));
        } catch (IOException e) {
            ELogUtils.e(TAG, "listen: " + e);
            // Cleared so that a later call tries again instead of returning early.
            mListenSocket = null;
            return;
        }
        startReceiveLoop(mListenSocket, "udp-share-listen", (socket, packet, msg) -> {
            if ("find".equals(msg.getString("cmd"))) {
                JSONObject found = message("found");
                found.put("mac", selfMac());
                // Sent to the sender's source address and port, which is the sharing phone's
                // broadcast socket.
                send(socket, found, packet.getSocketAddress());
            } else if ("share".equals(msg.getString("cmd"))) {
                // 0 reports success and -1 any exception from applySingle; an ack is sent in both
                // cases, to sendShare's socket.
                int status = 0;
                try {
                    ShareDataHelper.applySingle(msg.getString("data"));
                } catch (Exception e) {
                    ELogUtils.e(TAG, "apply: " + e);
                    status = -1;
                }
                JSONObject ack = message("ack");
                ack.put("status", status);
                send(socket, ack, packet.getSocketAddress());
            }
        });
    }

    public synchronized void stopShareListen() {
        if (mListenSocket != null) {
            mListenSocket.close();
            mListenSocket = null;
        }
    }

    /** A stable id shown to the sharing phone in place of the Wi-Fi MAC, which apps can't read. */
    static String selfMac() {
        String id = Settings.Secure.getString(EAppUtils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        // "%12s" left-pads with spaces, which become '0', and the first 12 characters are kept, so
        // an id "1a2b" gives "000000001A2B"; a null id is padded to all zeros.
        String hex = String.format("%12s", id == null ? "" : id).replace(' ', '0').substring(0, 12).toUpperCase();
        StringBuilder sb = new StringBuilder();
        // Joins the six pairs with colons, as in "00:00:00:00:1A:2B".
        for (int i = 0; i < 12; i += 2) {
            sb.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /** What a receive loop does with each JSON message it gets. */
    private interface PacketHandler {
        void onMessage(DatagramSocket socket, DatagramPacket packet, JSONObject msg) throws IOException;
    }

    /** Starts a thread that hands each JSON message received on the socket to the handler, until the socket closes. */
    private static void startReceiveLoop(final DatagramSocket socket, String name, final PacketHandler handler) {
        Thread thread = new Thread(() -> {
            // One buffer per thread is reused for every packet, so a handler must use the packet's
            // data before it returns.
            byte[] buf = new byte[MAX_PACKET];
            // Any IOException, including the one thrown when the socket closes during receive, is
            // swallowed and the loop checks isClosed again.
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    JSONObject msg = parse(packet);
                    if (msg != null) {
                        handler.onMessage(socket, packet, msg);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, name);
        thread.start();
    }

    private static JSONObject message(String cmd) {
        // An ordered fastjson object keeps insertion order, so "cmd" is written first.
        JSONObject msg = new JSONObject(true);
        msg.put("cmd", cmd);
        return msg;
    }

    private static void send(DatagramSocket socket, JSONObject msg, java.net.SocketAddress to) throws IOException {
        // UTF-8 on both ends; parse decodes with the same charset.
        byte[] data = msg.toJSONString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static JSONObject parse(DatagramPacket packet) {
        try {
            // Only the received bytes, from offset to length, are decoded, not the whole buffer.
            return JSONObject.parseObject(new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Anything that does not parse as a JSON object becomes null, which the callers drop.
            return null;
        }
    }
}
