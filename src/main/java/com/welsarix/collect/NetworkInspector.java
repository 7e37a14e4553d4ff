/*
 * Builds one JSON text describing network state: the active network's transports, capabilities and
 * link properties, every network interface visible to Java with hashed hardware addresses, and the
 * system proxy. getSnapshotJson calls getActiveNetwork, getInterfaces and getSystemProxy in that
 * order. getActiveNetwork and getLinkProperties let exceptions propagate, so a failure there stops
 * the later sections. The interface and proxy helpers swallow their own errors and return what
 * they gathered. A SecurityException is reported as status permission_denied and any other
 * Throwable as error, in both cases with ok false.
 */
package com.welsarix.collect;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkInspector {
    private NetworkInspector() {
    }

    /**
     * permissionRequired is written before any ConnectivityManager call, so the output names the
     * needed permission even when a later call is refused. elapsedMs is added in its own try, so
     * timing survives a failure.
     */
    static String getSnapshotJson(Context context) {
        long start = SystemClock.elapsedRealtime();
        JSONObject root = new JSONObject();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            root.put("ok", true);
            root.put("permissionRequired", Manifest.permission.ACCESS_NETWORK_STATE);
            root.put("active", getActiveNetwork(connectivityManager));
            root.put("interfaces", getInterfaces());
            root.put("systemProxy", getSystemProxy(connectivityManager));
        } catch (SecurityException error) {
            putStatus(root, "permission_denied", error);
        } catch (Throwable error) {
            putStatus(root, "error", error);
        }
        try {
            root.put("elapsedMs", SystemClock.elapsedRealtime() - start);
        } catch (Throwable ignored) {
        }
        return root.toString();
    }

    /**
     * status is unavailable without a manager, disconnected without an active network, and
     * connected otherwise; only the connected case adds the other keys. A null NetworkCapabilities
     * makes the flags false, the bandwidth 0 and the transports empty instead of throwing.
     */
    private static JSONObject getActiveNetwork(ConnectivityManager connectivityManager) throws Exception {
        JSONObject active = new JSONObject();
        if (connectivityManager == null) {
            active.put("status", "unavailable");
            return active;
        }
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            active.put("status", "disconnected");
            return active;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        LinkProperties properties = connectivityManager.getLinkProperties(network);
        active.put("status", "connected");
        active.put("networkHandle", network.getNetworkHandle());
        active.put("transports", getTransports(capabilities));
        active.put("validated", hasCapability(capabilities, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        active.put("captivePortal", hasCapability(capabilities, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
        active.put("metered", connectivityManager.isActiveNetworkMetered());
        active.put("vpn", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        // roaming is derived from the absence of NOT_ROAMING, so a network lacking that capability
        // reports true. Before P the key is left out entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            active.put("roaming", capabilities != null
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING));
        }
        active.put("linkDownstreamKbps", capabilities != null ? capabilities.getLinkDownstreamBandwidthKbps() : 0);
        active.put("linkUpstreamKbps", capabilities != null ? capabilities.getLinkUpstreamBandwidthKbps() : 0);
        active.put("link", getLinkProperties(properties));
        return active;
    }

    /**
     * Appends a name for each transport present, in a fixed order, so one network can list
     * several, for example ["wifi","vpn"] for a VPN over Wi-Fi. Transports newer than the running
     * release are gated by SDK checks.
     */
    private static JSONArray getTransports(NetworkCapabilities capabilities) {
        JSONArray transports = new JSONArray();
        if (capabilities == null) {
            return transports;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transports.put("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transports.put("cellular");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transports.put("ethernet");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            transports.put("vpn");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            transports.put("bluetooth");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            transports.put("wifiAware");
        }
        // TRANSPORT_USB was added in S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
            transports.put("usb");
        }
        return transports;
    }

    private static boolean hasCapability(NetworkCapabilities capabilities, int capability) {
        return capabilities != null && capabilities.hasCapability(capability);
    }

    private static JSONObject getLinkProperties(LinkProperties properties) throws Exception {
        JSONObject link = new JSONObject();
        if (properties == null) {
            return link;
        }
        link.put("interfaceName", safe(properties.getInterfaceName()));

        JSONArray addresses = new JSONArray();
        for (LinkAddress address : properties.getLinkAddresses()) {
            addresses.put(address.toString());
        }
        link.put("addresses", addresses);

        JSONArray dns = new JSONArray();
        for (InetAddress address : properties.getDnsServers()) {
            dns.put(address.getHostAddress());
        }
        link.put("dnsServers", dns);

        // The private DNS fields exist only from P, so on older releases these keys are absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            link.put("privateDnsActive", properties.isPrivateDnsActive());
            link.put("privateDnsServerName", safe(properties.getPrivateDnsServerName()));
        }
        link.put("proxy", proxyToJson(properties.getHttpProxy()));
        return link;
    }

    /**
     * Lists every interface, including loopback and down ones, but drops loopback addresses from
     * each address list. Any exception ends the scan and returns the interfaces added so far.
     */
    private static JSONArray getInterfaces() {
        JSONArray interfaces = new JSONArray();
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if (enumeration == null) {
                return interfaces;
            }
            for (NetworkInterface networkInterface : Collections.list(enumeration)) {
                JSONObject item = new JSONObject();
                item.put("name", networkInterface.getName());
                item.put("displayName", safe(networkInterface.getDisplayName()));
                item.put("up", networkInterface.isUp());
                item.put("loopback", networkInterface.isLoopback());
                item.put("virtual", networkInterface.isVirtual());
                item.put("pointToPoint", networkInterface.isPointToPoint());
                item.put("mtu", networkInterface.getMTU());
                item.put("vpnLike", isVpnLike(networkInterface.getName()));
                // The hardware address is stored only as a SHA-256 hex string; interfaces without
                // one get an empty string.
                item.put("hardwareAddressSha256", sha256(networkInterface.getHardwareAddress()));

                JSONArray addresses = new JSONArray();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress()) {
                        addresses.put(address.getHostAddress());
                    }
                }
                item.put("addresses", addresses);
                interfaces.put(item);
            }
        } catch (Throwable ignored) {
        }
        return interfaces;
    }

    /**
     * Asks ConnectivityManager for the default proxy. Only when the manager is null or the call
     * throws does it fall back to the JVM http.proxyHost and http.proxyPort properties. Those
     * yield string values (empty when unset) instead of the numeric port from proxyToJson. A null
     * ProxyInfo from the manager does not trigger the fallback and yields configured false.
     */
    private static JSONObject getSystemProxy(ConnectivityManager connectivityManager) {
        try {
            if (connectivityManager != null) {
                return proxyToJson(connectivityManager.getDefaultProxy());
            }
        } catch (Throwable ignored) {
        }
        JSONObject info = new JSONObject();
        try {
            info.put("host", safe(System.getProperty("http.proxyHost")));
            info.put("port", safe(System.getProperty("http.proxyPort")));
        } catch (Throwable ignored) {
        }
        return info;
    }

    /**
     * configured tells whether a ProxyInfo was given, and the other keys appear only when it is
     * non-null. Errors are swallowed and leave whatever keys were already set.
     */
    private static JSONObject proxyToJson(ProxyInfo proxyInfo) {
        JSONObject proxy = new JSONObject();
        try {
            proxy.put("configured", proxyInfo != null);
            if (proxyInfo != null) {
                proxy.put("host", safe(proxyInfo.getHost()));
                proxy.put("port", proxyInfo.getPort());
                // pacUrl is an empty string when the proxy has no PAC file.
                proxy.put("pacUrl", proxyInfo.getPacFileUrl() != null
                    ? proxyInfo.getPacFileUrl().toString()
                    : "");
                JSONArray exclusionList = new JSONArray();
                String[] values = proxyInfo.getExclusionList();
                if (values != null) {
                    for (String value : values) {
                        exclusionList.put(value);
                    }
                }
                proxy.put("exclusionList", exclusionList);
            }
        } catch (Throwable ignored) {
        }
        return proxy;
    }

    /**
     * Does a case-insensitive prefix match on the interface name, so tun0, wg0 or PPP1 count as
     * VPN-like while wlan0 does not.
     */
    private static boolean isVpnLike(String name) {
        String lower = safe(name).toLowerCase(Locale.US);
        return lower.startsWith("tun")
            || lower.startsWith("tap")
            || lower.startsWith("ppp")
            || lower.startsWith("wg")
            || lower.startsWith("pptp");
    }

    /**
     * Gives the same lowercase hex SHA-256 as the device inspector, but over raw bytes. Null or
     * empty input, or a failure, gives an empty string.
     */
    private static String sha256(byte[] value) {
        if (value == null || value.length == 0) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                builder.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * put errors are swallowed so status reporting cannot throw from the caller's catch block.
     */
    private static void putStatus(JSONObject object, String status, Throwable error) {
        try {
            object.put("ok", false);
            object.put("status", status);
            object.put("error", error.getClass().getSimpleName());
        } catch (Throwable ignored) {
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
