// Stand-in for the LiveConnect class that the browser's Java plug-in supplies: only what the
// applet calls. The window of a page is the AppletContext that the page hands its applets
// (stubs/BrowserPage).
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    public abstract Object call(String methodName, Object[] args);

    public abstract Object eval(String script);

    public abstract Object getMember(String name);

    /**
     * This casts the applet's context, unlike the plug-in's getWindow, which returns the page's
     * window object.
     */
    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }
}
