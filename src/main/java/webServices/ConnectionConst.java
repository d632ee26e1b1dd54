/*
 * Holds the connection constants that URLConnections joins into server addresses: host names and
 * IPs, protocol prefixes, ports and short environment codes. The nested classes hold only public
 * static final values, so none of them keeps state or has behaviour.
 */
package webServices;

public class ConnectionConst {

    public static class UrlToConnect {

        /**
         * Hosts get a Protocol prefix and a Port; GetEnvironment also searches for them as
         * substrings of the active URL.
         */
        public static final String DEV_DNS = "dev.hosservice.example";
        public static final String QA_DNS = "qa.hosservice.example";
        public static final String ENV_1_DNS_HOS = "env1.hosservice.example";
        public static final String ENV_2_DNS_HOS = "env2.hosservice.example";
        public static final String ENV_RAND_MCNALLY_DNS_HOS = "env3.hosservice.example";
        public static final String ENV_CLOUD_HAWK_DNS_HOS = "api.partnerhost.example";

        /**
         * Any URL containing this domain counts as DNS-based in isDNSConfig and gets https.
         */
        public static final String DEFAULT_DOMAIN = "hosservice.example";
        /**
         * IP forms are only looked for inside stored URLs, where ApolloConfigEnv1OrEnv2 maps them
         * to host names; ENV_2_IP_HOS and ENV_2_IP_DVIR hold the same value.
         */
        public static final String ENV_1_IP_HOS = "203.0.113.199";
        public static final String ENV_2_IP_HOS = "203.0.113.47";
        public static final String ENV_1_IP_DVIR = "203.0.113.114";
        public static final String ENV_2_IP_DVIR = "203.0.113.47";
        /**
         * Reached over plain http in the LD environment.
         */
        public static final String DEV_IP_HOS_LOCAL_SERVER = "10.1.10.33";

    }

    public static class Protocol {
        public static final String HTTP = "http://";
        public static final String HTTPS = "https://";
    }

    public static class Port {
        /**
         * Used for DEV, QA and one production flavor; several flavor ports below share a number,
         * so those flavors reach the same port.
         */
        public static final int DEFAULT_PORT = 443;
        /**
         * Ports for the server-config URL built by GetServerURL, separate from the HOS service
         * ports.
         */
        public static final int PROD_PORT_ELD_SERVER_CONFIG = 9106;
        public static final int DEV_PORT_ELD_SERVER_CONFIG = 9100;
        public static final int DEV_PORT_LOCAL_SERVER = 9498;
        public static final int PROD_PORT_APOLLO = 10100;
        public static final int PROD_PORT_TOP_TRACKING = 10101;
        public static final int PROD_PORT_TRANKSMART = 10102;
        public static final int PROD_PORT_FLEETILLA = 10102;
        public static final int PROD_PORT_2_BRO = 10103;
        public static final int PROD_PORT_305_ELD = 10103;
        public static final int PROD_PORT_RAND_ELD = 10105;
        public static final int PROD_PORT_ENV_1 = 10100;
        public static final int PROD_PORT_ENV_2 = 10104;

        //RandELD
        public static final int PROD_PORT_RAND_ELD_ELD_SERVER_CONFIG = 9194;

    }

    public static class Environment {
        /**
         * Matched by the switches on URLConnections.connectTo and returned by GetEnvironment; PROD
         * has no case of its own and goes to the default branch, and P? is returned when no host
         * matches.
         */
        public static final String ENV_DESC_DEV_LOCAL = "LD";
        public static final String ENV_DESC_DEV = "DEV";
        public static final String ENV_DESC_QA = "QA";
        public static final String ENV_DESC_PROD_1 = "P1";
        public static final String ENV_DESC_PROD_2 = "P2";
        public static final String ENV_DESC_PROD_3 = "P3";
        public static final String ENV_DESC_PROD_4 = "P4";
        public static final String ENV_DESC_PROD = "PROD";
        public static final String ENV_UNKNOWN = "P?";
    }



}
