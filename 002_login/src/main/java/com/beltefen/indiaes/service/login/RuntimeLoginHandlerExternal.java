/*
 * Runs an OIDC login in the system browser and catches the result through a small HTTP server
 * bound to the loopback address. configure must run first: it reads the port range, page files,
 * extra form parameters, logout settings and external application settings. startLoginDialog then
 * binds a LoginServer, points redirectUri at its receive path and opens the browser on its start
 * page, which posts a form to the authorization endpoint. When the provider redirects back with a
 * code, the server thread serves the end page and hands the request line to handleLoginCode, which
 * exchanges it for a token and notifies the listener. Login and logout can each launch a
 * configured external program.
 */
package com.beltefen.indiaes.service.login;

import com.ixtatia.diagnosisplatform.utils.NetworkConfiguration;
import com.beltefen.indiaes.service.interfaces.browser.HTTPRequest;
import com.beltefen.indiaes.service.interfaces.browser.HTTPRequestParameter;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.teradyne.ds.Res;
import com.teradyne.ds.util.ApplicationLogger;
import com.teradyne.ds.util.StringUtilities;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.cookie.Cookie;

public class RuntimeLoginHandlerExternal extends RuntimeLoginHandlerOIDC {

	// global settings
	private static final String GSS_SERVER_PORT = "auth.login.external.port";
	private static final int GSS_SERVER_PORT_DEFAULT = 9999;
	private static final String GSS_ADDITIONAL_PARAMETERS = "auth.login.external.params.";
	private static final String GSS_END_PAGE = "auth.login.external.endpage";
	private static final String END_PAGE_DEFAULT = "closeExternalLogin.html";
	private static final String GSS_FAILURE_PAGE = "auth.login.external.failurepage";
	private static final String FAILURE_PAGE_DEFAULT = "externalLoginFailed.html";

	private static final String GSS_LOGOUT_ENABLED = "auth.login.external.logoutenable";
	private static final boolean LOGOUT_ENABLED_DEFAULT = true;
	private static final String GSS_LOGOUT_URL = "auth.login.external.logouturl";
	private static final String LOGOUT_URL_DEFAULT = "{application:51}/tex/logout";

	private static final String GSS_EXT_CLIENT_ID = "auth.login.external.clientid";
	private static final String GSS_EXT_CLIENT_ID_DEFAULT = "YOUR_EXTERNAL_CLIENT_ID";

	// end global settings

	private static final String GSS_EXTERNAL_APPLICATION_PREFIX = "auth.login.external.appl";

	private static final String GSS_EXT_LOGIN_APPL = GSS_EXTERNAL_APPLICATION_PREFIX + ".login";
	private static final String GSS_EXT_LOGOUT_APPL = GSS_EXTERNAL_APPLICATION_PREFIX + ".logout";
	private static final String EXT_APPL_FOLDER_SUFFIX = ".dir";
	private static final String EXT_APPL_ARGS_SUFFIX = ".args.";

	private static final int CLSID = 7409;
	private static final int RES_EXTERNAL_TITLE = 0;
	private static final int RES_EXTERNAL_MESSAGE = 1;
	private static final int RES_EXTERNAL_SUBMIT = 2;

	// paths served by the embedded login server
	private static final String START_PAGE = "/startXentryExternalLogin";
	private static final String RECEIVE_PAGE = "/receiveXentryCode";
	private static final String FAILURE_PAGE = "/authenticationFailed";

	private static final String LOCAL_SERVER_URI_PART = "http://127.0.0.1:";

	private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(RuntimeLoginHandlerExternal.class);

	private LoginServer lServer;
	private Listener listener;

	/**
	 * Candidate ports in ascending order; LoginServer binds the first one that is free.
	 */
	private List<Integer> serverPortRange;

	/**
	 * Keys keep the full parameter prefix, which buildStartPageContent strips off to form each
	 * field name.
	 */
	private Properties additionalParameters;

	private String endPageFileName;
	private String extClientId;
	private String failurePageFileName;

	private String externalLogoutUrl;
	private boolean externalLogoutEnabled;

	private Properties externalApplicationProperties;


	@Override
	protected void startLoginDialog(Listener aListener, HTTPRequest postRequest) {
		listener = aListener;

		try {
			// The server must exist before the redirect URI is built, because
			// buildExternalRedirectUri reads its bound port.
			lServer = new LoginServer(serverPortRange);
			redirectUri = buildExternalRedirectUri();
			logDetail("Replaced redirect URI: ", redirectUri);
			lServer.startPageContent = buildStartPageContent(postRequest);
			openExternalBrowser(LOCAL_SERVER_URI_PART + lServer.actualPort + START_PAGE);

		} catch (IOException e) {
			// A BindException from an exhausted port range also ends up here, so the caller is
			// cancelled and no dialog listener is installed.
			LOGGER.error("XENTRY.LOGINCORE.0112", "Problem create embeded login server", e);
			aListener.onCancel();
			return;
		}

		loginDialog.setStatusMessage(RuntimeLoginDialog.EXTERNAL_LOGIN);
		loginDialog.setLoginDialogListener(new RuntimeLoginDialogIfc.DialogListener() {

			@Override
			public void onNavigationError() {
				// not used, login happens in the external browser
			}

			@Override
			public void onLoginButton() {
				// Reopens the browser on the same running server, so the user can retry without a
				// new port or new form content.
				openExternalBrowser(LOCAL_SERVER_URI_PART + lServer.actualPort + START_PAGE);
			}

			@Override
			public void onCancelButton() {
				// Closing the server socket makes the blocked accept in Task fail, which ends the
				// server thread.
				lServer.terminate();
				listener.onCancel();
			}

			@Override
			public void onTargetNavigation(String lastNavigation, List<Cookie> cookies) {
				// not used, login happens in the external browser
			}
		});

	}

	private void handleLoginCode(String urlPart) {
		String query = urlPart;
		if (query.startsWith("GET ")) {
			query = query.substring(4);
		}

		// The search starts ten characters before the end, so only a version token near the end is
		// removed; a negative start counts as zero, and idx must be positive.
		int idx = query.indexOf("HTTP/", query.length() - 10);
		if (idx > 0) {
			query = query.substring(0, idx).trim();
		}

		try {
			if (retrieveToken(LOCAL_SERVER_URI_PART + lServer.actualPort + query)) {
				// The listener learns of the login before the configured login application is
				// started.
				listener.onLogin();
				onUserAuthenticated();
			} else {
				listener.onError();
			}
		} catch (IOException e) {
			LOGGER.error("XENTRY.LOGINCORE.0109", "Error retrievind token", e);
			listener.onError();
		}
	}

	private class LoginServer {

		private ServerSocket myServerSocket;
		private Thread myThread;
		private String startPageContent;
		private Integer actualPort;

		/**
		 * Ports are tried in list order. With 9999-10001 and 9999 busy, the socket binds 10000.
		 * Only a BindException moves on to the next port; any other IOException propagates. An
		 * empty list leaves actualPort null and raises BindException.
		 */
		private LoginServer(List<Integer> portRange) throws IOException {

			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			for (Integer p : portRange) {
				try {
					myServerSocket = new ServerSocket(p, 0, loopback);
					actualPort = p;
					break;
				} catch (BindException e) {
					LOGGER.warn("XENTRY.LOGINCORE.0116", "Port " + p + " is used");
				}
			}

			if (actualPort == null) {
				throw new BindException("All ports are in use");
			}

			initThread();
		}

		void terminate() {
			try {
				myServerSocket.close();
			} catch (IOException e) {
				LOGGER.error("XENTRY.LOGINCORE.0110", "Problem terminate embeded login server", e);
			}
		}

		private void initThread() {
			myThread = new Thread(new Task());
			// A daemon thread, so a server still waiting for the browser does not keep the JVM
			// alive.
			myThread.setDaemon(true);
			myThread.start();
		}

		private final class Task implements Runnable {

			@Override
			public void run() {
				try {
					boolean listen = true;
					while (listen) {
						// Serves one connection at a time until handleRequest reports that the
						// code has arrived. Any IOException, including one from a closed socket,
						// leaves the loop, and the finally block closes the socket.
						listen = handleRequest(myServerSocket.accept());
					}
				} catch (IOException e) {
					LOGGER.error("XENTRY.LOGINCORE.0111", "Problem with embeded login server", e);
				} finally {
					terminate();
				}
			}
		}

		// returns false once the login code was received and the server can stop listening
		private boolean handleRequest(Socket socket) throws IOException {
			// Only the first request line is read, and routing checks whether it contains each
			// path. A line matching none of the paths gets no reply and its socket is just closed.
			String line = null;
			InputStream is = socket.getInputStream();

			if (is == null)
				return true;

			try {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
					line = br.readLine();
					if (line == null) {
						LOGGER.warn("XENTRY.LOGINCORE.0115", "Nothing read from socket request");
						return true;
					}

					logDetail("Received request line: ", line);
					if (line.contains(START_PAGE)) {
						sendStartPageResponse(socket.getOutputStream());
					} else if (line.contains(RECEIVE_PAGE)) {
						if (line.contains("code=")) {
							// The end page is sent before the token exchange, so the browser shows
							// it whatever the exchange's outcome.
							sendFileContent(socket.getOutputStream(), endPageFileName);
							handleLoginCode(line);
							return false;
                        } else {
							// A receive request without "code=" is redirected to the failure page
							// with its query string kept; a line without "?" gives no query.
							sendRedirectToErrorPage(socket.getOutputStream(),
									line.contains("?") ? line.substring(line.indexOf("?")) : "");
						}
					} else if (line.contains(FAILURE_PAGE)) {
						sendFileContent(socket.getOutputStream(), failurePageFileName);
					}
				}

			} finally {
				socket.close();
			}
			return true;
		}

		/**
		 * Sends a 303 to the failure path on the same port, so the browser's next request is
		 * answered with the failure page file.
		 */
		private void sendRedirectToErrorPage(OutputStream outputStream, String query) throws IOException {

			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream))) {
				bw.write("HTTP/1.0 303 Ok\n");
				bw.write("Location: ");
				bw.write(LOCAL_SERVER_URI_PART + lServer.actualPort + FAILURE_PAGE + query);
				bw.write("\nContent-Type: text/html\n");
				bw.write("\n");
			}
		}

		/**
		 * The file name is a path, so a relative name resolves against the working directory.
		 * Content is copied in 1024-character chunks while the reader reports ready. An
		 * IOException here, including a missing file, leaves handleRequest and ends the server
		 * loop.
		 */
		private void sendFileContent(OutputStream outputStream, String fileLocation) throws IOException {
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream))) {
				bw.write("HTTP/1.0 200 Ok\n");
				bw.write("Content-Type: text/html\n");
				bw.write("\n\n");

				try (FileReader fr = new FileReader(fileLocation)) {
					char[] buffer = new char[1024];
					int read = 0;
					while (fr.ready() && read > -1) {
						read = fr.read(buffer, 0, 1024);
						if (read > 0) {
							bw.write(buffer, 0, read);
						}
					}
				}
			}

		}

		/**
		 * Writes the page built once by buildStartPageContent, so every visit to the start path
		 * resends the same form.
		 */
		private void sendStartPageResponse(OutputStream outputStream) throws IOException {
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream))) {
				bw.write("HTTP/1.0 200 Ok\n");
				bw.write("Content-Type: text/html\n");
				bw.write("\n");
				bw.write(startPageContent);
			}
		}

	}

	/**
	 * Builds a page whose form submits itself on load to loginServer plus authorizationEndPoint.
	 * Every parameter of postRequest is copied as a hidden field, except that redirect_uri is
	 * replaced by the loopback receive URI. Configured extras follow, so
	 * "auth.login.external.params.prompt" = "login" becomes a field named "prompt".
	 */
	private String buildStartPageContent(HTTPRequest postRequest) {
		StringBuilder sb = new StringBuilder("<html><head><title>");
		sb.append(Res.get(CLSID, RES_EXTERNAL_TITLE));
		sb.append("</title></head><body onLoad=\"document.form1.submit()\">");
		sb.append(Res.get(CLSID, RES_EXTERNAL_MESSAGE));
		sb.append("<form method=\"POST\" action=\"" + loginServer + authorizationEndPoint + "\" name=\"form1\">");
		for (HTTPRequestParameter p : postRequest.getParameters()) {
			if ("redirect_uri".equals(p.getName())) {
				appendParameterValue(sb, "redirect_uri", redirectUri);
			} else {
				appendParameterValue(sb, p.getName(), p.getValue());
			}
		}

		for (Object key : additionalParameters.keySet()) {
			String name = (String) key;
			String value = additionalParameters.getProperty(name);
			appendParameterValue(sb, name.substring(GSS_ADDITIONAL_PARAMETERS.length()), value);
		}

		sb.append("<input type=\"submit\" value=\"" + Res.get(CLSID, RES_EXTERNAL_SUBMIT) + "\"/></form></body></html>");
		return sb.toString();
	}

	protected String buildExternalRedirectUri() {
		return LOCAL_SERVER_URI_PART + this.lServer.actualPort + RECEIVE_PAGE;
	}

	private void appendParameterValue(StringBuilder sb, String name, String value) {
		sb.append("<input type=\"hidden\" name= \"");
		sb.append(name);
		sb.append("\" value=\"");
		sb.append(value);
		sb.append("\" />");
	}

	/**
	 * Failures, including a platform without browse support, are logged and not thrown, so the
	 * login waits on the dialog buttons.
	 */
	protected void openExternalBrowser(String url) {
		logDetail("Opening external browser with: ", url);
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException | URISyntaxException | UnsupportedOperationException e) {
			LOGGER.error("XENTRY.LOGINCORE.0086", "Error navigating to target link", e);
		}
	}

	/**
	 * Concatenates the parts with no separator into one info log entry.
	 */
	private void logDetail(String... detailMessages) {
		StringBuilder sBuilder = new StringBuilder();

		for (String message : detailMessages) {
			sBuilder.append(message);
		}

		LOGGER.info("XENTRY.LOGINCORE.0120", sBuilder.toString());
	}

	@Override
	public void configure(GlobalSettingsService gss) {
		endPageFileName = RuntimeLoginThreadTask.getSetting(gss, GSS_END_PAGE, END_PAGE_DEFAULT);
		failurePageFileName = RuntimeLoginThreadTask.getSetting(gss, GSS_FAILURE_PAGE, FAILURE_PAGE_DEFAULT);
		additionalParameters = gss.getSystemPropertiesFilteredOnPrefix(GSS_ADDITIONAL_PARAMETERS);
		externalApplicationProperties = gss.getSystemPropertiesFilteredOnPrefix(GSS_EXTERNAL_APPLICATION_PREFIX);

		externalLogoutUrl = RuntimeLoginThreadTask.getSetting(gss, GSS_LOGOUT_URL, LOGOUT_URL_DEFAULT);
		externalLogoutEnabled = gss.getBooleanValue(GSS_LOGOUT_ENABLED, LOGOUT_ENABLED_DEFAULT);

		// Port setting examples: "9999" gives [9999]; "10001-9999" and "9999-10001" both give
		// 9999, 10000, 10001, since min and max order the bounds. A non-numeric value falls back
		// to the default port alone.
		serverPortRange = new ArrayList<>();

		try {
			String portValue = RuntimeLoginThreadTask.getSetting(gss, GSS_SERVER_PORT, String.valueOf(GSS_SERVER_PORT_DEFAULT));
			if (portValue.contains("-")) {
				String[] ports = portValue.split("-");
				int startPort = Integer.parseInt(ports[0]);
				int endPort = Integer.parseInt(ports[1]);

				for (int port = Math.min(startPort, endPort); port <= Math.max(startPort, endPort); port++) {
					serverPortRange.add(port);
				}
			} else {
				serverPortRange.add(Integer.parseInt(portValue));
			}
		} catch (NumberFormatException e) {
			serverPortRange.add(GSS_SERVER_PORT_DEFAULT);
			LOGGER.error("", "Error parsing port", e);
		}

		super.configure(gss);
		// Read after the parent has configured itself; getClientId returns this value instead of
		// the parent's.
		extClientId = RuntimeLoginThreadTask.getSetting(gss, GSS_EXT_CLIENT_ID, GSS_EXT_CLIENT_ID_DEFAULT);
	}

	@Override
	String getClientId() {
		return extClientId;
	}

	@Override
	public void logoutRefreshToken(String aRefreshToken) throws IOException {
		super.logoutRefreshToken(aRefreshToken);
		if (externalLogoutEnabled) {
			openExternalBrowser(NetworkConfiguration.replaceApplicationIdFromConfiguration(externalLogoutUrl));
		}
		onUserLoggedout();
	}

	private void onUserAuthenticated() {
		executeApplicationIfConfigured(GSS_EXT_LOGIN_APPL);
	}

	private void onUserLoggedout() {
		executeApplicationIfConfigured(GSS_EXT_LOGOUT_APPL);
	}

	/**
	 * Looks up the full key, e.g. "auth.login.external.appl.login". The working directory comes
	 * from the same key plus ".dir", or user.dir when it is empty.
	 */
	private void executeApplicationIfConfigured(String configKey) {
		String application = externalApplicationProperties.getProperty(configKey);
		if (StringUtilities.isEmptyString(application)) {
			LOGGER.debug("External application is not configured " + configKey);
			return;
		}

		String dir = externalApplicationProperties.getProperty(configKey + EXT_APPL_FOLDER_SUFFIX);
		if (StringUtilities.isEmptyString(dir)) {
			dir = System.getProperty("user.dir");
		}

		List<String> args = new ArrayList<String>(5);
		String value = null;
		// Reads ".args.0", ".args.1" and so on, stopping at the first missing index or after 20.
		// If args.0 and args.2 are set but args.1 is not, only args.0 is passed.
		for (int i = 0; i < 20; i++) {
			value = externalApplicationProperties.getProperty(configKey + EXT_APPL_ARGS_SUFFIX + i);
			if (value == null)
				break;

			args.add(value);
		}

		doExecuteApplication(application, dir, args);
	}

	private void doExecuteApplication(String application, String dir, List<String> args) {
		LOGGER.info(
				"XENTRY.LOGINCORE.0123",
				"Executing\n" + "Application:" + application + "\n" + "Dir: " + dir + "\n" + "Args: "
						+ String.join(",", args));

		File folder = new File(dir);
		if (!folder.exists() || !folder.isDirectory()) {
			LOGGER.error("XENTRY.LOGINCORE.0124", "Directory does not exist or is not directory.");
			return;
		}

		Runtime rt = getRuntime();
		// The program becomes the first array element as exec expects, followed by its arguments;
		// the null environment makes the child inherit this process's environment.
		args.add(0, application);

		try {
			rt.exec(args.toArray(new String[args.size()]), null, folder);
		} catch (IOException e) {
			LOGGER.error("XENTRY.LOGINCORE.0125", "Error executing application", e);
		}
	}

	/**
	 * Protected so a subclass can supply the Runtime used to start processes.
	 */
	protected Runtime getRuntime() {
		return Runtime.getRuntime();
	}

}
