/*
 * Finds servers on the local network by UDP broadcast, and keeps the chosen server address and
 * server type in shared preferences. A text probe goes to port 808 or 3808. A reply whose text is
 * a site-local address is taken as a server's IP, and the port that answered decides whether the
 * server counts as the Windows kind. searchServers collects every valid reply into a list, while
 * searchServer stops at the first one and records its type through setWinServer.
 * getBroadcastAddress picks each destination.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.WebServiceIpPort;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class UDPClient {
    
    /**
     * Port 808 is the one isWinPort treats as Windows, and this order also sets which port
     * searchServer tries first.
     */
    private static final int[] PORTS_SERVER = {808, 3808};
    /**
     * Stored as the server IP to mean discovery by broadcast; it is also the key text of the
     * SERVER_IP preference.
     */
    public static final String AUTOMATIC = "automatic";    
    private static final String PING_SERVER = "#getServerHolyrics";

    /**
     * Returns every distinct server that answered, possibly none; no exception escapes. After each
     * send it keeps receiving until a receive waits past the 1000 ms socket timeout, or until a
     * reply comes more than 2000 ms after the send.
     */
    public static List<WebServiceIpPort> searchServers(Context context) {
        DatagramSocket clientSocket = null;
        List<WebServiceIpPort> servers = new ArrayList<>();
        try {
            clientSocket = new DatagramSocket(null);
            clientSocket.setSoTimeout(1000);
            byte[] sendData = PING_SERVER.getBytes();
            // The second port is listed twice: only the last pass (i == 2) sends to the subnet
            // broadcast computed from the Wi-Fi address.
            int[] ports = new int[]{
                PORTS_SERVER[0],
                PORTS_SERVER[1],
                PORTS_SERVER[1]
            };
            for (int i = 0; i < ports.length; i++) {
                int port = ports[i];
                try {
                    InetAddress ipAddress = getBroadcastAddress(context, i == (ports.length - 1));
                    DatagramPacket sendPacket = new DatagramPacket(sendData, 0, sendData.length, ipAddress, port);
                    clientSocket.send(sendPacket);
                    long time = System.currentTimeMillis();
                    // Left by the break below or by the receive timeout exception, which the catch
                    // below swallows, so a silent port costs about one second.
                    while (true) {
                        DatagramPacket receivePacket = new DatagramPacket(new byte[256], 256);
                        clientSocket.receive(receivePacket);
                        String ip = new String(receivePacket.getData(), 0, receivePacket.getLength());
                        if (validateIP(ip)) {
                            WebServiceIpPort ipPort = new WebServiceIpPort(ip, isWinPort(port));
                            // Relies on WebServiceIpPort equality to drop a server that answers on
                            // several passes.
                            if (!servers.contains(ipPort)) {
                                servers.add(ipPort);
                            }
                        }
                        if (System.currentTimeMillis() - time > 2000) {
                            break;
                        }
                    }

                } catch (Exception e) {}
            }
        } catch (Exception e) {} finally {
            Utils.close(clientSocket);
        }
        return servers;
    }

    private static boolean validateIP(String ip) {
        boolean res = false;
        try {
            res = InetAddress.getByName(ip).isSiteLocalAddress();
        } catch (Exception e) {}
        return res;
    }

    public static boolean isWinPort(int port) {
        return port == PORTS_SERVER[0];
    }

    /**
     * In automatic mode this returns the first valid reply, after storing which port type
     * answered. Otherwise it returns the stored IP without using the network. Returns null when
     * nothing valid answers or an error occurs.
     */
    public static String searchServer(Context context, int timeOut) {
        try {
            if (isServerIPAutomatic(context)) {
                // Each port gets half the timeout, but never less than 500 ms: 3000 gives 1500,
                // and 600 gives 500.
                timeOut = Math.max(timeOut / 2, 500);
                DatagramPacket receivePacket = new DatagramPacket(new byte[256], 256);
                DatagramSocket clientSocket = null;
                try {
                    clientSocket = new DatagramSocket(null);
                    clientSocket.setSoTimeout(timeOut);
                    byte[] sendData = PING_SERVER.getBytes();
                    DatagramPacket sendPacket = null;
                    InetAddress ipAddress = getBroadcastAddress(context, false);
                    boolean winServer = isWinServer(context);
                    for (int i = 0; i < PORTS_SERVER.length; i++) {
                        // Tries the last known server type first: with winServer true the order is
                        // 808 then 3808, otherwise 3808 then 808.
                        int port = PORTS_SERVER[winServer ? i : PORTS_SERVER.length - i - 1];
                        try {
                            sendPacket = new DatagramPacket(sendData, 0, sendData.length, ipAddress, port);
                            clientSocket.send(sendPacket);
                            // One reply per port is read; a timeout or an invalid reply moves on
                            // to the next port.
                            clientSocket.receive(receivePacket);
                            String ip = new String(receivePacket.getData(), 0, receivePacket.getLength());

                            if (validateIP(ip)) {
                                setWinServer(context, isWinPort(port));
                                return ip;
                            }
                        } catch (Exception e) {}
                    }
                } finally {
                    Utils.close(clientSocket);
                }
            } else {
                return getServerIP(context);
            }
        } catch (Exception e) {}
        return null;
    }

    public static String searchServer(Context context) {
        return searchServer(context, 3000);
    }
    
    private static InetAddress getBroadcastAddress(Context context, boolean isMobile) throws Exception {
        // A stored address, where set, takes the place of the network's broadcast address
        String address = Utils.EnumKeyList.BROADCAST_ADDRESS.getKey(context, "");
        if (!address.isEmpty()) {
            return InetAddress.getByName(address);
        }
        if (!((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return InetAddress.getByName("192.168.43.255");
        }
        if (isMobile) {
            try {                
                // Sets all host bits of the Wi-Fi address to build the subnet broadcast address
                InetAddress ipAddr = getWiFiIp(context);
                NetworkInterface iface = NetworkInterface.getByInetAddress(ipAddr);
                List<InterfaceAddress> list = iface.getInterfaceAddresses();
                // With more than one address on the interface, the prefix is taken from the second
                // entry.
                short networkPrefixLength = list.get(list.size() == 1 ? 0 : 1).getNetworkPrefixLength();
                byte[] ipBytes = ipAddr.getAddress();
                StringBuilder ipBin = new StringBuilder(32);
                for (byte ipByte : ipBytes) {
                    ipBin.append(String.format("%8s", Integer.toBinaryString(ipByte & 0xFF)).replace(' ', '0'));
                }
                for (int i = networkPrefixLength; i < 32; i++) {
                    ipBin.setCharAt(i, '1');
                }
                ipBytes[0] = (byte) Integer.parseInt(ipBin.substring(0, 8), 2);
                ipBytes[1] = (byte) Integer.parseInt(ipBin.substring(8, 16), 2);
                ipBytes[2] = (byte) Integer.parseInt(ipBin.substring(16, 24), 2);
                ipBytes[3] = (byte) Integer.parseInt(ipBin.substring(24), 2);
                return InetAddress.getByAddress(ipBytes);
            } catch (Exception e) {}
        }
        return InetAddress.getByName("255.255.255.255");
    }    

    private static InetAddress getWiFiIp(Context context) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipInt = wifiManager.getConnectionInfo().getIpAddress();
        // On little-endian hardware the bytes are reversed so that toByteArray lists the octets
        // first to last.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipInt = Integer.reverseBytes(ipInt);
        }
        byte[] ipByteArray = BigInteger.valueOf(ipInt).toByteArray();
        return InetAddress.getByAddress(ipByteArray);
    }

    public static String getServerIP(Context context) {
        return Utils.EnumKeyList.SERVER_IP.getKey(context, AUTOMATIC);
    }

    /**
     * WEBSERVICE_IP is cleared when ip is AUTOMATIC and set to ip otherwise.
     */
    public static void setServerIP(Context context, String ip) {
        Utils.EnumKeyList.WEBSERVICE_IP.setKey(context, Utils.equals(ip, AUTOMATIC) ? "" : ip);
        Utils.EnumKeyList.SERVER_IP.setKey(context, ip);
    }

    public static boolean isServerIPAutomatic(Context context) {
        return Utils.equals(getServerIP(context), AUTOMATIC);
    }

    public static String getServerIPToDisplay(Context context) {
        String ip = getServerIP(context);
        return Utils.equals(ip, AUTOMATIC)
                ? context.getString(R.string.word_automatic)
                : ip + (isWinServer(context) ? "     (Windows)" : "     (Mac/Linux)");
    }

    /**
     * Defaults to true, so with nothing stored searchServer tries port 808 first.
     */
    public static boolean isWinServer(Context context) {
        return Utils.EnumKeyList.WEBSERVICE_WIN_SERVER.getBooleanKey(context, true);
    }

    public static void setWinServer(Context context, boolean winServer) {
        Utils.EnumKeyList.WEBSERVICE_WIN_SERVER.setBooleanKey(context, winServer);
    }

}
