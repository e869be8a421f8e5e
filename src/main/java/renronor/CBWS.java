/*
 * Builds XML requests for a remote service, posts each one over a URL connection, and turns the
 * XML reply into a response object. Each public operation concatenates an XML declaration, a
 * cbRequest root, the connection block from getConnect and one operation element holding its
 * escaped parameters. It then prints the request with the credentials masked, sends it through
 * cbwsRequest, and parses the reply with getGenResponse, or with getAccountResponse for
 * getAccount. The url, user and pwd fields are shared by every call and are read at call time.
 * Every failure along this path ends as a null return rather than an exception.
 */
package renronor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CBWS {
    
    /**
     * Endpoint passed to new URL on every request; the no-argument constructor leaves it null, so
     * new URL throws inside each public method's try and each call returns null.
     */
    private String url;
    /**
     * Login and password are written, escaped, into the connection block of every request by
     * getConnect.
     */
    private String user;
    private String pwd;
    private accountResponse acc;
    private genResponse res;
    private String data;
    
    public CBWS()
    {
        
    }
    
    /*
        cbws technical details
        pwd = password, user = login
    */
    public CBWS(String url, String user, String pwd){
        this.url = url;
        this.user = user;
        this.pwd = pwd;
    }
    
    /**
     * Replaces all three settings; requests built afterwards use the new values because getConnect
     * and the public methods read the fields each time.
     */
    private void setConnect(String url, String user, String pwd){
        this.url = url;
        this.user = user;
        this.pwd = pwd;
    }
    
    /**
     * Escaping the credentials keeps characters such as "<" or "&" in a password from ending the
     * element early; hideCredentials relies on this method producing the same text each time it is
     * called.
     */
    private String getConnect(){
        String conn = "<connection>";
        conn += "<login>"+escapeXml(user)+"</login>";
        conn += "<password>"+escapeXml(pwd)+"</password>";
        conn += "</connection>";
        return conn;
    }
    
    //escape characters that would break the request xml
    private static String escapeXml(String value)
    {
        if (value == null) { return null; }
        // The ampersand must be replaced first, or the "&" in entities added by the later
        // replacements would be escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". A null
        // value stays null, and concatenating it writes the text "null" into the element.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
    
    //request text for logging, without the credentials
    private String hideCredentials(String req)
    {
        // Works by exact text match: the request contains the very string getConnect returns, so
        // replacing it masks both login and password. For example,
        // "<cbRequest><connection><login>u</login><password>p</password></connection>..." is
        // printed as "<cbRequest><connection>***</connection>...".
        return req.replace(getConnect(), "<connection>***</connection>");
    }
    
    //make request to cbws server
    private String cbwsRequest(String url, String req) throws Exception
    {
        // The reply is accumulated here; if the body has no lines, this "" literal is what gets
        // returned.
        String cbRES = "";
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        
        try 
        {
            URL cbURL = new URL(url);
            URLConnection connection = cbURL.openConnection();
            // Output must be enabled before getOutputStream is called; for an HTTP URL this also
            // makes the request a POST carrying the XML as its body.
            connection.setDoOutput(true);
            
            
            //first send request
            writer = 
                    new OutputStreamWriter(connection.getOutputStream(), "UTF-8");

            // The body is written and flushed before getInputStream, which sends the request and
            // waits for the reply; asking for the input first would leave no chance to send the
            // XML.
            writer.write(req);
            writer.flush();
            
            //then get response
            reader = 
                    new BufferedReader(new InputStreamReader(
                                connection.getInputStream(), "UTF-8"));

            String resLine;
            
            // readLine drops line terminators, so lines are joined with nothing between them:
            // "<a>\n<b>1</b>\n</a>" becomes "<a><b>1</b></a>". Line breaks inside text values are
            // lost.
            while ((resLine = reader.readLine()) != null) 
            {
                cbRES += resLine;
            }
            
            

            return cbRES;
        } catch (Exception ex) {
            // The exception is passed on unchanged, so the public methods see the original failure
            // and turn it into null.
            throw ex;
        } finally {
            //close on success and on failure
            if (writer != null) { writer.close(); }
            // The finally block runs after the return value is computed, so streams are released
            // whether reading succeeded or failed.
            if (reader != null) { reader.close(); }
        }
    }
    
    //get xml value by node name
    private String getValue(String target, Document doc)
    {
        // Reads only the first element with this tag name, anywhere in the document. If no element
        // has that name, item(0) is null and this line throws NullPointerException, which the
        // parsers' outer catch turns into a null result.
        NodeList nodes = doc.getElementsByTagName(target).item(0).getChildNodes();

        // The first child is taken as the value: for <resultCode>0</resultCode> it is the text
        // node "0". An empty element such as <description/> has no children and gives null, and a
        // child that is an element gives null too.
        if (nodes.getLength() > 0) {
            Node node = nodes.item(0);
            return node.getNodeValue();
        } else {
            return null;
        }
    
    }
    
    //convert response to cbws response object
    private genResponse getGenResponse(String response)
    {
        try 
        {
            
            // When the body had no lines, cbwsRequest returns the same "" literal object, so this
            // check stops it before parsing. Any other empty string reaches the parser, whose
            // SAXException also leads to null.
            if(response == "") { return null; }
            
            
            // The raw reply is printed as received, before any check of its shape.
            System.out.println(response);
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // These three settings stop the parser from loading external entities or an external
            // DTD named in the reply. If the parser does not support a feature, setFeature throws,
            // and the outer catch returns null.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            
            InputSource is = new InputSource(new StringReader(response));
            
            try 
            {
                Document doc = dBuilder.parse(is);
                // Normalizing merges adjacent text nodes, so getValue, which reads only the first
                // child, sees a value's whole text.
                doc.getDocumentElement().normalize();

                // Only a root element named exactly "response" is mapped; any other root gives
                // null.
                if(doc.getDocumentElement().getNodeName().equals("response"))
                {
                    genResponse resp = new genResponse();

                    resp.setPhoneNumb(getValue("phoneNumber", doc));
                    // A resultCode that is missing or not an integer makes parseInt throw. The
                    // outer catch then prints the stack trace and discards the whole reply, even
                    // if phoneNumber was already read.
                    resp.setResCode(Integer.parseInt(getValue("resultCode", doc)));
                    resp.setDescript(getValue("description", doc));

                    return resp;
                }
                else
                {
                    return null;
                } 

                    
                
            } catch (SAXException ex) {
                // Malformed XML returns null quietly, while other failures print a stack trace
                // first.
                return null;
            } 
            
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    //convert response to account response object
    private accountResponse getAccountResponse(String response)
    {
        try 
        {
            if(response == "") { return null; }

            System.out.println(response);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            InputSource is = new InputSource(new StringReader(response));

            try 
            {

                Document doc = dBuilder.parse(is);
                doc.getDocumentElement().normalize();

                if(doc.getDocumentElement().getNodeName().equals("response"))
                {
                    accountResponse resp = new accountResponse();

                    // resultCode is read first because it decides which other fields are expected.
                    resp.setResCode(Integer.parseInt(getValue("resultCode", doc)));

                    // Only code 0 reads the account fields; any other code returns an object
                    // holding just that code. With code 0, a missing or non-numeric id or Status
                    // makes parseInt throw, and the whole result becomes null.
                    if(resp.getResCode() == 0)
                    {
                        resp.setId(Integer.parseInt(getValue("id", doc)));
                        resp.setPhoneNumb(getValue("phoneNumber", doc));
                        // Tag lookup is case-sensitive, so this matches only an element spelled
                        // "Status".
                        resp.setStatus(Integer.parseInt(getValue("Status", doc)));
                        resp.setPlanName(getValue("planName", doc));
                    }

                    return resp;

                }
                else
                {
                    return null;
                }    
            } 
            catch (SAXException ex) 
            {
                return null;
            }            
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Every public operation follows the same order: build the XML, print the masked copy, send
     * it, parse the reply. A null return can mean a transport failure, a malformed reply, a wrong
     * root element, or a missing or unparseable resultCode; the caller cannot tell these apart.
     */
    public genResponse addAccount(String phoneNumber, String planName, int type)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<addAccount>";
        
        // String parameters are escaped, so "A&B" is sent as "A&amp;B"; a null parameter is
        // written as the text "null".
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<planName>"+escapeXml(planName)+"</planName>";
        // An int prints only digits and an optional minus sign, so it is inserted without
        // escaping.
        req +="<type>"+type+"</type>";
        
        req += "</addAccount>";
        
        req +="</cbRequest>";
        
       System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            // Any exception from sending or reading is swallowed here and becomes null; failures
            // inside the parser are handled in getGenResponse.
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Sends the phone number with a new plan name inside an updatePackage element; the reply is
     * mapped like the other general operations.
     */
    public genResponse updatePackage(String phoneNumber, String planName)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<updatePackage>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<planName>"+escapeXml(planName)+"</planName>";
        
        req += "</updatePackage>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * The request looks like
     * <cbRequest><connection>…</connection><removeAccount><phoneNumber>…</phoneNumber></removeAccount></cbRequest>,
     * after the XML declaration.
     */
    public genResponse removeAccount(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<removeAccount>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</removeAccount>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * disableAccount and enableAccount differ only in the operation element's name.
     */
    public genResponse disableAccount(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<disableAccount>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</disableAccount>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    public genResponse enableAccount(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<enableAccount>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</enableAccount>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * The only operation parsed with getAccountResponse, so it is the only one that returns id,
     * status and plan name.
     */
    public accountResponse getAccount(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<getAccount>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</getAccount>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getAccountResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * The numbA parameter is sent in an element named numA.
     */
    public genResponse addBlackListMember(String phoneNumber, String numbA)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<addBlackListMember>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<numA>"+escapeXml(numbA)+"</numA>";

        req += "</addBlackListMember>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    public genResponse removeBlackListMember(String phoneNumber, String numbA)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<removeBlackListMember>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<numA>"+escapeXml(numbA)+"</numA>";

        req += "</removeBlackListMember>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Carries only the phone number, with no member number.
     */
    public genResponse removeAllBlackListMember(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<removeAllBlackListMember>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</removeAllBlackListMember>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * The reply goes through getGenResponse, so only phoneNumber, resultCode and description are
     * taken from it; any list entries in the reply are not read.
     */
    public genResponse getBlackList(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<getBlackList>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</getBlackList>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    
    /**
     * The whitelist methods mirror the blacklist ones, differing only in the operation element's
     * name.
     */
    public genResponse addWhiteListMember(String phoneNumber, String numbA)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<addWhiteListMember>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<numA>"+escapeXml(numbA)+"</numA>";

        req += "</addWhiteListMember>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    public genResponse removeWhiteListMember(String phoneNumber, String numbA)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<removeWhiteListMember>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<numA>"+escapeXml(numbA)+"</numA>";

        req += "</removeWhiteListMember>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    public genResponse removeAllWhiteListMember(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<removeAllWhiteListMember>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</removeAllWhiteListMember>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    public genResponse getWhiteList(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<getWhiteList>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</getWhiteList>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * A single request carrying only the phone number, sent in a removeAllBlackWhiteListMember
     * element.
     */
    public genResponse removeAllBlackWhiteListMember(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<removeAllBlackWhiteListMember>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</removeAllBlackWhiteListMember>";
        
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * mapHour is sent as an escaped string; its format is not checked here.
     */
    public genResponse modifyListMapHour(String phoneNumber, String mapHour)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<modifyListMapHour>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<mapHour>"+escapeXml(mapHour)+"</mapHour>";

        req += "</modifyListMapHour>";
                
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * type is sent as a decimal number with no range check.
     */
    public genResponse switchBlacklistWhitelist(String phoneNumber, int type)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<switchBlacklistWhitelist>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<type>"+type+"</type>";

        req += "</switchBlacklistWhitelist>";
                
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * As with the list getters, only the general fields of the reply are returned.
     */
    public genResponse getListMapHour(String phoneNumber)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<getListMapHour>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";

        req += "</getListMapHour>";
                
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * amount and dateUse go out as escaped strings with no numeric or date parsing. The action
     * argument is written into an element named act.
     */
    public genResponse insertCharging(String phoneNumber, String amount, int action, String dateUse)
    {
        String req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        req +="<cbRequest>";
        
        req += getConnect();
        
        req += "<insertCharging>";
        
        req +="<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>";
        req +="<amount>"+escapeXml(amount)+"</amount>";
        req +="<act>"+action+"</act>";
        req +="<dateUse>"+escapeXml(dateUse)+"</dateUse>";

        req += "</insertCharging>";
                
        req +="</cbRequest>";
        
        System.out.println("Request: "+ hideCredentials(req));
        //get response
        try
        {
            String response = cbwsRequest(url, req);
            return getGenResponse(response);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
}
