/*
 * Connects a browser-hosted setup applet to the page and the local setup platform, exposing
 * page-callable methods that pass actions to dsSetupPlatform.run or, in runApp, send them with the
 * page's cookies to the applet's host. The browser window and document are fetched lazily through
 * LiveConnect and kept in m_browser and m_document. The document.cookie string is cached in
 * m_cookies and refetched only while that cache is empty. initialize must run first, because it
 * sets applet and m_host, which nearly every other method reads. Results go back to the page by
 * evaluating JavaScript that sets page globals or cookies, or by navigating to a redirect URL.
 */
import java.applet.AppletContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import netscape.javascript.JSObject;

/**
 * Most public *Ex methods share one return convention: 0 when dsSetupPlatform.run succeeds, 1 when
 * it returns false, and 2 when anything is thrown.
 */
public class dsSetupAppletImpl extends dsSetupClient {  
  /**
   * Only prints a fixed label; it does no setup work.
   */
  public static void main(String[] args) {
        System.out.println("dsSetupApplet");
  }
  /**
   * The window object and its document member; both stay null until initLiveConnect succeeds, and
   * they are never fetched on pages where skipLiveConnect is true.
   */
  private JSObject m_browser = null;
  private JSObject m_document = null; 
  /**
   * An empty string means the cookies have not been read yet, so clearing this forces getCookie to
   * read document.cookie again.
   */
  private String m_cookies = "";
  /**
   * Holds either "DSPREAUTH=value" as returned by getCookie, which keeps the key, or the value
   * parsed from a getPreauthCookie response.
   */
  private String m_preauth = null;
  /**
   * The codebase host; runApp sends requests to it and builds redirect URLs from it.
   */
  private String m_host = "";
  private String m_enableLogging = null;
  private boolean m_passonCookies = true;
  private String m_proxy = null; 
  private String m_pleaseWaitTimeout = null;
  /**
   * Applies to a single runApp call: runApp appends the entries to the action and then sets this
   * back to null.
   */
  private Object[] m_actionParams = null;
  /**
   * Reset to null before a parameterised request, so it stays null when that request fails.
   */
  private String m_actionResponse = null;
  
  @Override
  boolean isMacPlatform() {
      // A case-insensitive prefix test, so an os.name of "Mac OS X" becomes "mac os x" and
      // matches.
      return (System.getProperty("os.name").toLowerCase().startsWith("mac"));
  }

    public void initialize( dsSetupApplet a, String enableLogging )  {
        // The handles are reset so that initLiveConnect fetches them for the new applet.
        m_browser = null;
        m_document = null; 
        m_enableLogging = enableLogging;
        this.applet = a;
        m_host = applet.getCodeBase().getHost();
        
        if (skipLiveConnect()==false)
            initLiveConnect();
    }
    /**
     * A null action asks dsSetupPlatform.run for its default action; the other *Ex methods pass a
     * named action instead.
     */
    public int startSessionEx() {
      debug0("dsSetupApplet - startSessionEx");
      try {
        if(dsSetupPlatform.run(this, null))
          return 0;
        error("dsSetupPlatform.run() failed");
        return 1; 
      }
      catch(Throwable t) {
          t.printStackTrace();
          return 2;
      }
    }
    public int signOffEx() {
        debug0("dsSetupApplet - signOff");
      try {
          if(dsSetupPlatform.run(this, "signoff"))
              return 0;
          error("dsSetupPlatform.run() failed");
          return 1; 
      }
      catch(Throwable t) {
          t.printStackTrace();
          return 2;
      }
    }
    public int uninstallEx() {
        debug0("dsSetupApplet - uninstall");
        try {
            if(dsSetupPlatform.run(this, "uninstall"))
                return 0; 
            error("dsSetupPlatform.run() failed");
            return 1;  
        }
        catch(Throwable t) {
            t.printStackTrace();
            return 2;
        }
    }
    public int setPleaseWaitTimeout(String timeout) {
        debug0("dsSetupApplet - pleaseWaitTimeout: " + timeout);
        m_pleaseWaitTimeout = timeout;
        return 0;
    }
    public int setProxy(String proxy) {
          debug0("dsSetupApplet - setProxy: " + proxy);
          m_proxy = proxy;
          return 0;
    }
    /**
     * The debug line prints the array reference, not its elements.
     */
    public int setActionParams(Object[] params) { 
        debug0("dsSetupApplet - setActionParams: " + params);
        m_actionParams = params;
        return 0;
    }
    /**
     * Returns null until a parameterised runApp call gets a response.
     */
    public String getActionResponse() {
        debug0("dsSetupApplet - getActionResponse: " + m_actionResponse);
        return m_actionResponse;
    }
    @Override
    boolean skipLiveConnect() {
        // With no applet, this returns false.
        if(applet==null)
            return false;
        String documentBase = applet.getDocumentBase().toString();
        // A logout page or an uninstall query means no LiveConnect. For example,
        // ".../setup?uninstall=1" matches the second test.
        if(documentBase!=null && documentBase.indexOf("p=logout")>-1)
            return true;
        if(documentBase!=null && documentBase.indexOf("?uninstall=")>-1)
            return true;
        return false;
    } 
    /**
     * Keeps only the first line of the file as m_preauth. The result is 0 when m_preauth is
     * non-null afterwards, -1 when it is null (as for an empty file), and 2 when no reader was
     * made.
     */
    private int readCookieFile(String fname) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(fname);
            if(fr!=null)
                br = new BufferedReader(fr);
            if (br == null) { /* cannot open */
                
                error("Error opening the cookie file " + fname);
                return 2;
            }
            String c = br.readLine();
            if (c == null) {
                error("Error reading from " + fname);
            }
            m_preauth = c;
            br.close();
            fr.close();
        } catch (IOException ioe) {
            error("Error ioe: " + ioe);
            try {
                if (br != null) br.close();
                if (fr != null) fr.close(); 
            } catch (Exception ee) {
                error("Error e: " + ioe);
            }
        }
        if (m_preauth == null) { /* error */
            return -1;
        }
        return 0;
    }       
    private void removeCookieFile(String fname) {
        File f = new File( fname ); 
        try {
            // Any exception from the delete is ignored, so the caller gets no report of a failure.
            f.delete();
        } catch(Exception e) {
            ;
        }
    }    
    private String getCookieString() { 
        // Values shorter than 5 characters, including the empty string, produce null, and
        // getPreauthCookieEx then skips the eval.
        if (m_preauth == null || m_preauth.length() < 5) {
        return null;
        }
        GregorianCalendar calendar = new GregorianCalendar(); 
        // Locale.US keeps the month abbreviations in English whatever the default locale, and the
        // GMT zone puts the expiry in GMT.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        // cookie expires five years from now
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+5);
        String exp = df.format(calendar.getTime()); 

        StringBuffer sb = new StringBuffer();  
        // For m_preauth "a=bcd" this builds: document.cookie =
        // 'a=bcd;path=/dana-na/;expires=<dd-MMM-yyyy HH:mm:ss> GMT;secure';
        sb.append("document.cookie = '").append(escapeJsString(m_preauth)).append(";")
            .append("path=/dana-na/;expires=").append(exp).append(";secure';");

        return sb.toString();
    }
    private static String escapeJsString(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    public int getPreauthCookieEx() { 
        debug0("dsSetupApplet - getPreauthCookie");
        try {
            if(dsSetupPlatform.run(this, "getPreauthCookie")==false) {
                error("dsSetupPlatform.run() failed");
                return 1;
            }
            String response = getResponse();
            // The response is a sequence of newline-separated lines; only the first occurrence of
            // the key is used.
            int i = response.indexOf("getPreauthCookie=");      
            /* output parameters from applet*/
            if(i<0) { // something wrong
                debug0("getPreauthCookieEx() getPreauthCookie= not found in response ," + response);
                // A missing key still counts as success, and m_preauth is left as it was.
                return 0;
            }
            // The '=' found here is the one ending the key itself, so the value may contain
            // further '='. For "getPreauthCookie=DSPREAUTH=abc\n", the result is "DSPREAUTH=abc".
            int start = response.indexOf('=',i) + 1;
            int end = response.indexOf('\n',start);
            String cookie;
            debug0("getPreauthCookieEx() start=" + start + ", end=" + end);
            // indexOf returns -1 when there is no trailing newline, and then the rest of the
            // response is taken.
            if (end > 0) {
                cookie = response.substring(start, end);
            } else {
                cookie = response.substring(start);
            }
            m_preauth = cookie; 
            debug0("m_preauth = " + m_preauth);
            String jsStr = getCookieString();
            debug0("jsStr= " + jsStr);
            if (jsStr != null) { 
                // If the window still cannot be obtained, eval throws, the exception is caught
                // below, and the method returns 2.
                if (m_browser == null) initLiveConnect(); 
                m_browser.eval(jsStr); 
            } 
            return 0; 
        }
        catch(Throwable t) {
            t.printStackTrace();
            error("getPreauthCookieEx: " + t);
            return 2;
        } 
    }
    public int setPreauthCookieEx() {
        debug0("dsSetupApplet - setPreauthCookie");
        // Rereading document.cookie picks up cookies the page set after the cache was filled.
        // m_preauth becomes "" when DSPREAUTH is absent.
        m_cookies = ""; // clear cache
        m_preauth = getCookie("DSPREAUTH"); // use DSPREAUTH
        debug0(m_preauth);
        try {
            if(dsSetupPlatform.run(this, "setPreauthCookie"))
                return 0; 
            error("dsSetupPlatform.run() failed");
            return 1;            
        }
        catch(Throwable t) {
            t.printStackTrace();
            return 2;
        }
    }
    public int removePreauthCookieEx() {
        debug0("dsSetupApplet - removePreauthCookie");
        try {
            if(dsSetupPlatform.run(this, "removePreauthCookie"))
                return 0;
            error("dsSetupPlatform.run() failed");
            return 1; 
        }
        catch(Throwable t) {
            t.printStackTrace();
            return 2;
        }
    }   
    public int waitPreauthCookieEx() { 
        debug0("dsSetupApplet - waitPreauthCookie");
        // Unlike setPreauthCookieEx, this reads from the existing cookie cache without clearing it
        // first.
        m_preauth = getCookie("DSPREAUTH");
        debug0(m_preauth);
        try { 
            if(dsSetupPlatform.run(this, "waitPreauthCookie"))
                return 0;
            error("dsSetupPlatform.run() failed");
            return 1; 
        }
        catch(Throwable t) {
            t.printStackTrace();
            return 2;
        }
    }
    public int signOffFromHostEx() {
        debug0("dsSetupApplet - signOffFromHost"); 
        try {
            if(dsSetupPlatform.run(this, "signOffFromHost"))
                return 0; 
            error("dsSetupPlatform.run() failed");
            return 1; 
        }
        catch(Throwable t) {
            t.printStackTrace(); 
            return 2;
        }
    }
    public int retrieveData() { 
        debug0("dsSetupApplet - retrieveData");
        try {
            if(dsSetupPlatform.run(this, "retrieveData"))
                return 0;
            error("dsSetupPlatform.run() failed");
            return 1; 
        }
        catch(Throwable t) {
            t.printStackTrace();
            return 2;
        }
    }

    /**
     * Validate param
     */
    boolean validateParameter(String name, String value) {
        // Empty or null values, the redirect URL parameters, user-agent parameters and any name
        // beginning with "parameter" are accepted without checking. Every other value must avoid
        // ".." and use only letters, digits (any Unicode letter or digit counts) or the listed
        // separators. For example, "C:\dir\x_1" passes, "a..b" fails, and "x&y" fails at '&'.
        if (value == null || value.length() < 1) { 
            return true;
        }
        if (name.equalsIgnoreCase("StartSessionReDir")) { /* URL */
            return true;
        }
        if (name.equalsIgnoreCase("UninstallReDir")) { /* URL */
            return true;
        }
        if (name.equalsIgnoreCase("ReDirURL")) { /* URL */
            return true;
        }
        if (name.toLowerCase().startsWith("parameter")) { /* URL */
            return true;
        }
        if (name.equalsIgnoreCase("UserAgent")) { 
             return true;
        }
        if (name.equalsIgnoreCase("HTTP_USER_AGENT")) { 
             return true;
        }
        /* reject: .. */ 
        if (value.indexOf("..") >= 0) {
            debug0("Error: invalid string found: ..");
            return false;
        }
        /* only accept alphanumerical characters and a few separators */
        char c;
        for (int i = 0; i < value.length(); i++) {
            c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) { 
            } else if   ( 
                c == ' ' ||
                c == ';' ||
                c == '.' ||
                c == ',' ||
                c == '=' ||
                c == '/' ||
                c == '\\'||
                c == '_' ||
                c == '-' ||
                c == ':'
            ) { 
            } else { 
                debug0("Error: invalid char found: " + c);
                return false;
            }
        }
        return true;
    }

    /**
     * A rejected value throws rather than returning null, so the caller's whole try block stops.
     * In runApp this skips the request and goes straight to its catch.
     */
    @Override
    String getParameter(String name)
        throws Exception { 
        if(applet==null)
            return null;
        String ret = applet.getParameter(name);
        /* check ret to prevent attack */
        if (validateParameter(name, ret) == false) {
            debug0("Invalid parameter: " + name + "=" + ret);
            throw new Exception("Invalid parameter: " + name + "=" + ret); 
        }
        return ret;
    }
    
    AppletContext getAppletContext() {
        // Returns null when initialize has not set the applet; getCodeBase below does the same.
        if(applet==null)
            return null;
        return applet.getAppletContext();
    }    
    URL getCodeBase() {
        if(applet==null)
            return null;
        return applet.getCodeBase();
    }   
    public void initLiveConnect() {
      try {
        // Only the missing handles are fetched, so repeated calls are cheap. If getWindow fails,
        // the exception is logged here and the handles stay null, so callers must check again.
        if(m_browser==null)
          m_browser = JSObject.getWindow(applet);
        if(m_document==null)
          m_document = (JSObject) m_browser.getMember("document");
        // getCookie("") returns the whole cookie string. Because both handles are set by this
        // point, it reads document.cookie without calling back into this method.
        if(m_cookies.length()==0 && m_browser!=null && m_document!=null)
          m_cookies = getCookie(""); 
        
      }
      catch(Throwable t) {
          t.printStackTrace();
          error("initLiveConnect: " + t);
      }
      debug0("browser: " + (m_browser!=null) + 
             ", document: " + (m_document!=null) + 
             ", cookies: " + (m_cookies!=null && !"".equals(m_cookies)));
    }
    public void notifyAppletReady() {
      if(skipLiveConnect()) {
        debug0("dsSetupAppletImpl::notifyAppletReady(), skipLiveConnect() == true, return");
        return;
      }
      try {
        if( m_browser==null || m_document==null )
            initLiveConnect(); 
        // Sets the page global dsSetupAppletReady to 1, which page script can poll to learn the
        // applet is usable.
        m_browser.eval("dsSetupAppletReady = 1;");
      }
      catch(Exception e) {
          e.printStackTrace();
          error("notifyAppletReady: " + e);
          return;
      }
      debug0("Setup Applet ready ...");
    }
    /**
     * The result includes the key. For example, with cookies "a=1; DSPREAUTH=xyz; b=2" and key
     * "DSPREAUTH" the result is "DSPREAUTH=xyz". An empty key returns the whole string. The result
     * is "" when the key is not found, the cookie is unset or an error occurs.
     */
    @Override
    public String getCookie(String key) {
        String cookie = "";
      try {
          
        // The document is queried only while the cache is empty; after that, lookups use the
        // cached string.
        if(m_cookies.length()==0) {
          if( m_browser==null || m_document==null )
            initLiveConnect(); 
          if(m_document!=null)
            m_cookies = (String) m_document.getMember("cookie");
        }
        if(m_cookies==null || m_cookies.length()<=0) {
            debug0("cookie not set");
        } 
        else {
            if(key.length()>0) {
                int index = m_cookies.indexOf(key + "=");
                if(index>=0) {
                    int end = m_cookies.indexOf(";",index);
                    if(end<0)
                        end = m_cookies.length();
                    cookie = m_cookies.substring(index, end);
                }
                else {
                    debug0(key + " not found in cookie:" + m_cookies);
                }
            } 
            else { // return whole cookie
                cookie = m_cookies;
            }
        }
      } catch( Throwable t ) {
        t.printStackTrace();
      }  
      return cookie;
    }
    /**
     * The file is loaded again on every call. A key absent from a readable file returns null
     * without logging, while an unreadable file is logged and also yields null.
     */
    String getProperty(String key, String fileName) {
        String ret = null; 
        try {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(fileName)) {
                properties.load(in);
            }
            ret = properties.getProperty(key);
        } catch(Exception e) {
              e.printStackTrace();
              error( key + " not found in " + fileName );
        }                                       
        return ret;
    }        
    @Override
    String getUrl() {
        return applet.getDocumentBase().toString();
    }
    @Override
    String getCertHash() 
        throws Exception {
        // The CertHash value goes through the same validation as other parameters, so an invalid
        // value throws.
        return getParameter("CertHash") ;
    }
    @Override
    String getProxy() {
        return m_proxy;
    }
    public boolean runApp(String action) {
      // On non-Mac systems, a PulseSetup.stop file in the setup directory ends the run before any
      // request is sent.
      if (!isMacPlatform()) { // not macintosh, check terminate token
        String stopFile = getSetupDirectory() + File.separator + "PulseSetup.stop";
        File file = new File(stopFile);
        if(file.exists()) {
           debug0(stopFile + " is present, quitting");
           return false;
        }
      }
      boolean ret = false;
      debug0("Properties:");
      Properties props = System.getProperties();
      debug0(props.toString()); 
      debug0("java.version="      + System.getProperty("java.version"));
      debug0("java.vendor="       + System.getProperty("java.vendor"));
      debug0("java.home="         + System.getProperty("java.home"));
      debug0("java.io.tmpdir="    + System.getProperty("java.io.tmpdir"));
      debug0("os.name="           + System.getProperty("os.name"));
      debug0("os.arch="           + System.getProperty("os.arch"));
      debug0("os.version="        + System.getProperty("os.version"));
      debug0("user.name="         + System.getProperty("user.name"));
      debug0("user.home="         + System.getProperty("user.home"));
      debug0("user.dir="          + System.getProperty("user.dir"));
      String setupAction = action;
      try {
        String pn = getParameter("ProductName");
        String pm = getParameter("ProductManifest");
        // At least one of ProductName or ProductManifest must be non-empty.
        if((pn==null || pn.length()<1) && (pm==null || pm.length()<1)) {
            error("ProductName and ProductManifest not defined");
            return false;
        }
        // The cookie cache is refreshed before the request, unless this is a logout or uninstall
        // page.
        if(!skipLiveConnect())
            m_cookies = getCookie(""); 
        // An explicit action argument wins over the Action parameter, and startSession is used
        // when neither gives one.
        if(setupAction==null) {
            debug0("Action is null, get from parameter.");
            setupAction = getParameter("Action");
            if(setupAction==null) {
                debug0("Action parameter not set, default to startSession.");
                setupAction = "startSession";
            }
        }
        boolean callAction = (m_actionParams!=null && m_actionParams.length>0);
        if(callAction) {
            // For action "foo" and params {"a", 3}, the action sent is "foo|a|3".
            StringBuffer sb = new StringBuffer().append(setupAction);
            for(int i=0; i<m_actionParams.length; i++) {
                sb.append("|").append(m_actionParams[i]);
            }
            m_actionResponse = null;
            setupAction = sb.toString();
        }
        debug0("Action=" + setupAction);
        // The request carries the action together with the cached cookies. If invoke fails, the
        // page gets the failure status and no redirect happens.
        String content = prepareSendData(setupAction, m_cookies); 
        if(invoke(m_host, content)==false) { 
            dsJuniperSetupReady(kJuniperSetupReadyFailed);
            return false;
        }
        String response = getResponse();
        debug0("setupClient.getResponse()=" + response);
        // A parameterised action succeeds once any response arrives; other actions need
        // DSSETUP_RETURN_CODE=0 in the response.
        if(callAction) { // call action
            m_actionResponse = response;
            m_actionParams = null;
            ret = true;
        } 
        else if(response.indexOf("DSSETUP_RETURN_CODE=0")!=-1) {
            ret=true;
        }
        String redirect = null;
        // A parameterised action contains "|", so for example "uninstall|x" fails this test and
        // uses StartSessionReDir.
        if(setupAction!=null && setupAction.equalsIgnoreCase("uninstall")) {
            redirect = getParameter("UninstallReDir");
            debug0("UninstallReDir=" + redirect);
        }
        else {
            redirect = getParameter("StartSessionReDir"); 
            debug0("StartSessionReDir=" + redirect);
        }
        String callSessionStarted = getParameter("callSessionStarted");
        // When callSessionStarted is "1" and the page's sessionStarted call succeeds, the page
        // handles navigation and the redirect is dropped.
        if(callSessionStarted!=null && callSessionStarted.equals("1")) {
            if(callSessionStarted()) // redirect is handled by sessionStarted
                redirect = null;
        }
        if(redirect!=null && redirect.length()>0) {
            if(redirect.charAt(0)!='/') // append slash
                redirect = "/" + redirect;
            String url = "https://" + m_host + redirect;
            debug0("Redirect to " + url);
            URL redirect_url = new URL(url);
            getAppletContext().showDocument(redirect_url,"_self");
        }
      }
      catch( Throwable t ) {
        t.printStackTrace();
      }
      dsJuniperSetupReady(kJuniperSetupReadyEnded);
      debug0("runApp(" + setupAction + ") = " + ret);
      return ret;
    }
        
    @Override
    boolean dsJuniperSetupReady(int status) { 
        try {
            debug0("calling setupAppletReady: " + status);
            if((System.getProperty("java.vendor")).indexOf("Microsoft") > -1) {
                debug0("setupAppletReady msjvm, skip");
                return false;
            }
            if(m_browser==null)
                initLiveConnect();
            if (m_browser==null) {
                 debug0("setupAppletReady failed, m_browser == null");
                 return false;
            }  
            String js = "dsJuniperSetupReady=" + status + ";";
            debug0("setupAppletReady calling m_browser.eval(" + js + ")");
            m_browser.eval(js); 
        }
        catch(Exception e) {
          e.printStackTrace();
          return false;
        }
        return true;
    } 
    /**
     * Calls the page function sessionStarted with no arguments. It returns true only when that
     * call completes without an exception.
     */
    private boolean callSessionStarted() {
        if(m_browser!=null) {
            try {    
                Object[] args = new Object[] {};
                debug0("calling sessionStarted");
                m_browser.call("sessionStarted", args); 
                return true;
            }
            catch(Exception e) {
                debug0("Failed to call sessionStarted: " + e);
                return false;
            }
        }
        else {
            debug0("No window object, can't call sessionStarted");
        }
        return false;
    }
}
