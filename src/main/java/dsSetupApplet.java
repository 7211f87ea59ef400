/*
 * Exposes VPN session and preauth-cookie actions to page script through an applet whose work is
 * delegated to dsSetupAppletImpl. init reads the applet parameters and then takes one of three
 * paths: a test-page redirect, starting the session at once (AutoStart), or starting a helper
 * thread for script calls. In the helper-thread case, every script-facing method goes through the
 * synchronized invokeCall. invokeCall hands the action name to the helper thread via g_action and
 * the jsEventObject handshake, blocks on jsEventDoneObject, and then returns the shared returnval.
 * destroy reuses the same handshake with quitThread to stop the thread before calling
 * dsSetupPlatform.onDestroy.
 */
import java.applet.Applet;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Title: dsSetupApplet</p>
 *
 * <p>Description: This applet provides AnyConnect VPN setup along with preauth cookie actions
 *                 that can be invoked from Javascript.</p>
 */
public class dsSetupApplet extends Applet {
    /**
     * Only prints the class name; the applet's work starts in init, not here.
     */
    public static void main(String[] args) {
        System.out.println("dsSetupApplet");
    }

    /**
     * Defaults to true, and only an AutoStart parameter of exactly "false" clears it; this decides
     * whether a helper thread exists and whether destroy runs the shutdown handshake.
     */
    private boolean autoStart = true;
    /**
     * Stays null unless init takes the non-AutoStart path; invokeCall polls it and falls back to
     * running the action on the caller's thread while it is null.
     */
    private Thread jsHelperThread = null;

    // JS event object. Notifying this object unblocks the jsHelperThread
    private Object jsEventObject = new Object();
    // jsEventDoneObject is notified by jsHelperThread when it finishes performing an
    // action. The JS thread blocks by calling jsEventDoneObject.wait().
    private Object jsEventDoneObject = new Object();
    // This lock object is used by the jsHelperThread and the JS thread. The JS thread
    // waits on jsThreadLock by calling jsThreadLock.wait(). The jsHelperThread notifies the
    // jsThreadLock object when it is ready to be called.
    private Object jsThreadLock = new Object();
    // Used by JS. true means that jsHelperThread is ready
    private boolean jsThreadReady = false;
    // Used to block the jsHelperThread on the jsEventObject. true indicates that
    // a JS call has happened.
    private boolean jsCalled = false;
    // Used to signal jsHelperThread to quit.
    private boolean quitThread = false;
    /**
     * Shared result slot written by performAction on whichever thread runs it, and read by
     * invokeCall after the done wait.
     */
    private int returnval = 0;
    // Set when jsEventDoneObject is notified. This is to prevent the possibility that the jsHelperThread
    // notifies the jsEventDoneObject before the JS thread waits on it.
    private boolean jsEventDone = false;

    /**
     * Action name handed from invokeCall to the helper thread under the jsEventObject lock; the
     * helper resets it to null after running it.
     */
    private String g_action = null;
    // All the actions that this applet supports.
    private final String STARTSESSION = "startSession";
    private final String UNINSTALL = "uninstall";
    private final String SIGNOFF = "signOff";
    private final String GETPREAUTHCOOKIE = "getPreauthCookie";
    private final String SETPREAUTHCOOKIE = "setPreauthCookie";
    private final String WAITPREAUTHCOOKIE = "waitPreauthCookie";
    private final String REMOVEPREAUTHCOOKIE = "removePreauthCookie";
    private final String INVOKEMETHOD = "invokeMethod";
    /**
     * No public method maps to this action, so it is reachable only through
     * invokeMethod("signOffFromHost").
     */
    private final String SIGNOFFFROMHOST = "signOffFromHost";
    private final String RETRIEVEDATA = "retrieveData";

    private dsSetupAppletImpl appletImpl = new dsSetupAppletImpl();
    /**
     * Becomes 1 only on the non-AutoStart path, after notifyAppletReady; it stays 0 with AutoStart
     * or on the test page.
     */
    private int appletReady = 0;
    private String host = "";

    // Enable debug logging. Initialized with the value for the parameter "enable_logging" in init()
    private String enableLogging = null;
    // used to format the date timestamp in debug logs.
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");


    @Override
    public void init() {
        // Set the enableLogging parameter indicating whether debug messages will be displayed.
    	// 0 - disable logging.
        enableLogging = getParameter("enable_logging");
        // A missing parameter turns logging on; only the exact value "0" disables it in debug0, so
        // a value such as "yes" also enables it.
        if (null == enableLogging) {
            enableLogging = "1";
            debug0("enable_logging not set, default to 1.");
        }

    	debug0("*************************************************************************************************");
    	debug0("**********************************dsSetupApplet::init()******************************************");
    	debug0("*************************************************************************************************");


        // The code base host is used to build the https redirect URL for the test page.
        host = getCodeBase().getHost();

      	// test tag<applet..>
    	String testPage = getParameter("TestJavaApplet");
    	// Only the exact value "true" triggers this path. init then returns early, so autoStart
    	// stays true, appletImpl is never initialized and no helper thread starts; destroy later
    	// returns at once.
    	if(null != testPage && testPage.equals("true") ){

    		try {
    			//
    			// use jre applet context to redirect
    			//
    			String url = "https://"+host;
    			// the redirection can be formed like:
    			// "/path/page.html"
    			String redirect = getParameter("ReDirectUrl");
        		if( null != redirect && redirect.length() > 0 && redirect.charAt(0) != '/' ) {
    				redirect = "/"+redirect;
    			}
        		if (null != redirect) {
        			url = url + redirect;
        		}
    			debug0("redirect to "+url);
    			// A malformed URL or a failure in showDocument is caught and printed, and init
    			// still returns without action.
    			URL tURL = new URL(url);
    			getAppletContext().showDocument(tURL, "_self");
    		} catch(Exception e) {
    			e.printStackTrace();
    		}

    		debug0("This is a test page, return w/o action");
    		return;
    	}


        String autoStartValue = getParameter ("AutoStart");
        // Comparing from the literal side tolerates null and is case-sensitive, so "FALSE" keeps
        // autoStart on.
        if ("false".equals (autoStartValue)) {
            autoStart = false;
        }

        // appletImpl is initialized before either branch below uses it.
        appletImpl.initialize (this, enableLogging);

        // If autoStart is true, start the VPN session now. Otherwise start the helper thread
        // and notify Javascript that the applet is ready to be called.
        if (autoStart) {
            debug0("[init] ******************Auto Start*****************************");
            appletImpl.startSessionEx(); // Initiate VPN connection.
        }
        else {
            // Go on waiting for Javascript to call us accordingly.
            debug0("[init] ******************Waiting for JS call********************");
            // Start thread to block on JS events
            jsHelperThread = new dsJSThread ();
            // jsHelperThread is assigned before start, so script calls made after the ready
            // notification find it non-null.
            jsHelperThread.start ();

            appletImpl.notifyAppletReady();
            appletReady =  1;
        }
        debug0("[init] setup applet initialized");
    }


    @Override
    public void destroy ()
    {
    	// In AutoStart mode there is no helper thread to stop, and dsSetupPlatform.onDestroy is
    	// not called on this path.
    	if(autoStart){
    		debug0("[destroy] (autoStart) setup applet destroyed");
    		return;
    	}

        // Start the shutdown sequence for jsHelperThread
        synchronized (jsEventObject) {
            // jsEventDone is cleared under the same lock so the wait below blocks until the
            // helper's quit branch sets it to true.
            quitThread = true;
            jsEventDone = false;
            jsEventObject.notify ();
        }
        if (false == jsEventDone) {
            synchronized (jsEventDoneObject) {
                // The re-check under the lock matters because the helper sets jsEventDone inside
                // this lock; a notify that has already happened is not waited for again.
                if (false == jsEventDone) {
                    try {
                        jsEventDoneObject.wait ();
                    } catch (InterruptedException ex) {
                        error ("[destroy] jsEventDoneObject.wait() - interrupted");
                    }
                }
            }
        }
        // Runs once the helper has signalled that it quit, or after the wait was interrupted.
        dsSetupPlatform.onDestroy(this);
        debug0("[destroy] setup applet destroyed");
    }

    //=============================================================================
    // All methods that can be invoked from Javascript
    //=============================================================================

    // Return 1 if the applet has been initialized and is currently ready
    public int isReady(){
        return appletReady;
    }

    public int startSession () {
        return this.invokeCall (this.STARTSESSION);
    }

    public int uninstall() {
        return this.invokeCall (this.UNINSTALL);
    }

    public int  signOff () {
        return this.invokeCall (this.SIGNOFF);
    }

    public int  setPreauthCookie () {
        return this.invokeCall (this.SETPREAUTHCOOKIE);
    }

    public int getPreauthCookie () {
        return this.invokeCall (this.GETPREAUTHCOOKIE);
    }

    /**
     * The timeout string is handed to appletImpl before the action is queued, so
     * waitPreauthCookieEx on the helper thread sees it.
     */
    public int waitPreauthCookie (String param) {
        appletImpl.setPleaseWaitTimeout (param);
        return this.invokeCall (this.WAITPREAUTHCOOKIE);
    }

    public int removePreauthCookie () {
        return this.invokeCall (this.REMOVEPREAUTHCOOKIE);
    }

    public String retrieveData (String path) {
        Object[] params = new Object [1];
        params[0] = path;
        appletImpl.setActionParams (params);
        // The int result is discarded; the returned string comes from getActionResponse, read
        // after the helper has finished retrieveData.
        this.invokeCall (this.RETRIEVEDATA);
        return appletImpl.getActionResponse ();
    }

    public int invokeMethod (String methodName, String methodParams) {
        // The method params are currently ignored; the method name is performed as an action.
        return this.invokeCall (methodName);
    }

    public String getVendor () {
    	String vendor = "";
    	try {
            // Under a security manager getProperty can throw SecurityException; an empty string is
            // then returned.
            vendor = System.getProperty ("java.vendor");
        }
        catch (Exception ex) {
            error ("Error getting java.vendor: " + ex);
        }
        debug0("java.vendor: "+vendor );
        return vendor;
    }

    public String getVersion () {
    	String version = "";
    	try {
            version = System.getProperty("java.version");
        }

        catch (Exception ex) {
            error ("Error getting java.version: " + ex);
        }
        debug0("java.version: "+version );
        return version;
    }


    //=============================================================================
    // 
    // All JS->JAVA methods are routed through the helper thread jsHelper
    // 
    //=============================================================================

    private int performAction (String action) {
        // Dispatch uses exact, case-sensitive string matches. An unmatched name, including null,
        // logs an error and yields -1.
        if (this.STARTSESSION.equals (action)) {
            returnval = appletImpl.startSessionEx ();
        }
        else if (this.UNINSTALL.equals (action)) {
            returnval = appletImpl.uninstallEx ();
        }
        else if (this.SIGNOFF.equals (action)) {
            returnval = appletImpl.signOffEx ();
        }
        else if (this.GETPREAUTHCOOKIE.equals (action)) {
            returnval = appletImpl.getPreauthCookieEx ();
        }
        else if (this.SETPREAUTHCOOKIE.equals (action)) {
            returnval = appletImpl.setPreauthCookieEx ();
        }
        else if (this.WAITPREAUTHCOOKIE.equals (action)) {
            returnval = appletImpl.waitPreauthCookieEx ();
        }
        else if (this.REMOVEPREAUTHCOOKIE.equals (action)) {
            returnval = appletImpl.removePreauthCookieEx ();
        }
        else if (this.SIGNOFFFROMHOST.equals (action)) {
            returnval = appletImpl.signOffFromHostEx ();
        }
        else if (this.RETRIEVEDATA.equals (action)) {
            returnval = appletImpl.retrieveData ();
        }
        else {
            error ("invalidAction: " + action);
            returnval = -1;
        }
        debug0("returnval = " + returnval);
        return returnval;
    }

    public void error (String errorMsg) {
        System.err.println("ERROR: " + errorMsg);
    }

    public void debug0 (String debugMessage)
    {
    	// If enableLogging is 0 then disable logging.
    	if (null == enableLogging || enableLogging.equals("0"))
    	{
    		return;
    	}

        // Reached only when logging is enabled; the message is appended directly after the closing
        // bracket, with no separator.
        Date currentDate = new Date ();
        String timestamp;
        synchronized (dateFormat) {
            timestamp = dateFormat.format (currentDate);
        }
        System.out.println (timestamp + " " + getClass().getName()
        		+ " [Thread: " + Thread.currentThread().getName()+ "]"
        		+ debugMessage);

    }

    /**
     * Synchronizing on the applet keeps at most one script call in flight, so a second caller
     * blocks until the first returns. The loop polls at most 30 times 100 ms, about 3 seconds, for
     * the helper thread.
     */
    synchronized int invokeCall (String action) {
    // Wait up to 3 seconds for the helper thread to be created.
    	int i;
        for (i = 0; i < 30; i++)
        {
        	if ( jsHelperThread != null)
        	{
        		break;
        	}
        	else
        	{
        		debug0 ("[invokeCall] waiting for thread to initialize");
        	}
            try
            {
                Thread.sleep (100); // sleep 100 ms.
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // In AutoStart mode jsHelperThread stays null, so each call waits the full 3 seconds and
        // then runs on the calling thread.
        if ( jsHelperThread == null)
        {
        	// No helper thread, perform the action directly.
        	debug0 ("[invokeCall] WARNING: thread is not ready, perform action directly");
        	return performAction(action);
        }

        debug0 ("[invokeCall] checking whether the js helper thread is ready");

        // Waits until the helper sets jsThreadReady at the top of its loop; the outer while
        // re-checks after an interrupted or early return from wait.
        while (false == jsThreadReady) {
            synchronized (jsThreadLock) {
                if (false == jsThreadReady) {
                    try {
                        debug0 ("[invokeCall] Waiting for the js helper thread to be ready");
                        jsThreadLock.wait ();
                    } catch (InterruptedException ex) {
                        debug0 ("[invokeCall] js helper thread is ready");
                    }
                }
            }
        }
        debug0 ("[invokeCall] notifying the helper thread to start");

        // Setting the flags and notifying under jsEventObject means the helper, which checks
        // jsCalled under the same lock before waiting, cannot miss this call.
        synchronized (jsEventObject) {
            jsCalled = true;
            jsEventDone = false;
            this.g_action = action;
            jsEventObject.notify ();
        }

        debug0 ("[invokeCall] waiting for helper thread to finish");

        // Same double-checked wait as in destroy; the helper sets jsEventDone under
        // jsEventDoneObject, so an already finished action is not waited for.
        if (false == jsEventDone) {
            synchronized (jsEventDoneObject) {
                try {
                    if (false == jsEventDone) {
                        debug0 ("[invokeCall] Waiting for the js helper thread to finish performing the requested action");
                        jsEventDoneObject.wait ();
                    }
                } catch (InterruptedException ex) {
                    debug0 ("jsEventDoneObject.wait() - interrupted");
                }
            }
        }
        return returnval;
    }

    /**
     * Loops until told to quit: it announces readiness, waits for a call or a quit request, runs
     * the action, then signals completion.
     */
    class dsJSThread extends Thread {
        @Override
        public void run () {
            while (true) {
                // Readiness is re-announced every round, so an invokeCall blocked on jsThreadLock
                // proceeds once the previous action is complete.
                jsThreadReady = true;
                synchronized (jsThreadLock) {
                    jsThreadLock.notify ();
                }
                // The outer loop absorbs interrupts and wakeups, re-checking both flags under the
                // lock before each wait.
                while (!jsCalled && quitThread == false) {
                    try {
                        synchronized (jsEventObject) {
                            if (jsCalled == false && quitThread == false) {
                                debug0 ("[jshelper] Waiting for a js call");
                                jsEventObject.wait ();
                            }
                        }
                    } catch (InterruptedException ex) {}
                }
                // A quit request is honored before any pending action runs. Setting jsEventDone
                // releases destroy's wait.
                if (quitThread == true) {
                    debug0 ("[jshelper] Quitting");
                    synchronized (jsEventDoneObject) {
                        jsEventDoneObject.notify ();
                        jsEventDone = true;
                    }
                    return;
                }
                // g_action and jsCalled are reset before the done signal, so the next invokeCall
                // starts from a clean state.
                jsThreadReady = false;
                performAction (g_action);
                g_action = null;
                jsCalled = false;
                synchronized (jsEventDoneObject) {
                    jsEventDoneObject.notify ();
                    jsEventDone = true;
                }
            }
        }
    }
}
