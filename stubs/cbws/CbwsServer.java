/*
 * stand-in for the CBWS server, not the real one: used for trying the library and by its tests.
 * it answers the XML that CBWS posts, keeping accounts, lists, map hours and charges in memory.
 * run: java stubs/cbws/CbwsServer.java [port] [login] [password]   (port 0 takes a free port)
 */
package cbws;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CbwsServer {
    
    private final HttpServer http;
    private final String login;
    private final String password;
    private final Map<String, Account> accounts = new HashMap<>();
    private int lastId;
    
    //what the server keeps per phone number
    private static class Account {
        int id;
        String planName;
        String type;
        int status = 1;
        List<String> blackList = new ArrayList<>();
        List<String> whiteList = new ArrayList<>();
        String mapHour = "";
        List<String[]> charges = new ArrayList<>();
    }
    
    private CbwsServer(int port, String login, String password) throws IOException
    {
        this.login = login;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }
    
    public static CbwsServer start(int port, String login, String password) throws IOException
    {
        return new CbwsServer(port, login, password);
    }
    
    public String getUrl()
    {
        return "http://localhost:" + http.getAddress().getPort() + "/cbws";
    }
    
    public void stop()
    {
        http.stop(0);
    }
    
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String login = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "secret";
        CbwsServer server = start(port, login, password);
        System.out.println("CBWS stand-in at " + server.getUrl() + " (login " + login + ", password " + password + ")");
    }
    
    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body;
        int status = 200;
        try
        {
            body = answer(exchange.getRequestBody()).getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            //not a request this server can read
            status = 400;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
    
    private synchronized String answer(InputStream in) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        //the operation is the element beside the connection block
        Element op = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && !n.getNodeName().equals("connection")) { op = (Element) n; }
        }
        String name = op.getNodeName();
        String phone = text(op, "phoneNumber");
        
        if (!text(root, "login").equals(login) || !text(root, "password").equals(password))
        {
            return reply(phone, 1, "wrong login or password");
        }
        Account acc = accounts.get(phone);
        if (name.equals("addAccount"))
        {
            if (acc != null) { return reply(phone, 3, "account already exists"); }
            acc = new Account();
            acc.id = ++lastId;
            acc.planName = text(op, "planName");
            acc.type = text(op, "type");
            accounts.put(phone, acc);
            return reply(phone, 0, "account added");
        }
        if (acc == null) { return reply(phone, 2, "no account for this phone number"); }
        
        switch (name)
        {
            case "updatePackage":
                acc.planName = text(op, "planName");
                return reply(phone, 0, "plan updated");
            case "removeAccount":
                accounts.remove(phone);
                return reply(phone, 0, "account removed");
            case "disableAccount":
                acc.status = 0;
                return reply(phone, 0, "account disabled");
            case "enableAccount":
                acc.status = 1;
                return reply(phone, 0, "account enabled");
            case "getAccount":
                return reply(phone, 0, "account found", "<id>" + acc.id + "</id><Status>" + acc.status
                        + "</Status><planName>" + escape(acc.planName) + "</planName>");
            case "addBlackListMember":
                return addMember(acc.blackList, phone, text(op, "numA"));
            case "removeBlackListMember":
                return removeMember(acc.blackList, phone, text(op, "numA"));
            case "removeAllBlackListMember":
                acc.blackList.clear();
                return reply(phone, 0, "black list cleared");
            case "getBlackList":
                return reply(phone, 0, String.join(",", acc.blackList));
            case "addWhiteListMember":
                return addMember(acc.whiteList, phone, text(op, "numA"));
            case "removeWhiteListMember":
                return removeMember(acc.whiteList, phone, text(op, "numA"));
            case "removeAllWhiteListMember":
                acc.whiteList.clear();
                return reply(phone, 0, "white list cleared");
            case "getWhiteList":
                return reply(phone, 0, String.join(",", acc.whiteList));
            case "removeAllBlackWhiteListMember":
                acc.blackList.clear();
                acc.whiteList.clear();
                return reply(phone, 0, "black and white lists cleared");
            case "modifyListMapHour":
                acc.mapHour = text(op, "mapHour");
                return reply(phone, 0, "map hour modified");
            case "getListMapHour":
                return reply(phone, 0, acc.mapHour);
            case "switchBlacklistWhitelist":
                acc.type = text(op, "type");
                return reply(phone, 0, "list type switched");
            case "insertCharging":
                String amount = text(op, "amount");
                try
                {
                    new BigDecimal(amount);
                }
                catch (NumberFormatException ex)
                {
                    return reply(phone, 5, "amount is not a number");
                }
                acc.charges.add(new String[] { amount, text(op, "act"), text(op, "dateUse") });
                return reply(phone, 0, String.valueOf(acc.charges.size()));
            default:
                return reply(phone, 9, "unknown operation");
        }
    }
    
    private String addMember(List<String> list, String phone, String numA)
    {
        if (!list.contains(numA)) { list.add(numA); }
        return reply(phone, 0, "member added");
    }
    
    private String removeMember(List<String> list, String phone, String numA)
    {
        if (!list.remove(numA)) { return reply(phone, 4, "member not on the list"); }
        return reply(phone, 0, "member removed");
    }
    
    //text of the first element with that name, or "" when there is none
    private static String text(Element parent, String tag)
    {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
    
    private static String reply(String phone, int code, String descript)
    {
        return reply(phone, code, descript, "");
    }
    
    //one line, since CBWS joins the reply's lines without separators
    private static String reply(String phone, int code, String descript, String extra)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><phoneNumber>" + escape(phone)
                + "</phoneNumber><resultCode>" + code + "</resultCode><description>" + escape(descript)
                + "</description>" + extra + "</response>";
    }
    
    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
