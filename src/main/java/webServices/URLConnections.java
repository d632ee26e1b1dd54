/*
 * Builds the two base URLs the app uses, for server configuration and for HOS services, from the
 * static connectTo code and, in production, from flavor checks in Utils. getDNSByFlavorHOS and
 * getPortByFlavorDNS supply the host and port that GetHOSServicesURL joins. GetEnvironment works
 * backwards from the active URL to a short environment code. In the Apollo-all configuration the
 * host comes from the stored URL_HOS value, which ApolloConfigEnv1OrEnv2 may rewrite and save, so
 * building a URL can change stored preferences.
 */
package webServices;

import utils.Utils;

public class URLConnections {

    private static final String TAG = "URLConnections";

    /**
     * Mutable and read by every switch here; PROD, or any value without a case, selects the
     * flavor-based production branch.
     */
    public static String connectTo = ConnectionConst.Environment.ENV_DESC_PROD;

    /**
     * For example, QA gives https, the QA host and :443, while LD gives http, the local IP and
     * DEV_PORT_ELD_SERVER_CONFIG rather than the local HOS port.
     */
    public static String GetServerURL(){
        String serverURL;
        switch (connectTo) {
            case ConnectionConst.Environment.ENV_DESC_DEV_LOCAL:
                serverURL = ConnectionConst.Protocol.HTTP + ConnectionConst.UrlToConnect.DEV_IP_HOS_LOCAL_SERVER +
                        ":" + ConnectionConst.Port.DEV_PORT_ELD_SERVER_CONFIG;
                break;
            case ConnectionConst.Environment.ENV_DESC_DEV:
                serverURL = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.DEV_DNS + ":" +
                        ConnectionConst.Port.DEFAULT_PORT;
                break;
            case ConnectionConst.Environment.ENV_DESC_QA:
                serverURL = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.QA_DNS + ":" +
                        ConnectionConst.Port.DEFAULT_PORT;
                break;
            default:
                // In production one flavor check picks its own host and port; every other flavor
                // gets ENV_2_DNS_HOS and PROD_PORT_ELD_SERVER_CONFIG.
                String serverOption = Utils.isRandEldConfig() ? ConnectionConst.UrlToConnect.ENV_RAND_MCNALLY_DNS_HOS : ConnectionConst.UrlToConnect.ENV_2_DNS_HOS;
                int port = Utils.isRandEldConfig() ? ConnectionConst.Port.PROD_PORT_RAND_ELD_ELD_SERVER_CONFIG : ConnectionConst.Port.PROD_PORT_ELD_SERVER_CONFIG;
                serverURL = ConnectionConst.Protocol.HTTPS + serverOption + ":" +
                        port;
                break;
        }
        return serverURL;
    }

    /**
     * Joins host, colon, port and a trailing slash; DEV, for example, gives the https dev host
     * followed by :443/.
     */
    public static String GetHOSServicesURL() {
        int portServer = getPortByFlavorDNS();
        return getDNSByFlavorHOS() + ":" + portServer + "/";
    }

    /**
     * https only for hosts under DEFAULT_DOMAIN, so a bare IP gets http.
     */
    public static String CompleteURL(String url) {
        return (isDNSConfig(url) ? ConnectionConst.Protocol.HTTPS : ConnectionConst.Protocol.HTTP) + url;
    }

    /**
     * A null URL counts as not DNS-based.
     */
    public static boolean isDNSConfig(String url) {
        return url != null && url.contains(ConnectionConst.UrlToConnect.DEFAULT_DOMAIN);
    }

    /**
     * Maps a stored IP-form URL_HOS to a host name: a URL containing the env-2 IP but not the
     * env-1 IP maps to ENV_2_DNS_HOS, and any other to ENV_1_DNS_HOS. The new https URL is saved
     * and URL_DVIR removed, so later calls find a DNS URL and return it unchanged.
     */
    public static String ApolloConfigEnv1OrEnv2() {

        String urlHos= Utils.GetValue("URL_HOS");

        if(!isDNSConfig(urlHos)){
            String server;
            if(!urlHos.contains(ConnectionConst.UrlToConnect.ENV_1_IP_HOS ) && urlHos.contains(ConnectionConst.UrlToConnect.ENV_2_IP_HOS)){
                server = ConnectionConst.UrlToConnect.ENV_2_DNS_HOS;
            }else{
                server = ConnectionConst.UrlToConnect.ENV_1_DNS_HOS;
            }

            urlHos = CompleteURL(server);
            Utils.SaveKey("URL_HOS", urlHos);
            Utils.RemoveValue("URL_DVIR");
        }
        return urlHos;
    }

    /**
     * Checks run in order and the first substring match wins; no match, a null URL, or an
     * exception (reported to Crashlytics) leaves P?. In the Apollo-all configuration URL_HOS is
     * read directly, without the migration in getDNSByFlavorHOS.
     */
    public static String GetEnvironment() {
        String ret = ConnectionConst.Environment.ENV_UNKNOWN;

        try {

            String url = Utils.isApolloAllConfig() ? Utils.GetValue("URL_HOS") : getDNSByFlavorHOS();

            if (url != null) {
                if (url.contains(ConnectionConst.UrlToConnect.DEV_IP_HOS_LOCAL_SERVER))
                    ret = ConnectionConst.Environment.ENV_DESC_DEV_LOCAL;
                else if (url.contains(ConnectionConst.UrlToConnect.DEV_DNS))
                    ret = ConnectionConst.Environment.ENV_DESC_DEV;
                else if (url.contains(ConnectionConst.UrlToConnect.QA_DNS))
                    ret = ConnectionConst.Environment.ENV_DESC_QA;
                else if (url.contains(ConnectionConst.UrlToConnect.ENV_1_DNS_HOS))
                    ret = ConnectionConst.Environment.ENV_DESC_PROD_1;
                else if (url.contains(ConnectionConst.UrlToConnect.ENV_2_DNS_HOS))
                    ret = ConnectionConst.Environment.ENV_DESC_PROD_2;
                else if (url.contains(ConnectionConst.UrlToConnect.ENV_RAND_MCNALLY_DNS_HOS))
                    ret = ConnectionConst.Environment.ENV_DESC_PROD_3;
                else if (url.contains(ConnectionConst.UrlToConnect.ENV_CLOUD_HAWK_DNS_HOS))
                    ret = ConnectionConst.Environment.ENV_DESC_PROD_4;
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".GetEnvironment: ", e.getMessage());
        }
        return ret;
    }

    public static boolean shouldGoToOnDutyByGPS() {
        // True only for LD, DEV and QA; GetEnvironment runs again for each comparison.
        return GetEnvironment().equals(ConnectionConst.Environment.ENV_DESC_DEV_LOCAL) ||
                GetEnvironment().equals(ConnectionConst.Environment.ENV_DESC_DEV) ||
                GetEnvironment().equals(ConnectionConst.Environment.ENV_DESC_QA);
    }

    /**
     * Returns protocol and host without a port; in production the first true flavor check decides,
     * with ENV_1_DNS_HOS as the fallback.
     */
    public static String getDNSByFlavorHOS() {
        String url;
        switch (connectTo) {
            case ConnectionConst.Environment.ENV_DESC_DEV_LOCAL:
                url = ConnectionConst.Protocol.HTTP + ConnectionConst.UrlToConnect.DEV_IP_HOS_LOCAL_SERVER;
                break;
            case ConnectionConst.Environment.ENV_DESC_DEV:
                url = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.DEV_DNS;
                break;
            case ConnectionConst.Environment.ENV_DESC_QA:
                url = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.QA_DNS;
                break;
            default:

                if (Utils.isApolloAllConfig()) {
                    url = ApolloConfigEnv1OrEnv2();
                } else if (Utils.isRandEldConfig()) {
                    url = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.ENV_RAND_MCNALLY_DNS_HOS;
                } else if (Utils.isCloudHawkConfig()) {
                    url = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.ENV_CLOUD_HAWK_DNS_HOS;
                } else if (Utils.isFlavorInEnvironment2()) {
                    url = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.ENV_2_DNS_HOS;
                } else {
                    url = ConnectionConst.Protocol.HTTPS + ConnectionConst.UrlToConnect.ENV_1_DNS_HOS;
                }
                break;
        }
        return url;
    }

    /**
     * The first true flavor check picks the port, so their order matters; a build matching none
     * gets PROD_PORT_ENV_1.
     */
    public static int getPortByFlavorDNS() {
        int port;
        switch (connectTo) {
            case ConnectionConst.Environment.ENV_DESC_DEV_LOCAL:
                port = ConnectionConst.Port.DEV_PORT_LOCAL_SERVER;
                break;
            case ConnectionConst.Environment.ENV_DESC_DEV:
            case ConnectionConst.Environment.ENV_DESC_QA:
                port = ConnectionConst.Port.DEFAULT_PORT;
                break;
            default:

                if (Utils.is2BroConfig()) {
                    port = ConnectionConst.Port.PROD_PORT_2_BRO;
                } else if (Utils.is305EldConfig()) {
                    port = ConnectionConst.Port.PROD_PORT_305_ELD;
                } else if (Utils.isFleetillaConfig()) {
                    port = ConnectionConst.Port.PROD_PORT_FLEETILLA;
                } else if (Utils.isTranksmartConfig()) {
                    port = ConnectionConst.Port.PROD_PORT_TRANKSMART;
                } else if (Utils.isApolloAllConfig()) {
                    port = ConnectionConst.Port.PROD_PORT_APOLLO;
                } else if (Utils.isTopTrackingConfig()) {
                    port = ConnectionConst.Port.PROD_PORT_TOP_TRACKING;
                } else if (Utils.isRandEldConfig()) {
                    port = ConnectionConst.Port.PROD_PORT_RAND_ELD;
                } else if (Utils.isCloudHawkConfig()) {
                    port = ConnectionConst.Port.DEFAULT_PORT;
                } else if (Utils.isFlavorInEnvironment2()) {
                    port = ConnectionConst.Port.PROD_PORT_ENV_2;
                } else {
                    port = ConnectionConst.Port.PROD_PORT_ENV_1;
                }
                break;
        }
        return port;
    }

}
