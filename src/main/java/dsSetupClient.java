/*
 * Launches a bundled helper executable and exchanges a text request and response with it.
 * prepareSendData builds a newline-separated name=value block from URL, browser, proxy and page
 * parameters. invoke extracts the helper into a writable setup directory, pipes that block to its
 * stdin and collects stdout into m_response. The exit code decides whether to start a setup client
 * and run the helper a second time. Extracted files are temporary and deleted after the run, and
 * logging goes to the applet when one is attached.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class dsSetupClient {
	
	/**
	 * Cached once resolved by getSetupDirectory, so later extractions reuse the same directory.
	 */
	private String m_setupDir = null;
	final String kCompanyName = "Pulse Secure";
	final String kAppName = "Setup Client";
	/**
	 * invoke compares the helper's exit code against this value and reports failure on a match.
	 */
	final int kJuniperSetupReadyFailed = -1;
	final int kJuniperSetupReadyStarted = 2;
	final int kJuniperSetupReadyEnded = 1;
	/**
	 * Text read from the helper's stdout, one line per entry with the newline restored; reset
	 * before each launch, so it holds only the last run.
	 */
	private String m_response = "";
	private File m_iniFile = null;
	
	protected dsSetupApplet applet = null;

	boolean isMacPlatform() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	String getParameter(String name) throws Exception {
		return null;
	}
	
	String getCookie(String name) {
		return null;
	}
	
	boolean skipLiveConnect() {
		return false;
	}
	
	String getUrl() {
		return null;
	}
	
	String getCertHash() throws Exception {
		return null;
	}

	String getProxy() {
		return null;
	}
	
	boolean dsJuniperSetupReady(int status) {
		return false;
	}
	


	/**
	 * The result ends with an empty line, which marks the end of the request.
	 */
	public String prepareSendData( String action, String cookies) throws Exception {
		debug0("action="+action);
		String sendData = "DSSETUP_METHOD_NAME="+ action +"\n";
		sendData += "Cookies="+ cookies + "\n";
		sendData += "Url="+ getUrl() + "\n";
		sendData += "BrowserType="+ getBrowserType() + "\n";
		sendData += "BrowserProxy="+ getBrowserProxy() + "\n";
		sendData += "BrowserProxySettings="+ getBrowserProxySettings() + "\n";
		sendData += "CertHash="+ getCertHash() + "\n";
		sendData += "Requester=java" + "\n";
		
		// Holds semicolon-separated parameter names, e.g. "A;B" yields "A" (i becomes 2) and then
		// "B" (i becomes 3). A trailing ";" ends the loop without an empty name.
		String paramString = getParameter("DSSETUP_ALL_PARAMS");
		
		debug0("DSSETUP_ALL_PARAMS=" + paramString);
		
		String param;
		int i = 0;
		
		while (i < paramString.length()) {
			int index = paramString.indexOf(';', i);
			if (index < 0) {
				param = paramString.substring(i);
				i += param.length(); // this will break the while loop
			} else {
				param = paramString.substring(i, index);
				i = index + 1;
			}
			
			if (param.equals("BrowserProxy") ||
				param.equals("BrowserType") ||
				param.equals("BrowserProxySettings") ||
				param.equals("CertHash"))
				continue; // skip values provided by client...
			
			String value = getParameter(param);
			debug0(param + "=" + value);
			if (value != null) {
				sendData += param + "=" + value + "\n";
			}

		}
		
		// Parameter0 always gets the browser fields appended, so it is never empty and is always
		// sent. Later ones stop at the first missing or empty entry, up to Parameter2999.
		for (int j = 0; j < 3000; j++) {
			param = getParameter("Parameter" + j);
			if ( j == 0) {
				if (param == null) param = "";
				param += ";BrowserType="+ getBrowserType();
				param += ";BrowserProxy="+ getBrowserProxy();
				param += ";BrowserProxySettings="+ getBrowserProxySettings();
			}
			if ((param == null) || (param.length() <= 0)) {
				break;
			}
			
			// turn the HTML entities for " and ' back into the characters
			String tempString = param.replaceAll("&#34;", "\"");
			tempString = tempString.replaceAll("&#39;", "'");

			sendData += "Parameter" + j + "=" + tempString + "\n";
		}
		
		sendData += "\n";

		debug0("**********************Send Data*******************");
		debug0(sendData);
		debug0("**************************************************");
		
		return sendData;
	}
	
	public boolean invoke(String host, String sendData) {

		Process process = null;
		InputStream iStream = null;
		BufferedReader reader = null;
		OutputStream oStream =  null;
		File file = null;
		File manifestFile = null;
		
		boolean retCode = false;
		
		try {
			//the String sendData is a compound string with name/value pairs separated delimited by a newline
			
			debug0("Try to launch extension.");
			
			// Extraction is tried up to three times, one second apart, before giving up.
			int maxRetry = 3;
			int retryCount = 0;
			
			while(retryCount < maxRetry) {
				if(isMacPlatform()) {
					file = extractFileFromPackage("PulseExt", getSetupDirectory());
				} else {
					file = extractFileFromPackage("PulseExt.exe", getSetupDirectory());
				}
				if (file != null) {
					break;
				}
				
				try {
					debug0("Retry extractFileFromPackage...");
					Thread.sleep(1000);
				} catch (Exception threadex) {
					threadex.printStackTrace();
				}
				
				retryCount++;
			}
			if (file == null) {
				debug0("ERROR: Failed to extract PulseExt.exe.");
				return retCode;
			}
			
			// the extension needs its manifest file next to it on Windows
			if(!isMacPlatform()) {
				// The manifest is written as the executable's path plus ".manifest", so it is
				// found beside the temporary file whatever random name that file got.
				manifestFile = extractManifestFileFromPackage("PulseExt.exe.manifest", file);
			}
			
			String parameterString = "Host="+ host
										+ ";BrowserType="+ getBrowserType()
										+ ";BrowserProxy=" + getBrowserProxy()
										+ ";CertHash=" + getCertHash()
										+ ";DSSETUP_PARAMFILE=pipe";
			
			// Used only in log messages; the process is started through runExecutable with the
			// whole parameter string as one argument.
			String execString = "\""+ file.getPath() +"\" " + parameterString;
			
			boolean needRetry = true;
			retryCount = 0;
			
			// At most two launches; a second happens only when the first exits with 100.
			while ((retryCount < 2) && needRetry) {
				needRetry = false;
				debug0("launch application: " +execString);
				process = dsSetupClientPlatform.runExecutable(file, parameterString);
				try {
					//write the send data to the process
					debug0("write to process outputstream");
					oStream = process.getOutputStream();
					// The stream is closed in finally so the helper sees end of input and can
					// reply.
					oStream.write(sendData.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if( oStream != null) {
							debug0("close process outputstream");
							oStream.close();
						}
					} catch (IOException io) {
						io.printStackTrace();
					}
				}
				
				debug0("read to process inputstream");
				iStream = process.getInputStream();
				
				
				try {
					reader = new BufferedReader(new InputStreamReader(iStream));
					String line = null;
					m_response = "";
					
					//Get the response
					while( (line = reader.readLine()) != null) {
						// An empty line ends the response even if the process keeps its stream
						// open.
						if(line.length() == 0){//response completed
							break;
						}
						//Add the newline back.
						m_response += (line + "\n");
						debug0("Response from process inputstream:" + line);
					}
					// Set once the read finishes without an IOException, regardless of the exit
					// code checked below.
					retCode = true;
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					try {
						if( reader != null) {
							reader.close();
						}
						if(iStream != null) {
							iStream.close();
						}
					} catch(IOException io) {
						io.printStackTrace();
					}
				}
				
				debug0("wait for process " + execString);
				int exitCode = process.waitFor();

				debug0(execString + " process exit code: " + exitCode);
			
				Runtime rt = Runtime.getRuntime();
				
				// Exit code 100 means the response holds a directory prefix. The setup client is
				// started from there and its ini file is polled for up to ten times 300 ms (3 s)
				// before the helper runs again.
				if (exitCode == 100) {
					needRetry = true;
					String executable;
					
					if (isMacPlatform()) {
						String appCommand[] = new String[2];
						appCommand[0] = "/usr/bin/open";
						appCommand[1] = m_response.trim() + "PulseSetupClient.app";
						executable = appCommand[1];
						
						debug0("Launch mac application:" + appCommand[0] + " " + appCommand[1] + " and retry");
						rt.exec(appCommand);
					} else {
						executable = m_response.trim() + "PulseSetupClient.exe";
						
						debug0("Launch " + executable + " and retry");
						rt.exec(new String[] { executable });
					}
					
					String iniPath = m_response.trim() + "PulseSetupClient.ini";

					File iniFile = new File(iniPath);
					
					// wait for ini file to appear
					
					for (int i = 0; i <10; i++) {
						debug0("Waiting for " + iniPath);
						if (iniFile.exists()) {
							debug0("Launch " + executable + " completed");
							break;
						} else {
							Thread.sleep(300);
						}
					}
					
				} else if (exitCode == -100) {
					// -100 and -1 both turn the result into failure; any other code keeps the
					// result of the read.
					retCode = false;
					debug0("exitCode: -100 retCode: "+ retCode);
				} else if (exitCode == kJuniperSetupReadyFailed) {
					retCode = false;
					debug0("exitCode: -1 retCode: "+ retCode);
				} else {
					debug0("exitCode:"+ exitCode+" retCode: "+ retCode);
				}
				
				retryCount += 1;
				
			}
			
			if (manifestFile != null) {
				manifestFile.delete();
			}

			// Cleanup runs only when no exception escaped; a Throwable skips deletion and returns
			// the current result.
			file.delete();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		debug0("Invoke() end. retCode:"+retCode);
		
		return retCode;
	}
	
	public String getResponse(){
		return m_response;
	}
	
	String getCompanyName() {
		return kCompanyName;
	}
	
	String getApplicationName() {
		return kAppName;
	}
	
	/**
	 * A missing path counts as not writable, so callers fall through to the next candidate.
	 */
	boolean isDirectoryWritable(String dir)
	{
		File tempFile = new File(dir);
		if (tempFile.exists() == false)
			return false;

		return tempFile.canWrite();
	}

	/**
	 * Tries, in order: java.io.tmpdir if writable, then the parent of user.dir if writable.
	 * Otherwise it uses the platform app-data path, which is not checked for writability.
	 */
	String getSetupDirectory() {
		if (m_setupDir != null) {
			return m_setupDir;
		}
		
		debug0("getSetupDirectory(): getting temp directory from java.io.tmpdir...");
		m_setupDir = System.getProperty("java.io.tmpdir");
		if( m_setupDir != null && isDirectoryWritable(m_setupDir) ){
			debug0("getSetupDirectory(): temp directory: " + m_setupDir);
			return m_setupDir;
		}
		
		
		debug0("getSetupDirectory(): getting temp directory from user.dir...");
		m_setupDir = System.getProperty("user.dir");
		if( m_setupDir != null ){
			// Cuts after the last separator, e.g. "/home/u/app" becomes "/home/u/". A path that
			// already ends in a separator stays unchanged.
			int lastSlash = m_setupDir.lastIndexOf(File.separator);
			if( lastSlash >= 0 ) {
				m_setupDir = m_setupDir.substring(0, lastSlash + 1);
			}
			
			if( isDirectoryWritable(m_setupDir) ) {
				debug0("getSetupDirectory(): temp directory: " + m_setupDir);
				return m_setupDir;
			}
		}
		
		debug0(m_setupDir + " not exists, use JVM implementation to read from registry");
		m_setupDir = dsSetupClientPlatform.getAppDataDirectory();
		debug0("Setup directory: " + m_setupDir);
		return m_setupDir;
	}


	// closes the streams of a failed extraction and deletes what it wrote, so no file is handed on
	File discardExtractedFile(File file, InputStream is, OutputStream fos) {
		// Closing happens before deletion because an open output stream can block removing the
		// file on some platforms.
		try {
			if (fos != null) fos.close();
			if (is != null) is.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
		if (file != null) {
			file.delete();
		}
		return null;
	}

	File extractManifestFileFromPackage(String filename, File targetExecutable) {
		File file = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			// Here filename is only the resource name; the target name comes from the executable.
			file = new File(targetExecutable.getPath() + ".manifest"); //create target file next to the executable
			debug0("Extract " + filename + " to " + targetExecutable.getPath() + ".manifest");

			is = this.getClass().getResourceAsStream(filename);
			fos = new FileOutputStream(file);
			
			int len;
			byte[] buffer = new byte[8192];
			while ((len = is.read(buffer)) > -1) {
				fos.write(buffer, 0, len);
			}
			is.close();
			fos.flush();
			fos.close();
			debug0("Extracted file :" + file.getPath());
		} catch (Exception ex) {
			ex.printStackTrace();
			file = discardExtractedFile(file, is, fos);
		}
		return file;
	}

	File extractFileFromPackage(String filename, String targetDirectory) {
		File file = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			if (targetDirectory == null) {
				// createTempFile puts filename after a random part, e.g. "tmp123PulseExt.exe", so
				// the extension survives.
				file = File.createTempFile("tmp", filename); //create temp file in temp directory
			} else {
				file = File.createTempFile("tmp", filename, new File(targetDirectory)); //create temp file in the given directory
			}
			
			debug0("Extract " + filename + " to " + file.getPath());

			is = this.getClass().getResourceAsStream(filename);
			fos = new FileOutputStream(file);
			
			int len;
			byte[] buffer = new byte[8192];
			while ((len = is.read(buffer)) > -1) {
				fos.write(buffer, 0, len);
			}
			is.close();
			fos.flush();
			fos.close();
			debug0("Extracted file :" + file.getPath());
		} catch (Exception ex) {
			ex.printStackTrace();
			file = discardExtractedFile(file, is, fos);
		}
		return file;
	}
	/**
	 * An explicit proxy from getProxy takes precedence over the page parameter; an absent
	 * parameter becomes "".
	 */
	String getBrowserProxy() throws Exception {
		if (getProxy() != null) {
			return getProxy();
		} else {
			String param = getParameter("BrowserProxy");
			if (param == null) {
				return "";
			} else {
				return param;
			}
		}
	}
	
	/**
	 * An explicit BrowserType parameter wins. Otherwise the user agent is taken from UserAgent,
	 * then HTTP_USER_AGENT, and matched by substring. "ie" is the default when nothing matches or
	 * no agent is found.
	 */
	String getBrowserType() throws Exception {
		String param = getParameter("BrowserType");
		if (param == null || param.equals("")) {
			String userAgent = getParameter("UserAgent");
			if (userAgent == null || userAgent.equals("")) {
				debug0("UserAgent parameter not found or blank.  Checking HTTP_USER_AGENT parameter...");
				userAgent = getParameter("HTTP_USER_AGENT");
			}
			debug0("userAgent :" + userAgent);
			if (userAgent == null || userAgent.equals("")) {
				param = "ie";
			} else {
				if (userAgent.indexOf("Firefox") >= 0) {
					param = "firefox";
				} else if (userAgent.indexOf("Chrome") >= 0) {
					param = "chrome";
				} else {
					param = "ie";
				}
			}
		}
		debug0("BrowserType :" + param);
		return param;
	}
	
	/**
	 * Returns empty when an explicit proxy is set, so the proxy and the settings never both come
	 * from different sources.
	 */
	String getBrowserProxySettings() throws Exception	{
		
		if (getProxy() != null) {
			return "";
		} else {
			String param = getParameter("BrowserProxySettings");
			if (param == null) {
				return "";
			} else {
				return param;
			}
		}
	}
	
	/**
	 * Reports to the applet when one is attached, otherwise to standard error with a prefix.
	 */
	void error(String txt)
	{
		if(applet != null)
			{
				applet.error(txt);
			}
		else{
			System.err.println("ERROR: "+ txt);
		}	

	}
	

    /**
     * Same routing as error, but standard output is used without a prefix.
     */
    void debug0(String txt)
    {
    	if(applet != null)
    		{
    			applet.debug0(txt);
    		}
    	else
    		{
    			System.out.println(txt);
    			
    		}
    }

}
