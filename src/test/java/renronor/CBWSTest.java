/*
 * Tests every CBWS operation over HTTP against one CbwsServer. The server is started for the whole
 * class on a free loopback port and is shared by all tests. Each test uses its own phone number
 * (100, 200, … 1300), so the server's in-memory accounts never collide, whatever order JUnit runs
 * the tests in. Success is checked as result code 0 and failure as any non-zero code. List reads
 * come back as comma-joined description text. The last tests cover wrong or unreachable servers,
 * escaping, the printed request and unreadable replies.
 */
package renronor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import cbws.CbwsServer;

//each operation of CBWS against the CBWS stand-in in stubs/
class CBWSTest {
    
    private static CbwsServer server;
    private static CBWS cbws;
    
    @BeforeAll
    static void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port. The client gets the same login and password,
        // so its requests pass the credential check in answer.
        server = CbwsServer.start(0, "user", "pw-9f3k");
        cbws = new CBWS(server.getUrl(), "user", "pw-9f3k");
    }
    
    @AfterAll
    static void stopServer()
    {
        server.stop();
    }
    
    @Test
    void addAccount()
    {
        // A second add of the same phone gets code 3 from the server, which the last assertion
        // accepts as any non-zero code.
        assertEquals(0, cbws.addAccount("100", "gold", 1).getResCode());
        accountResponse acc = cbws.getAccount("100");
        assertEquals(0, acc.getResCode());
        // Ids come from one counter on the shared server, starting at 1, so the exact value
        // depends on which tests ran first; only that it is positive is checked.
        assertTrue(acc.getId() > 0);
        assertEquals("100", acc.getPhoneNumb());
        // The server starts each new account at status 1.
        assertEquals(1, acc.getStatus());
        assertEquals("gold", acc.getPlanName());
        assertNotEquals(0, cbws.addAccount("100", "gold", 1).getResCode());
    }
    
    @Test
    void updatePackage()
    {
        cbws.addAccount("200", "gold", 1);
        assertEquals(0, cbws.updatePackage("200", "silver").getResCode());
        assertEquals("silver", cbws.getAccount("200").getPlanName());
    }
    
    @Test
    void disableAndEnableAccount()
    {
        cbws.addAccount("300", "gold", 1);
        // Disable sets the stored status to 0 and enable sets it back to 1, as the following reads
        // show.
        assertEquals(0, cbws.disableAccount("300").getResCode());
        assertEquals(0, cbws.getAccount("300").getStatus());
        assertEquals(0, cbws.enableAccount("300").getResCode());
        assertEquals(1, cbws.getAccount("300").getStatus());
    }
    
    @Test
    void removeAccount()
    {
        cbws.addAccount("400", "gold", 1);
        assertEquals(0, cbws.removeAccount("400").getResCode());
        accountResponse acc = cbws.getAccount("400");
        // After removal the server answers code 2 and sends no id or planName elements, and the
        // test expects the client to report 0 and "" for them.
        assertNotEquals(0, acc.getResCode());
        assertEquals(0, acc.getId());
        assertEquals("", acc.getPlanName());
    }
    
    @Test
    void blackList()
    {
        cbws.addAccount("500", "gold", 1);
        assertEquals(0, cbws.addBlackListMember("500", "11").getResCode());
        assertEquals(0, cbws.addBlackListMember("500", "12").getResCode());
        // The server keeps members in the order they were added and joins them with commas, so
        // adding 11 then 12 reads back as "11,12".
        assertEquals("11,12", cbws.getBlackList("500").getDescript());
        assertEquals(0, cbws.removeBlackListMember("500", "11").getResCode());
        assertEquals("12", cbws.getBlackList("500").getDescript());
        assertEquals(0, cbws.removeAllBlackListMember("500").getResCode());
        //an empty element reads as null
        assertNull(cbws.getBlackList("500").getDescript());
    }
    
    @Test
    void whiteList()
    {
        cbws.addAccount("600", "gold", 1);
        assertEquals(0, cbws.addWhiteListMember("600", "21").getResCode());
        assertEquals(0, cbws.addWhiteListMember("600", "22").getResCode());
        assertEquals("21,22", cbws.getWhiteList("600").getDescript());
        assertEquals(0, cbws.removeWhiteListMember("600", "21").getResCode());
        assertEquals("22", cbws.getWhiteList("600").getDescript());
        assertEquals(0, cbws.removeAllWhiteListMember("600").getResCode());
        assertNull(cbws.getWhiteList("600").getDescript());
    }
    
    @Test
    void removeAllBlackWhiteListMember()
    {
        cbws.addAccount("700", "gold", 1);
        cbws.addBlackListMember("700", "31");
        cbws.addWhiteListMember("700", "32");
        // One call clears both lists of the account.
        assertEquals(0, cbws.removeAllBlackWhiteListMember("700").getResCode());
        assertNull(cbws.getBlackList("700").getDescript());
        assertNull(cbws.getWhiteList("700").getDescript());
    }
    
    @Test
    void listMapHour()
    {
        cbws.addAccount("800", "gold", 1);
        // The server stores the text as given and echoes it back as the description of
        // getListMapHour.
        assertEquals(0, cbws.modifyListMapHour("800", "08-17").getResCode());
        genResponse res = cbws.getListMapHour("800");
        assertEquals(0, res.getResCode());
        assertEquals("08-17", res.getDescript());
    }
    
    @Test
    void switchBlacklistWhitelist()
    {
        cbws.addAccount("900", "gold", 1);
        assertEquals(0, cbws.switchBlacklistWhitelist("900", 2).getResCode());
        // No account exists for 999, so the server answers code 2.
        assertNotEquals(0, cbws.switchBlacklistWhitelist("999", 2).getResCode());
    }
    
    @Test
    void insertCharging()
    {
        cbws.addAccount("1000", "gold", 1);
        genResponse first = cbws.insertCharging("1000", "1.50", 1, "2026-12-17");
        assertEquals(0, first.getResCode());
        // The description carries how many charges are now stored for the phone, so 1 after the
        // first insert and 2 after the second. The amount "ten" fails BigDecimal parsing, gives
        // code 5 and is not stored.
        assertEquals("1", first.getDescript());
        assertEquals("2", cbws.insertCharging("1000", "3", 2, "2026-12-18").getDescript());
        assertNotEquals(0, cbws.insertCharging("1000", "ten", 1, "2026-12-18").getResCode());
    }
    
    @Test
    void connection() throws Exception
    {
        // A wrong password still gets a reply, with code 1, not null.
        genResponse wrong = new CBWS(server.getUrl(), "user", "bad").addAccount("1100", "gold", 1);
        assertNotEquals(0, wrong.getResCode());
        assertNull(new CBWS().addAccount("1100", "gold", 1));
        int freePort;
        // The socket is bound and then closed only to learn a port number with nothing listening
        // on it, so the request below cannot connect and is expected to give null.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            freePort = socket.getLocalPort();
        }
        assertNull(new CBWS("http://localhost:" + freePort + "/cbws", "user", "pw-9f3k").getAccount("1100"));
    }
    
    @Test
    void escapedValuesComeBackUnchanged()
    {
        // The value holds all five characters the server escapes, so the round trip shows they
        // come back unchanged both in an element of their own and in the description.
        String odd = "a&b <c> \"d\" 'e'";
        cbws.addAccount("1200", odd, 1);
        assertEquals(odd, cbws.getAccount("1200").getPlanName());
        cbws.addBlackListMember("1200", odd);
        assertEquals(odd, cbws.getBlackList("1200").getDescript());
    }
    
    @Test
    void printedRequestHidesCredentials()
    {
        // System.out is swapped to capture what CBWS prints. It is restored in finally so that
        // later tests print normally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            cbws.getAccount("1300");
        }
        finally
        {
            System.setOut(out);
        }
        String text = printed.toString();
        // The printed request must show the connection block masked and must not contain the
        // password anywhere.
        assertTrue(text.contains("<connection>***</connection>"));
        assertFalse(text.contains("pw-9f3k"));
    }
    
    @Test
    void unreadableRepliesGiveNull() throws Exception
    {
        // The bodies are an empty reply, cut-off XML, a root element other than response, and a
        // reply without resultCode. Each is expected to give null.
        String[] bodies = {
            "",
            "<response><resultCode>0",
            "<answer><phoneNumber>1</phoneNumber><resultCode>0</resultCode><description>x</description>"
                + "<id>1</id><Status>1</Status><planName>p</planName></answer>",
            "<response><phoneNumber>1</phoneNumber><description>x</description></response>"
        };
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The one-element array lets the handler lambda read the body the loop changes, since a
        // lambda may only capture effectively final locals.
        String[] body = new String[1];
        fixed.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        try
        {
            CBWS client = new CBWS("http://localhost:" + fixed.getAddress().getPort() + "/", "user", "pw");
            for (String b : bodies)
            {
                body[0] = b;
                // The body is passed as the assertion message, so a failure names the reply that
                // caused it.
                assertNull(client.removeAccount("1"), b);
                assertNull(client.getAccount("1"), b);
            }
        }
        finally
        {
            fixed.stop(0);
        }
    }
}
