// Stand-in for the browser page that hosts the applet, with its Java plug-in: it loads the
// applet as an applet tag does, hands it its params, calls it as the page's script would, and
// is the window that LiveConnect (netscape.javascript.JSObject.getWindow()) gives the applet.
//
//   java -Djava.awt.headless=false --limit-modules java.desktop -cp target/classes BrowserPage PAGE [CALL ...]
//
// PAGE is a .properties file: code (the applet class), documentBase (also the code base),
// cookie (document.cookie); every other key is a param of the applet tag. A CALL is
// name or name:arg1,arg2 with String arguments.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import netscape.javascript.JSObject;

public class BrowserPage extends JSObject implements AppletStub, AppletContext {
    public static void main(String[] args) throws Exception {
        Properties page = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            page.load(in);
        }
        new BrowserPage(page).run(Arrays.copyOfRange(args, 1, args.length));
    }

    // What the page printed, for its caller to read.
    public final List<String> printed = new ArrayList<String>();
    private final Properties page;
    private Applet applet;

    public BrowserPage(Properties page) {
        this.page = page;
    }

    // Loads the applet, makes each call on it, then stops and destroys it.
    public List<String> run(String... calls) throws Exception {
        applet = (Applet) Class.forName(page.getProperty("code")).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.init();
        applet.start();
        for (String call : calls) {
            String[] nameArgs = call.split(":", 2);
            Object[] args = nameArgs.length > 1 ? nameArgs[1].split(",", -1) : new Object[0];
            for (Method method : applet.getClass().getMethods()) {
                if (method.getName().equals(nameArgs[0]) && method.getParameterCount() == args.length) {
                    print(nameArgs[0] + " -> " + method.invoke(applet, args));
                }
            }
        }
        applet.stop();
        applet.destroy();
        return printed;
    }

    private synchronized void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    // AppletStub
    public boolean isActive() {
        // This stays true after stop() and destroy(), unlike a browser's applet stub, which
        // reports the applet inactive once it is stopped.
        return applet != null;
    }

    public URL getDocumentBase() {
        try {
            return new URL(page.getProperty("documentBase"));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public URL getCodeBase() {
        // This gives the page URL itself; a browser gives the directory the applet's code came
        // from.
        return getDocumentBase();
    }

    public String getParameter(String name) {
        return page.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext
    public void showDocument(URL url, String target) {
        // This only prints the URL and target, while a browser would load the document into that
        // target.
        print("showDocument " + url + " " + target);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    // The window (JSObject)
    public Object call(String methodName, Object[] args) {
        print("call " + methodName);
        return null;
    }

    public Object eval(String script) {
        print("eval " + script);
        return null;
    }

    public Object getMember(String name) {
        if (!"document".equals(name)) {
            return null;
        }
        return new JSObject() {
            public Object call(String methodName, Object[] args) {
                return null;
            }

            public Object eval(String script) {
                return null;
            }

            public Object getMember(String member) {
                return "cookie".equals(member) ? page.getProperty("cookie") : null;
            }
        };
    }
}
