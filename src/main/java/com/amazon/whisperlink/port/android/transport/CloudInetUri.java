package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

/**
 * Utility class to convert between a cloud URI to a WhisperLink Route for an Android platform
 */
public class CloudInetUri {
    private final static String TAG = "CloudInetUri" ;

    /**
     * Character used to delimit cloud fields
     */
    private final static char URI_DELIMITER = ':' ;

    /**
     * URI corresponding to the route
     */
    private final String inetUri ;

    /**
     * Route corresponding to the URI
     */
    private final Route inetRoute ;

    /**
     * Application context needed for getting local SSID information
     */
    private final Context context ;

    /**
     * Constructs a CloudInetUri object corresponding to the provided inetRoute.  If the provided route
     * is invalid, null is returned from getUri().
     * @param inetRoute Route to be converted to a URI.  The Route object is expected to contain
     *                  all	of the required fields for a complete route, such as hardwareAddr,
     *                  IPV4 address, etc.
     * @param context Application context
     */
    public CloudInetUri(Route inetRoute, Context context) {
        this.inetRoute = inetRoute ;
        this.context = context ;
        // Built eagerly, so the local SSID is read once here; a later change of network does not
        // change getUri().
        this.inetUri = buildInetUri(inetRoute, context) ;
    }

    /**
     * Constructs a CloudInetUri from the provided inetUri.  If the provided URI is invalid, null
     * is returned from getRoute().  It is expected that the provided URI has the following
     * format:
     *      "uri:urn:inet-endpoint:ssid:<SSID>:mac:<MAC>:ipv4:<IPV4>:unsec:<unsecPort>:sec:<securePort>"
     * @param inetUri URI corresponding to the desired route
     * @param context Application context
     */
    public CloudInetUri(String inetUri, Context context) {
        this.inetUri = inetUri ;
        this.context = context ;
        // Parsed eagerly; the SSID check against the current network happens here, so a route from
        // another network yields null from getRoute().
        this.inetRoute = convertUriToInetRoute(inetUri, context) ;
    }

    /**
     * Gets the Route corresponding to the URI provided in the constructor, or null if the URI was
     * invalid
     * @return Route corresponding to the provided URI
     */
    public Route getRoute() {
        return inetRoute ;
    }

    /**
     * Gets the URI corresponding to the Route provided in the constructor, or null if the Route
     * contained invalid data
     * @return URI corresponding to the provided route
     */
    public String getUri() {
        return inetUri ;
    }

    /**
     * Identifier included in cloud URI to identify an inet route
     */
    private final static String INET_ROUTE_URI_PREFIX = "uri:urn:inet-endpoint" ;

    /**
     * Identifier included in cloud URI to identify an inet SSID
     */
    private final static String URI_FIELD_SSID = "ssid" ;

    /**
     * Identifier included in cloud URI to identify an inet MAC address
     */
    private final static String URI_FIELD_MAC = "mac" ;

    /**
     * Identifier included in cloud URI to identify an inet IPV4 address
     */
    private final static String URI_FIELD_IPV4 = "ipv4" ;

    /**
     * Identifier included in cloud URI to identify an unsecure port
     */
    private final static String URI_FIELD_UNSEC_PORT = "unsec" ;

    /**
     * Identifier included in cloud URI to identify a secure port
     */
    private final static String URI_FIELD_SEC_PORT = "sec" ;

    /**
     * Converts the provided Route to a corresponding URI
     * @param route Route to be converted
     * @param context Application context
     * @return URI corresponding to the provided route, or null if the route contained invalid data
     */
    private String buildInetUri(Route route, Context context) {
        String inetUri = null ;
        // At least one port must be set and non-negative; the hardware address is not checked here
        // and may be appended as the text "null".
        if (route == null || !route.isSetIpv4() || (!(route.isSetUnsecurePort() && route.getUnsecurePort() >= 0) &&
                                                    !(route.isSetSecurePort() && route.getSecurePort() >= 0))) {
            Log.info(TAG, "Incomplete or null inet route") ;
        } else {
            // With no WifiInfo the SSID is null and no URI is built, so the caller must be on a
            // Wi-Fi network to publish a route.
            String ssid = escape(getSsid()) ;
            if (StringUtil.isEmpty(ssid)) {
                Log.info(TAG, "Invalid local SSID") ;
            } else {
                StringBuilder uriBuilder = new StringBuilder() ;
                uriBuilder.append(INET_ROUTE_URI_PREFIX) ;

                // Note: expected form of escaped and delimited SSID is:
                //     <UriEscaped[ssid]>
                uriBuilder.append(URI_DELIMITER).append(URI_FIELD_SSID) ;
                uriBuilder.append(URI_DELIMITER).append(ssid) ;

                // Note: expected form of the escaped and delimited hw address is:
                //     <UriEscaped[macAddr]>
                String hardwareAddr = escape(route.getHardwareAddr()) ;
                uriBuilder.append(URI_DELIMITER).append(URI_FIELD_MAC) ;
                uriBuilder.append(URI_DELIMITER).append(hardwareAddr) ;

                // Note: expected form of the delimited IPV4 address is
                //     <IPV4>
                uriBuilder.append(URI_DELIMITER).append(URI_FIELD_IPV4) ;
                uriBuilder.append(URI_DELIMITER).append(route.getIpv4()) ;

                uriBuilder.append(URI_DELIMITER).append(URI_FIELD_UNSEC_PORT) ;
                // Both ports are always written, even when only one is set; the parser keeps only
                // values above zero.
                uriBuilder.append(URI_DELIMITER).append(route.getUnsecurePort()) ;

                uriBuilder.append(URI_DELIMITER).append(URI_FIELD_SEC_PORT) ;
                uriBuilder.append(URI_DELIMITER).append(route.getSecurePort()) ;

                Log.debug(TAG, "Created uri for local inet route") ;
                inetUri = uriBuilder.toString() ;
            }
        }
        return inetUri ;
    }

    /**
     * Converts the provided URI to a corresponding Route object
     * @param uri URI to be converted
     * @param context Application context
     * @return Route corresponding to the provided URI, or null if the URI was invalid
     */
    private Route convertUriToInetRoute(String uri, Context context) {
        final Route inetRoute ;

        // it is expected that the uri will have this form:
        //     uri:urn:inet-endpoint:ssid:<UriEscaped[ssid]>
        //          :mac:<UriEscaped[macAddr]>:ipv4:<ipv4>:unsec:<unsecPort>:sec:<securePort>

        if (uri == null || !uri.startsWith(INET_ROUTE_URI_PREFIX)) {
            Log.debug(TAG, "Inet uri is null or has invalid prefix") ;
            inetRoute = null ;
        } else {
            Route route = new Route() ;
            boolean ssidsMatched = false ;

            // Parsing starts after "uri:urn:inet-endpoint:"; the prefix itself is only matched by
            // startsWith, so its inner delimiters are never split.
            int index = INET_ROUTE_URI_PREFIX.length() + 1 ; // Skip the delimiter after the prefix
            while (index < uri.length()) {
                String key = getNextField(uri, index) ;
                // getNextField returns null when index is at or past the end; a key with no value
                // (odd field count) makes the next length() call throw.
                index += key.length() + 1 ; // Add one to account for trailing delimiter

                String value = getNextField(uri, index) ;
                index += value.length() + 1 ; // Add one to account for trailing delimiter
                if (key.equals(URI_FIELD_SSID)) {
                    // Fields are read in order; an SSID mismatch returns at once, so fields after
                    // it are never parsed.
                    String ssid = unescape(value) ;
                    // Compares against the raw SSID text the Wi-Fi manager reports, exactly as
                    // written by buildInetUri on the other device.
                    if (StringUtil.isEmpty(ssid) || !StringUtil.sameString(ssid, getSsid())) {
                        Log.debug(TAG, "Device is not in the same network as the local one " + ssid) ;
                        return null ;
                    }
                    ssidsMatched = true ;
                } else if (key.equals(URI_FIELD_MAC)) {
                    route.setHardwareAddr(unescape(value)) ;
                } else if (key.equals(URI_FIELD_IPV4)) {
                    route.setIpv4(value) ;
                } else if (key.equals(URI_FIELD_UNSEC_PORT)) {
                    // A non-numeric port throws NumberFormatException out of the constructor; zero
                    // or negative ports are dropped, matching the >= 0 check on the build side
                    // only in part.
                    int port = Integer.valueOf(value) ;
                    if (port > 0) {
                        route.setUnsecurePort(port) ;
                    }
                } else if (key.equals(URI_FIELD_SEC_PORT)) {
                    int port = Integer.valueOf(value) ;
                    if (port > 0) {
                        route.setSecurePort(port) ;
                    }
                } else {
                    Log.debug(TAG, "Unknown field") ;
                }
            }
            // A usable route needs the MAC, the IPv4, a matching SSID and at least one port above
            // zero.
            if (route.isSetHardwareAddr() && route.isSetIpv4() && ssidsMatched &&
                    (route.isSetUnsecurePort() || route.isSetSecurePort())) {
                return route ;
            }
            Log.debug(TAG, "Incomplete inet route") ;
            inetRoute = null ;
        }
        return inetRoute ;
    }

    /**
     * Escapes the provided string so that it can be correctly represented in a URI
     * @param source String to be escaped
     * @return Escaped string
     */
    private String escape(String source) {
        return (source == null) ? null :
                source.replaceAll("\\\\", "\\\\\\\\").replaceAll(":", "\\\\:") ;
    }

    /**
     * Unescapes the provided string so that it is converted back to the original UTF text
     * @param escaped String to be unescaped
     * @return Unescaped string
     */
    private String unescape(String escaped) {
        // Reverses escape, but "\\:" in the escaped text (a literal backslash before ':') is first
        // collapsed to "\:" and then to ":", so that input does not round-trip.
        return (escaped == null) ? null :
                escaped.replaceAll("\\\\\\\\", "\\\\").replaceAll("\\\\:", ":") ;
    }

    /**
     * Get next delimited substring starting at the provided index and going up to the next
     * delimiter
     * @param source String to be searched
     * @param index Starting index
     * @return Substring from the index up to the next delimiter
     */
    private String getNextField(String source, int index) {
        int end ;
        if (source == null || index >= source.length()) {
            end = -1 ;
        } else {
            end = index ;
            while (end < source.length()) {
                char c = source.charAt(end) ;
                if (c == URI_DELIMITER) {
                    break ;
                } else if (c == '\\') {
                    end += 2 ;
                } else {
                    ++end ;
                }
            }
        }
        // Returns null when index is at or beyond the end, and an empty string when the field is
        // empty.
        return (end == -1) ? null : source.substring(index, end) ;
    }

    /**
     * Helper method to get the local SSID
     * @return Local SSID
     */
    private String getSsid() {
        // Needs a context with the Wi-Fi service; a null context throws here.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return (wifiInfo == null) ? null : wifiInfo.getSSID();
    }
}
