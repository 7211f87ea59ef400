/*
 * Supplies the platform-dependent parts for the setup client: a per-user application-data path
 * under the home directory, and launching an extracted file as an executable. Both are static and
 * keep no state.
 */
import java.io.File;
import java.io.IOException;

public class dsSetupClientPlatform {
	public static String getAppDataDirectory() {
		String platformSpecificPath = "";
		
		String userHomePath = System.getProperty("user.home", "");
		
		System.out.println("SUNJVM::getAppDataDirectory(): user.home: " + userHomePath);
		
		// A home of length 0 or 1 gets no separator added; an empty one leaves a relative path,
		// while "/" yields "/Library/...".
		if (userHomePath != null && userHomePath.length() > 1) {
			if( userHomePath.endsWith(File.separator) == false ) {
				userHomePath = userHomePath + File.separator;
			}
		} else {
			System.out.println("user.home not defined.");
		}
		
		platformSpecificPath = "Library" +
		File.separator +
		"Application Support" + File.separator +
		"Pulse Secure" + File.separator +
		"SetupClient";
		
		return userHomePath + platformSpecificPath;
	}
	
	public static Process runExecutable(File fileToExecute, String parameters) throws IOException
	{
		// The parameters go in as a single argv entry, so the helper must split them on ";"
		// itself.
		fileToExecute.setExecutable(true);
		return Runtime.getRuntime().exec(new String[] {fileToExecute.getPath(), parameters});
	}
}
