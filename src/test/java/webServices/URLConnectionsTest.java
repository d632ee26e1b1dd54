/*
 * Checks how URLConnections picks server URLs, first from the static connectTo setting and then
 * from the saved URL_HOS key. The @After restores production because connectTo is static and other
 * tests expect production.
 */
package webServices;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.FreshApp;
import utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class URLConnectionsTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    @After
    public void production() {
        URLConnections.connectTo = ConnectionConst.Environment.ENV_DESC_PROD;
    }

    @Test
    public void urlsForEachEnvironment() {
        // Dev-local uses plain http to a LAN address, with one port for the server and another for
        // the SOAP service. Dev and QA use https on 443 under the HOSExternal path. Production
        // uses different hosts and ports for the server and for the web service.
        URLConnections.connectTo = ConnectionConst.Environment.ENV_DESC_DEV_LOCAL;
        assertEquals("http://10.1.10.33:9100", URLConnections.GetServerURL());
        assertEquals("http://10.1.10.33:9498/HOSWebService.asmx", WebServiceControl.GetUrlToConnect());

        URLConnections.connectTo = ConnectionConst.Environment.ENV_DESC_DEV;
        assertEquals("https://dev.hosservice.example:443", URLConnections.GetServerURL());
        assertEquals("https://dev.hosservice.example:443/HOSExternal/HOSWebService.asmx", WebServiceControl.GetUrlToConnect());

        URLConnections.connectTo = ConnectionConst.Environment.ENV_DESC_QA;
        assertEquals("https://qa.hosservice.example:443/HOSExternal/HOSWebService.asmx", WebServiceControl.GetUrlToConnect());

        URLConnections.connectTo = ConnectionConst.Environment.ENV_DESC_PROD;
        assertEquals("https://env2.hosservice.example:9106", URLConnections.GetServerURL());
        assertEquals("https://env1.hosservice.example:10100/HOSWebService.asmx", WebServiceControl.GetUrlToConnect());
    }

    @Test
    public void apolloHosUrlMovesFromItsIpToItsHostName() {
        // A saved HOS URL that is a bare IP maps to no known environment. ApolloConfigEnv1OrEnv2
        // rewrites it to the matching host name, saves it back into URL_HOS and empties URL_DVIR.
        // The environment then reads PROD_2, and the services URL gains port 10100 and a trailing
        // slash.
        Utils.SaveKey("URL_HOS", "http://203.0.113.47");
        Utils.SaveKey("URL_DVIR", "http://203.0.113.47");
        assertEquals(ConnectionConst.Environment.ENV_UNKNOWN, URLConnections.GetEnvironment());
        assertEquals("https://env2.hosservice.example", URLConnections.ApolloConfigEnv1OrEnv2());
        assertEquals("https://env2.hosservice.example", Utils.GetValue("URL_HOS"));
        assertEquals("", Utils.GetValue("URL_DVIR"));
        assertEquals(ConnectionConst.Environment.ENV_DESC_PROD_2, URLConnections.GetEnvironment());
        assertEquals("https://env2.hosservice.example:10100/", URLConnections.GetHOSServicesURL());

        // A different IP maps to the other host and to PROD_1.
        Utils.SaveKey("URL_HOS", "http://203.0.113.199");
        assertEquals("https://env1.hosservice.example", URLConnections.ApolloConfigEnv1OrEnv2());
        assertEquals(ConnectionConst.Environment.ENV_DESC_PROD_1, URLConnections.GetEnvironment());

        // A LAN address with the dev-local port is recognized as DEV_LOCAL.
        Utils.SaveKey("URL_HOS", "http://10.1.10.33:9498");
        assertEquals(ConnectionConst.Environment.ENV_DESC_DEV_LOCAL, URLConnections.GetEnvironment());
    }
}
