/**
 * Runs the applet's action and turns any Throwable into a false result; onDestroy does nothing.
 */
public class dsSetupPlatform {
	public static boolean run(dsSetupAppletImpl applet, String action)
	{
		System.out.println("SUNJVM Permissions");

		boolean returnCode = false;
		
		try {		
			returnCode = applet.runApp(action);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return returnCode;
	}
	
	public static void onDestroy(Object applet)
	{
    }
}
