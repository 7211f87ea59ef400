/*
 * Drives the applet through BrowserPage: each test edits the page params loaded from
 * stubs/page.properties, runs a list of calls, and checks what the page printed (showDocument
 * lines, eval scripts and "name -> result" answers) and the files left under SetupClient in a
 * temporary folder. setUp points java.io.tmpdir at that folder and turns logging off, and tearDown
 * puts back the tmpdir and the default locale, since tests change both JVM-wide values. A few
 * tests skip the page run and build a dsSetupAppletImpl through hosted() to call its helpers
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

// The applet's jobs (shared/JOBS.md) and the rules they rest on, through dsSetupApplet as the page
// stand-in (stubs/BrowserPage) hosts it and the setup extension's stand-in answers it.
public class dsSetupAppletTest {
    /**
     * The exact line that BrowserPage.showDocument prints for the home page with target _self;
     * tests compare whole lines, so that print format and this constant must stay in step.
     */
    private static final String HOME = "showDocument https://localhost/dana/home/index.cgi _self";

    /**
     * Each test gets a fresh empty directory that is deleted afterwards, so state files from one
     * test never show up in another.
     */
    @Rule
    public TemporaryFolder setupDir = new TemporaryFolder();
    // a lost wake-up between the page's thread and the helper thread hangs a call
    @Rule
    public Timeout timeout = Timeout.seconds(20);
    /**
     * Holds the JVM's tmpdir from before the test so tearDown can restore it; system properties
     * outlive the test and would otherwise point later tests at a deleted folder.
     */
    private String tmpdir;
    /**
     * JUnit builds a new instance for every test, so this is the default locale as it stood before
     * that test; getPreauthCookieSetsItInThePage changes it.
     */
    private Locale locale = Locale.getDefault();
    private Properties page = new Properties();

    @Before
    public void setUp() throws Exception {
        try (InputStream in = new FileInputStream("stubs/page.properties")) {
            page.load(in);
        }
        // Forces logging off whatever page.properties says, so no log output from the applet gets
        // mixed into the run.
        page.setProperty("enable_logging", "0");
        tmpdir = System.getProperty("java.io.tmpdir");
        // Must happen before any run so that everything the applet writes lands in setupDir, which
        // state() and the existence checks rely on.
        System.setProperty("java.io.tmpdir", setupDir.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
        Locale.setDefault(locale);
    }

    /**
     * A new BrowserPage per call means the printed lines of one run never carry over to the next,
     * while files in setupDir do; refusedRunsAnswerOne depends on that.
     */
    private List<String> run(String... calls) throws Exception {
        return new BrowserPage(page).run(calls);
    }

    /**
     * state("") is the SetupClient directory itself, used to check that a run created nothing or
     * removed everything.
     */
    private File state(String name) {
        return new File(setupDir.getRoot(), "SetupClient/" + name);
    }

    // job 1, and invoke()'s launch-and-retry: the extension's first run answers 100
    @Test
    public void autoStartRunsTheActionAndRedirects() throws Exception {
        // With AutoStart gone from the page, the test expects the applet to perform its Action on
        // load with no call made, so the redirect is the very first printed line.
        page.remove("AutoStart");
        List<String> printed = run();
        assertEquals(HOME, printed.get(0));
        assertTrue(printed.contains("eval dsJuniperSetupReady=1;"));
        assertTrue(state("PulseSetupClient.ini").exists());
        assertEquals("Host=localhost\n", new String(Files.readAllBytes(state("session").toPath())));
    }

    @Test
    public void autoStartUninstallRedirectsToUninstallReDir() throws Exception {
        page.remove("AutoStart");
        page.setProperty("Action", "uninstall");
        // The whole output is compared, so an uninstall on load must print only the redirect to
        // the welcome page and the ready flag.
        assertEquals("[showDocument https://localhost/dana-na/auth/welcome.cgi _self, eval dsJuniperSetupReady=1;]",
                run().toString());
        assertFalse(state("").exists());
    }

    // job 2
    @Test
    public void testPageOnlyRedirects() throws Exception {
        page.setProperty("TestJavaApplet", "true");
        page.setProperty("ReDirectUrl", "check.html");
        // The test page only redirects to ReDirectUrl, resolved against the document base, and
        // answers 0 to isReady without creating any state.
        assertEquals("[showDocument https://localhost/check.html _self, isReady -> 0]", run("isReady").toString());
        assertFalse(state("").exists());
    }

    // job 3
    @Test
    public void scriptedModeIsReadyAndDestroyEndsTheHelper() throws Exception {
        // Snapshot of live threads before the run, so only dsJSThread instances started by this
        // run are checked and ones left by earlier tests are ignored.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertEquals("[eval dsSetupAppletReady = 1;, isReady -> 1]", run("isReady").toString());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof dsSetupApplet.dsJSThread && !before.contains(thread)) {
                // run() has already called stop() and destroy(); the join gives the helper up to 5
                // seconds to finish before its liveness is asserted.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    // job 4
    @Test
    public void startSession() throws Exception {
        List<String> printed = run("startSession");
        assertTrue(printed.contains("startSession -> 0"));
        assertTrue(printed.contains(HOME));
        assertTrue(state("session").exists());
    }

    // job 5, and an answer without DSSETUP_RETURN_CODE=0 giving 1
    @Test
    public void signOffEndsTheSession() throws Exception {
        // The first signOff ends the session and answers 0; the second finds none left and answers
        // 1.
        List<String> printed = run("startSession", "signOff", "signOff");
        assertEquals(1, Collections.frequency(printed, "signOff -> 0"));
        assertEquals(1, Collections.frequency(printed, "signOff -> 1"));
    }

    // job 6
    @Test
    public void uninstall() throws Exception {
        List<String> printed = run("startSession", "uninstall");
        assertTrue(printed.contains("uninstall -> 0"));
        assertEquals("showDocument https://localhost/dana-na/auth/welcome.cgi _self", printed.get(printed.size() - 3));
        assertFalse(state("").exists());
    }

    // job 7
    @Test
    public void setPreauthCookieHandsOverDSPREAUTH() throws Exception {
        assertTrue(run("setPreauthCookie").contains("setPreauthCookie -> 0"));
        // setPreauthCookie writes the DSPREAUTH cookie from the page's cookie into the preauth
        // state file as a single line.
        assertEquals("DSPREAUTH=81a3f0c2d4e5\n", new String(Files.readAllBytes(state("preauth").toPath())));
    }

    // job 8
    @Test
    public void getPreauthCookieSetsItInThePage() throws Exception {
        Locale.setDefault(Locale.FRANCE); // the expiry date stays in the English form that browsers read
        List<String> printed = run("getPreauthCookie", "setPreauthCookie", "getPreauthCookie");
        // Before any cookie is handed over, the first getPreauthCookie answers 1.
        assertEquals("getPreauthCookie -> 1", printed.get(3));
        String script = printed.get(printed.size() - 2);
        assertTrue(script, script.startsWith("eval document.cookie = 'DSPREAUTH=81a3f0c2d4e5;path=/dana-na/;expires="));
        // The month must be a capital and two lowercase letters, so a French-formatted month such
        // as "janv." would fail this pattern.
        assertTrue(script, script.matches(".*expires=\\d\\d-[A-Z][a-z]{2}-\\d{4} [\\d:]{8} GMT;secure';"));
        assertEquals("getPreauthCookie -> 0", printed.get(printed.size() - 1));
    }

    @Test
    public void cookieScriptEscapesTheCookie() throws Exception {
        // The cookie value holds a single quote, a double quote, a backslash and a non-ASCII
        // letter, each of which must be escaped so the value cannot end the single-quoted script
        // string early.
        page.setProperty("cookie", "DSID=1; DSPREAUTH=a'b\"c\\d\u00e9");
        List<String> printed = run("setPreauthCookie", "getPreauthCookie");
        assertTrue(printed.toString(), printed.get(6).startsWith("eval document.cookie = 'DSPREAUTH=a\\'b\\\"c\\\\d\\u00e9;path=/dana-na/;"));
    }

    // jobs 9 and 10
    @Test
    public void waitAndRemovePreauthCookie() throws Exception {
        List<String> printed = run("waitPreauthCookie:5", "setPreauthCookie", "waitPreauthCookie:5",
                "removePreauthCookie", "waitPreauthCookie:5");
        // Keeps only the answer lines and drops redirects and evals, so the order of answers can
        // be compared exactly: no cookie gives 1, after setPreauthCookie 0, after
        // removePreauthCookie 1 again.
        List<String> results = new ArrayList<String>();
        for (String line : printed) {
            if (line.contains(" -> ")) {
                results.add(line);
            }
        }
        assertEquals("[waitPreauthCookie -> 1, setPreauthCookie -> 0, waitPreauthCookie -> 0, "
                + "removePreauthCookie -> 0, waitPreauthCookie -> 1]", results.toString());
    }

    // job 11
    @Test
    public void retrieveDataAnswersTheExtension() throws Exception {
        List<String> printed = run("startSession", "retrieveData:session", "retrieveData:nothing");
        // A known state name answers with the file's content followed by DSSETUP_RETURN_CODE=0; an
        // unknown name answers only with code 1.
        assertTrue(printed.contains("retrieveData -> Host=localhost\nDSSETUP_RETURN_CODE=0\n"));
        assertTrue(printed.contains("retrieveData -> DSSETUP_RETURN_CODE=1\n"));
    }

    // job 12, and the hand-over between the page's thread and the helper thread
    @Test
    public void invokeMethodPerformsNamedActionsAndReturnsOnUnknownOnes() throws Exception {
        List<String> calls = new ArrayList<String>();
        // Forty calls naming an unknown method must each return, not hang, and none may answer 0;
        // the Timeout rule turns a hang into a failure.
        for (int i = 0; i < 40; i++) {
            calls.add("invokeMethod:bogus,x");
        }
        calls.add("startSession");
        // The one named action ends the session, which is why the signOff after it answers 1.
        calls.add("invokeMethod:signOffFromHost,x");
        calls.add("signOff");
        List<String> printed = run(calls.toArray(new String[0]));
        assertEquals(1, Collections.frequency(printed, "invokeMethod -> 0"));
        assertTrue(printed.contains("signOff -> 1"));
    }

    // job 13
    @Test
    public void vendorAndVersion() throws Exception {
        List<String> printed = run("getVendor", "getVersion");
        assertTrue(printed.contains("getVendor -> " + System.getProperty("java.vendor")));
        assertTrue(printed.contains("getVersion -> " + System.getProperty("java.version")));
    }

    // job 14
    @Test
    public void mainPrintsTheAppletsName() {
        // System.out is swapped to capture main's output and is put back in finally, even if main
        // throws, so later tests still print to the console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            dsSetupApplet.main(new String[0]);
            dsSetupAppletImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Line separators are normalised so the expected text also matches on platforms that end
        // lines with CRLF.
        assertEquals("dsSetupApplet\ndsSetupApplet\n", printed.toString().replace(System.lineSeparator(), "\n"));
    }

    // Refused before the run: a parameter that validateParameter() rejects, no product named, the stop file
    @Test
    public void refusedRunsAnswerOne() throws Exception {
        // "a<b" fails on its character and "../x" on its "..", and both refuse the run before it
        // starts.
        page.setProperty("ProductName", "a<b");
        assertTrue(run("startSession").contains("startSession -> 1"));
        page.setProperty("ProductName", "../x");
        assertTrue(run("startSession").contains("startSession -> 1"));
        page.remove("ProductName");
        assertTrue(run("startSession").contains("startSession -> 1"));
        // With ProductName still removed, a ProductManifest is enough for startSession to proceed
        // and answer 0.
        page.setProperty("ProductManifest", "manifest.xml");
        assertTrue(run("startSession").contains("startSession -> 0"));
        // createNewFile also asserts the stop file did not already exist; with it in the tmpdir
        // root, signOff is refused.
        assertTrue(new File(setupDir.getRoot(), "PulseSetup.stop").createNewFile());
        assertTrue(run("signOff").contains("signOff -> 1"));
        // The session from the run two steps back is still there, since the refused signOff never
        // touched it.
        assertTrue(state("session").exists());
    }

    // a resource that can't be extracted gives no file, so invoke() retries and then fails
    @Test
    public void failedExtractionHandsOnNoFile() {
        // A resource that is not in the package gives null, and nothing is written to the target
        // folder.
        assertEquals(null, hosted().extractFileFromPackage("PulseExt.missing", setupDir.getRoot().getPath()));
        assertEquals(0, setupDir.getRoot().list().length);
    }

    /**
     * Wires an impl to an applet whose stub is a BrowserPage without calling init() or start(), so
     * no action runs and no helper thread starts.
     */
    private dsSetupAppletImpl hosted() {
        dsSetupApplet applet = new dsSetupApplet();
        applet.setStub(new BrowserPage(page));
        dsSetupAppletImpl impl = new dsSetupAppletImpl();
        impl.initialize(applet, "0");
        return impl;
    }

    @Test
    public void validateParameterLetsUrlsAndAgentsThrough() {
        dsSetupAppletImpl impl = hosted();
        // For URL and user-agent names the test expects any value to pass, even one with "..",
        // "<", ">" or "&".
        for (String name : new String[] {"StartSessionReDir", "UninstallReDir", "ReDirURL", "Parameter7", "UserAgent", "HTTP_USER_AGENT"}) {
            assertTrue(name, impl.validateParameter(name, "/a/../b?c=<d>&e"));
        }
        // For other names the accepted set includes letters, digits, space and ;.,=/\_-: but not
        // "&" or "..".
        assertTrue(impl.validateParameter("ProductName", "a Z9;.,=/\\_-:"));
        assertFalse(impl.validateParameter("ProductName", "a&b"));
        assertFalse(impl.validateParameter("ProductName", "a..b"));
    }

    @Test
    public void browserTypeFromParamOrUserAgent() throws Exception {
        // The default page gives firefox; a BrowserType param overrides any user agent.
        assertEquals("firefox", hosted().getBrowserType());
        page.setProperty("BrowserType", "safari");
        assertEquals("safari", hosted().getBrowserType());
        page.remove("BrowserType");
        // An empty UserAgent falls back to HTTP_USER_AGENT, where a Chrome agent counts as chrome
        // even though it also names Safari.
        page.setProperty("UserAgent", "");
        page.setProperty("HTTP_USER_AGENT", "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36");
        assertEquals("chrome", hosted().getBrowserType());
        page.setProperty("HTTP_USER_AGENT", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");
        assertEquals("ie", hosted().getBrowserType());
        page.remove("HTTP_USER_AGENT");
        // With no agent left at all, the type still comes out as ie.
        assertEquals("ie", hosted().getBrowserType());
    }

    @Test
    public void prepareSendDataBuildsTheRequest() throws Exception {
        // Per the expected text, names in DSSETUP_ALL_PARAMS without a value are left out, except
        // CertHash, which is written as "null".
        page.setProperty("DSSETUP_ALL_PARAMS", "ProductName;BrowserType;BrowserProxy;BrowserProxySettings;CertHash;Missing;StartSessionReDir");
        page.setProperty("BrowserProxy", "proxy:8080");
        // The expected text shows &#34; and &#39; decoded to quotes, with the browser fields
        // appended to Parameter0.
        page.setProperty("Parameter0", "say &#34;hi&#34; &#39;x&#39;");
        page.setProperty("Parameter1", "b");
        // Parameter3 is missing from the expected request because Parameter2 is absent, so the
        // numbering stops at Parameter1.
        page.setProperty("Parameter3", "c");
        assertEquals("DSSETUP_METHOD_NAME=retrieveData|x\n"
                + "Cookies=DSID=1\n"
                + "Url=https://localhost/dana-na/setup/setup.cgi\n"
                + "BrowserType=firefox\n"
                + "BrowserProxy=proxy:8080\n"
                + "BrowserProxySettings=\n"
                + "CertHash=null\n"
                + "Requester=java\n"
                + "ProductName=SetupClient\n"
                + "StartSessionReDir=/dana/home/index.cgi\n"
                + "Parameter0=say \"hi\" 'x';BrowserType=firefox;BrowserProxy=proxy:8080;BrowserProxySettings=\n"
                + "Parameter1=b\n"
                + "\n", hosted().prepareSendData("retrieveData|x", "DSID=1"));
    }

    @Test
    public void callSessionStartedInsteadOfRedirect() throws Exception {
        // With callSessionStarted set, startSession calls the page's sessionStarted function
        // instead of redirecting home.
        page.setProperty("callSessionStarted", "1");
        List<String> printed = run("startSession");
        assertTrue(printed.contains("call sessionStarted"));
        assertFalse(printed.contains(HOME));
    }

    @Test
    public void skipLiveConnectOnLogoutAndUninstallPages() throws Exception {
        // On the logout and uninstall pages the expected output has no eval lines, only the
        // isReady answer.
        page.setProperty("documentBase", "https://localhost/dana-na/auth/logout.cgi?p=logout");
        assertEquals("[isReady -> 1]", run("isReady").toString());
        page.setProperty("documentBase", "https://localhost/dana-na/setup/setup.cgi?uninstall=1");
        assertEquals("[isReady -> 1]", run("isReady").toString());
    }
}
