/*
 * Holds the current user's information for the application. It fetches an XML user record, role
 * answers and company data over HTTP from a user information server, caches them, and serves them
 * to callers and listeners. initialize sets the base URL and servlet paths. Login events from
 * getLoginListener drive the state: a login starts an asynchronous refresh and then a change event
 * to listeners, and a logout clears the caches and notifies them. An offline mode restores the
 * record, roles and companies from Base64 entries in a Properties store written by
 * storeUserInfoForOffline, and then answers role checks, login checks and refreshes without the
 * server.
 */
package com.beltefen.indiaes.service.userinfo;

import com.belralix.xentry.logids.UisCoreLogIDs;
import com.beltefen.indiaes.common.util.Measurement;
import com.beltefen.indiaes.common.util.PriorityListenerRegistry;
import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.auth.AuthenticatedCall;
import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.iframe.auth.exceptions.CallExecutionException;
import com.beltefen.indiaes.iframe.auth.login.LoginEvent;
import com.beltefen.indiaes.iframe.auth.login.LoginListener;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.beltefen.indiaes.service.interfaces.consumer.XentryConsumerException;
import com.beltefen.indiaes.service.interfaces.globalsettings.ApplicationIdProvider;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.beltefen.indiaes.service.interfaces.globalsettings.ServerConfig;
import com.beltefen.indiaes.service.interfaces.globalsettings.StarModeSettingsService;
import com.beltefen.indiaes.service.interfaces.httpclient.HttpClientException;
import com.beltefen.indiaes.service.interfaces.httpclient.HttpClientService;
import com.beltefen.indiaes.service.interfaces.httpclient.HttpResponseSupport;
import com.beltefen.indiaes.service.interfaces.support.XentryServiceSupport;
import com.beltefen.indiaes.service.interfaces.userinfo.RequestRunner;
import com.beltefen.indiaes.service.interfaces.userinfo.UISSocketCommand;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationEvent;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationException;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationListener;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;
import com.beltefen.indiaes.service.userinfo.xmlBeans.CompanyInfoResultType;
import com.beltefen.indiaes.service.userinfo.xmlBeans.CompanyInfoType;
import com.beltefen.indiaes.service.userinfo.xmlBeans.ResultDocument;
import com.teradyne.ds.util.ApplicationLogger;
import com.teradyne.ds.util.StringUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.xml.sax.Attributes;

/**
 * Per-user state lives in plain fields. Only reads and writes of userData are guarded by the
 * instance monitor, and the role cache is a synchronized map.
 */
public class UserInfoServiceImpl extends XentryServiceSupport implements UserInformationService 
{
    // Division of xml string containing Information about a user
    private static final String USER_ID = "userID";
    private static final String USER_NAME = "userName";
    private static final String USER_FNAME = "userFName";
    private static final String USER_TEL_NO = "userTelNr";
    private static final String USER_FAX_NO = "userFaxNr";
    private static final String USER_EMAIL = "userEMail";
    
	// Default path to UIS
    private static final String UIS_BASE_URL_DEFAULT="http://localhost:8080/xdiag/uis";

    /**
     * Servlet paths are appended to baseUrl, and initialize can override each one through a global
     * system setting.
     */
    private static final String GET_USER_DATA_SERVLET_DEFAULT="/userinfo";
    /**
     * Ends with a query parameter so the role name can be appended directly, e.g. baseUrl +
     * "/isUserInRole?role=" + "admin".
     */
    private static final String IS_USER_IN_ROLE_SERVLET_DEFAULT="/isUserInRole?role=";
    private static final String IS_USER_LOGGED_IN_SERVLET_DEFAULT="/loginOk";
    private static final String LOGOUT_SERVLET_DEFAULT="/logout";
    private static final String GET_COMPANY_INFO_SERVLET_DEFAULT="/queryCompanyInfo";
    private static final String GET_USER_ROLES_DEFAULT="/getUserRoles";
    
    // constants for line break replacement in CompanyInfo data. UIS delivers a replacement token
    // which is replaced in this implementation class.
    /**
     * Character Sequence in companyInfo which will be replaced.
     */
    private static final String COMPANY_INFO_LINE_BREAK = "$";
    /**
     * Replacement Sequence in companyInfo
     */
    private static final String COMPANY_INFO_LINE_BREAK_REPLACEMENT = ", ";
    
    private final ApplicationLogger logger = ApplicationLogger.getLogger(UserInfoServiceImpl.class);
    
    /**
     * initialize replaces this with the "url" attribute or the result of buildBaseURL; it keeps
     * the default if attributes are null or buildBaseURL fails.
     */
    private String baseUrl = UIS_BASE_URL_DEFAULT;

    private String getUserDataServletUrl = GET_USER_DATA_SERVLET_DEFAULT;
    private String isUserInRoleServletUrl = IS_USER_IN_ROLE_SERVLET_DEFAULT;
    private String isUserLoggedInServletUrl = IS_USER_LOGGED_IN_SERVLET_DEFAULT;
    private String logoutServletUrl = LOGOUT_SERVLET_DEFAULT;
    private String companyInfoServletUrl = GET_COMPANY_INFO_SERVLET_DEFAULT;
    private String getUserRolesUrl = GET_USER_ROLES_DEFAULT;
	
	// XML string containing information on the user
    private String userData = "";
    // Flag, if user is offline authenticated
    private boolean offlineAuthenticated = false;

	/**
	 * Registry of listeners which are notified when the user changes, i.e. 
	 * another user logs in.
	 */
    private PriorityListenerRegistry<UserInformationListener, UserInformationEvent> userInfoRegistry
	= new PriorityListenerRegistry<UserInformationListener, UserInformationEvent>() {
		@Override
		protected boolean forEach(UserInformationListener listener, UserInformationEvent event) {
			// Each registered listener receives the same event object, and the callback returns
			// false for every listener.
			listener.onUserInfoChangingEvent(event);
			return false;
		}
	};

    /**
     * Flag indicating whether a user is currently logged in.
     */
    private boolean loggedIn = false;
    
    // Synchronized, because the asynchronous refresh after a login event clears it while role
    // checks read and write it.
    private Map<String,Boolean> cacheUserInRole = Collections.synchronizedMap(new HashMap<String, Boolean> ());
    /**
     * Null means not loaded. getCompanyInfo fills it on demand; logout, refresh and logout events
     * reset it to null; the offline setup fills it from storage.
     */
    private List<CompanyInfo> companyInfoCache;
    
    /**
     * Created once by getLoginListener, so the same listener instance is handed out on each call.
     */
    private LoginListener loginListener;
    /**
     * Epoch milliseconds until which the login token is taken as valid. isUserLoggedIn asks the
     * server only after this time has passed, so zero forces a check.
     */
    private long lastTokenValidity;

	private void fireEvent(UserInformationEvent e) {
		userInfoRegistry.publish(e);
	}	    

    /**
     * Adds a listener at the registry's default priority; the overload below passes an explicit
     * one.
     */
    public void register(UserInformationListener listener)
    {
        this.userInfoRegistry.add(listener);
    }
  
    @Override
    public void register(UserInformationListener listener, int priority) {
    	userInfoRegistry.add(listener, priority);
    	
    }

    public void unregister(UserInformationListener listener)
    {
        this.userInfoRegistry.remove(listener);
    }

    /**
     * Resolves the base URL first and then each servlet path. With null attributes the base URL
     * stays at its default, a "url" attribute wins over everything, and otherwise buildBaseURL
     * derives it.
     */
    public void initialize(Attributes attributes)
    {
    	if (attributes != null) {
    		String value = attributes.getValue("url");
    		if (value != null) {
    			baseUrl = value;
    			logger.debug("User information URL from service definition");
    		} else {
    			try {
					baseUrl = buildBaseURL();
					logger.debug("User information URL created from GlobalSystemSettings service: " + baseUrl);
				} catch (ServiceNotFoundException e) {
					logger.debug("Error during creation of UserInformation URL", e);
				}
    		}
    	}
    	logger.debug("Using following URL <" + baseUrl + "> for User information service");
    	
    	// Each path setting is read on its own, and a missing setting falls back to its default.
    	// If the settings service is absent, every path keeps the value it already had.
    	try {
			GlobalSettingsService gss = (GlobalSettingsService) IntegrationFrameManager.getInstance().getService("GlobalSettingsService");
			getUserDataServletUrl = gss.getSystemSetting("system.userinfo.getuserdata");
			if (getUserDataServletUrl == null) {
				getUserDataServletUrl = GET_USER_DATA_SERVLET_DEFAULT;
			}

			isUserInRoleServletUrl = gss.getSystemSetting("system.userinfo.isuserinrole");
			if (isUserInRoleServletUrl == null) {
				isUserInRoleServletUrl = IS_USER_IN_ROLE_SERVLET_DEFAULT;
			}
			
			getUserRolesUrl = gss.getSystemSetting("system.userinfo.getuserroles");
			if (getUserRolesUrl == null) {
				getUserRolesUrl = GET_USER_ROLES_DEFAULT;
			}

			
			isUserLoggedInServletUrl = gss.getSystemSetting("system.userinfo.loginok");
			if (isUserLoggedInServletUrl == null) {
				isUserLoggedInServletUrl = IS_USER_LOGGED_IN_SERVLET_DEFAULT;
			}
			
			logoutServletUrl = gss.getSystemSetting("system.userinfo.logout");
			if (logoutServletUrl == null) {
				logoutServletUrl  = LOGOUT_SERVLET_DEFAULT;
			}
			
			companyInfoServletUrl = gss.getSystemSetting("system.userinfo.getcompanyinfo");
			if (companyInfoServletUrl == null) {
				companyInfoServletUrl = GET_COMPANY_INFO_SERVLET_DEFAULT;
			}
		} catch (ServiceNotFoundException e) {
			logger.debug("Cannot found GlobalSystemSettings service, using defaults for UIS servlets URLs.");
		}
    	
    }
    
    /**
     * Resets all session state locally, without contacting the server and without notifying
     * listeners, unlike a logout login event.
     */
    @Override
	public void logout() {
		loggedIn = false;
		offlineAuthenticated = false;
		lastTokenValidity = 0;
		cacheUserInRole.clear();
		companyInfoCache = null; 
		
		// userData is written under the monitor because extract and getUserData read it under the
		// same lock.
		synchronized(this) {
			userData = null;
		}
	}


    /**
     * Finds the text between the first <tag> and the next </tag> by plain string search, with no
     * XML parsing. For userData "<userID>abc</userID>" and tag "userID", startPos is 0 and the end
     * tag is at 11, so the substring from 8 to 11 gives "abc". A missing start or end tag, or null
     * or empty data, yields "".
     */
    private String extract(String tag)
    {
        String idStartTag = "<" + tag + ">";
        String idEndTag = "</" + tag + ">";
        String result = "";

        String data;
        // Copies the reference under the lock so the search works on one string even if logout or
        // a fetch replaces userData meanwhile.
        synchronized (this) {
			data = this.userData;
		}
        if (data != null && data.length() > 0)
        {
            int startPos = data.indexOf(idStartTag);
            if (startPos >= 0)
            {
                int endPos = data.indexOf(idEndTag, startPos);
                if (endPos > 0)
                	result = data.substring((startPos + idStartTag.length()), endPos);
            }
            return(result);
        }
        else
        	return("");
    }
    
 
    /**
     * A logout event clears the caches and fires an event with an empty id, but it is ignored
     * while the user is offline authenticated, and it leaves userData in place. A login event
     * schedules the refresh as a background call, so the listener returns at once. Other states do
     * nothing.
     */
    protected void onLoginEvent(LoginEvent event) {
		// state 2: logged out, state 1: logged in
		if (event.getState() == 2 && !offlineAuthenticated) {
			loggedIn = false;
			lastTokenValidity = 0;
			cacheUserInRole.clear();
			companyInfoCache = null;
			fireEvent(new UserInformationEvent(this, "", false));
		}
		else
		if (event.getState() == 1)
		{

            // Asynchronously refreshing user information
			AuthenticatedCall call = new AuthenticatedCall() {
				
				@Override
				public void execute() throws AuthenticationFailedException,
						CallExecutionException {
					UserInformationService userService = null;
					try {
						// Refresh goes through the service registered as "UserInformationService".
						// Listeners are notified only after refresh returns, with the id read from
						// the freshly loaded record. Lookup and refresh failures are logged and no
						// event fires. AuthenticationFailedException is not caught here and leaves
						// execute.
						userService = (UserInformationService)IntegrationFrameManager.getInstance().getService("UserInformationService");
						userService.refresh();
				    	fireEvent(new UserInformationEvent(UserInfoServiceImpl.this,UserInfoServiceImpl.this.extract(USER_ID), offlineAuthenticated));

					} catch (ServiceNotFoundException e) {
						logger.error(UisCoreLogIDs.UISCORE0000, "UserInformationService not available", e);
					} catch (UserInformationException e) {
						logger.error(UisCoreLogIDs.UISCORE0001, "Error during accessing UserInformationService", e);
					}
					
				}
				
				@Override
				public void handleError(Exception exception) {
					UserInfoServiceImpl.this.logger.error(UisCoreLogIDs.UISCORE0002, "Error during accessing UserInformationService", exception);
				}
			};
			
			logger.debug("Sent new user information request");
			AuthenticationManager.getInstance().asyncExecDeamon(call);
		}
    }   
	
	public void onExit() {
	}
	
	/**
	 * @return the URL of the Base for all calls. 
	 * @throws ServiceNotFoundException if pre-requisites are not met.
	 * 
	 */
	private String buildBaseURL() throws ServiceNotFoundException {
		
		final String protocol = "http://";
		
		// If any looked-up service is missing, ServiceNotFoundException reaches initialize, which
		// then keeps the default URL.
		StarModeSettingsService starModeSettingsService = (StarModeSettingsService) IntegrationFrameManager
				.getInstance().getService("StarModeSettingsService");
		
		ServerConfig serverconfig = starModeSettingsService.getServerConfig(ApplicationIdProvider.getUserInfoAppId());
		
		GlobalSettingsService globalSettingsService = IntegrationFrameManager.getSettingsService();
		final String baseurl = globalSettingsService.getSystemSetting("system.userinfo.baseurl");
		
		StringBuilder urlb = new StringBuilder();
		
		urlb.append((serverconfig.isUseSSL() ? "https://" : protocol));
		
		urlb.append(serverconfig.getAddress());
		
		if (serverconfig.getPort() != null) {
			urlb.append(":");
			urlb.append(serverconfig.getPort());
		}
		
		if (baseurl != null && !baseurl.startsWith("/")) {
			urlb.append("/");
		}
		if (baseurl != null) {
			urlb.append(baseurl.replaceAll("/+$", ""));
		}
		
		return urlb.toString();
	}

	
	/**
     *  returns the userId 
     */
    @Override
	public String getId() {
        // Like the other getters below, this reads only the cached record and never triggers a
        // fetch. Before a load, or after logout, it returns "".
        return extract(USER_ID);
    }
    
    /**
     *  returns the users name 
     */
    @Override
	public String getName() {
        return extract(USER_NAME);
    }
    
    /**
     *  returns the users first name
     */
    @Override
	public  String getFirstName() {
        return extract(USER_FNAME);
    }
    
    /**
     *  returns the users phone number
     */
    @Override
	public String getTelNo() {
        return extract(USER_TEL_NO);
    }
    
    /**
     *  returns the users fax number
     */
    @Override
	public String getFaxNo() {
        return extract(USER_FAX_NO);
    }
    
    /**
     *  returns the users email address
     */
    @Override
	public String getEMail() {
        return extract(USER_EMAIL);
    }
    
    @Override
	public boolean isUserInRole(String roleName) throws UserInformationException {
    	// An authentication failure is reported as "not in role" instead of propagating. Other
    	// UserInformationException failures still reach the caller.
    	try
		{
    		return isUserInRoleInternal(roleName);
		}
		catch (AuthenticationFailedException e)
		{
			return false;
		}
    }
    

	/**
	 * Answers false when nobody is logged in. Otherwise a cached answer wins. Without a cached
	 * entry, an offline user gets false and an online user triggers a server query whose answer is
	 * cached whether it is true or false.
	 */
	private boolean isUserInRoleInternal(String roleName) throws UserInformationException, AuthenticationFailedException {
		if (loggedIn)
		{

			Boolean cachedValue = cacheUserInRole.get(roleName);
			
			if (cachedValue != null) {
			    return cachedValue;
			}
		
			if (offlineAuthenticated) {
				return false;
			}

			String targetURL = this.baseUrl + this.isUserInRoleServletUrl + roleName;
			String response = getHTTPRunner().performRequest(targetURL);
			// Only the exact body "TRUE" counts as membership. Any other body, including "true" or
			// an empty one, is cached as false.
			if ("TRUE".equals(response)) {
				cacheUserInRole.put(roleName,Boolean.TRUE);
			    return true;
			} else {
				cacheUserInRole.put(roleName,Boolean.FALSE);
				return false;
			}
		}
		else
		{
			return false;
		}
	}

    /**
     *  returns a XML string containing information on the current user.
     */
    @Override
	public String getUserData() throws UserInformationException, AuthenticationFailedException {
    	
    	// While logged in, the cached record is returned. Otherwise the record is fetched, and
    	// that successful fetch is what sets loggedIn to true. A failing request throws before
    	// either field changes.
    	String data;
    	if (loggedIn) {
    		synchronized(this) {
    			data = userData;
    		}
    	} else {
			String targetUrl = this.baseUrl + this.getUserDataServletUrl;
			data = getHTTPRunner().performRequest(targetUrl);
			// Both fields are written together under the lock, but loggedIn is read elsewhere
			// without it.
			synchronized(this) {
				userData = data;
				loggedIn = true;
			}
    	}

    	return data;
    }
    

	@Override
	public String consume(String data) throws XentryConsumerException {		
		// The factory turns the incoming text into a command bound to this service, and the
		// command's own result is returned.
		UISSocketCommand command = UISSocketCommandFactory.createCommand(data, this);
		return command.execute();
		
	}

	@Override
	public boolean isConsumable(String recipient) {
		// Only messages addressed exactly to "UIS" are accepted, and the match is case-sensitive.
		return "UIS".equals(recipient);
	}
	
	@Override
	public boolean isUserLoggedIn() throws UserInformationException {
		
		// Offline users never reach the server; their answer is the local flag.
		if (offlineAuthenticated){
			return loggedIn;
		}
		
		// The server is asked only when logged in and past the token validity time. The response
		// body is ignored, and only AuthenticationFailedException turns the answer to false. That
		// false does not clear loggedIn, so a later call past that time asks again.
		if (loggedIn &&  System.currentTimeMillis() > lastTokenValidity)
		{
			try {
				getHTTPRunner().performRequest(this.baseUrl + this.isUserLoggedInServletUrl);
			} catch (AuthenticationFailedException e) {
				logger.error(UisCoreLogIDs.UISCORE0008, e.getMessage(), e);
				return false;
			}
			loggedIn = true;
		}
		return loggedIn;
	}
	
	@Override
	public void refresh() throws UserInformationException, AuthenticationFailedException {
		// Offline sessions are left untouched. Online, clearing loggedIn first makes getUserData
		// fetch a fresh record instead of returning the cached one. The role and company caches
		// are dropped so they reload on demand.
		if (offlineAuthenticated) {
			return;
		}
		
	    this.loggedIn = false;
	    cacheUserInRole.clear();
	    companyInfoCache = null;

	    getUserData();

	}

	/**
	 * Protected so a subclass can supply another RequestRunner; every server call in this class
	 * goes through it.
	 */
	protected RequestRunner getHTTPRunner() {
		return HTTPRequestRunner.getInstance();
	}

	
    /**
     * Apart from its logger it holds no state; it performs a GET and returns the body as a string.
     */
    final static class HTTPRequestRunner implements RequestRunner {
		
		private final ApplicationLogger logger = ApplicationLogger.getLogger(HTTPRequestRunner.class);
    	
        private static RequestRunner instance = null;

        private HTTPRequestRunner() {
        }

        /**
         * Creates the shared instance on the first call and returns that same instance afterwards.
         */
        static RequestRunner getInstance() {
            if (instance == null) {
                instance = new HTTPRequestRunner();
            }
            return instance;
        }
		
		public String performRequest(String targetURL) throws UserInformationException, AuthenticationFailedException {
			// The HTTP client service is looked up again for each request, and a missing service
			// is wrapped in UserInformationException.
			HttpClientService httpClient = getHttpClientService();
			AuthenticationManager.getInstance().registerHttpClient(httpClient);
			return executeHttpRequest(httpClient, targetURL);
		}
		
		private HttpClientService getHttpClientService() throws UserInformationException {
			HttpClientService hcs = null;
			try {
				hcs = (HttpClientService) IntegrationFrameManager.getInstance().getService("HttpClientService");
			} catch (ServiceNotFoundException e) {
				throw new UserInformationException("INDIAES.USERINFO.02X", "Can't get service {0}", "HttpClientService", e);
			}
			
			return hcs;
		}

		/**
		 * Measurement points bracket the request, and the closing point is also recorded, with a
		 * label, when authentication fails. HTTP client and I/O failures are wrapped in
		 * UserInformationException with distinct codes. Try-with-resources closes the response on
		 * every path.
		 */
		private String executeHttpRequest(HttpClientService client, String targetURL) throws UserInformationException, AuthenticationFailedException {
			String response = null;
			
            Measurement.definePoint(15);		
	
			HttpGet method = new HttpGet(targetURL);
			logger.debug("Requesting URL (" + targetURL + ")");
		
			try (CloseableHttpResponse httpResponse = client.execute(method)) {
				response = HttpResponseSupport.getResponseBodyAsString(httpResponse, false);
				logger.debug("Following response received from user information service: " + response);
				if (logger.isTraceEnabled()) {
					for (Header header : httpResponse.getAllHeaders()) {
						logger.trace("Response header parameter: " + header.getName() + "; value: " + header.getValue());
					}
				}
			} catch (HttpClientException e) {
				throw new UserInformationException("INDIAES.USERINFO.03X", "Can't execute service {0}", "HttpClientService", e);
			} catch (IOException e) {
				throw new UserInformationException("INDIAES.USERINFO.04X", "Can't execute service {0}", "HttpClientService", e);
			} catch (AuthenticationFailedException e) {
				Measurement.definePoint(16, "AuthenticationFailedException");
				throw e;
			}
	
            Measurement.definePoint(16);
            
			return response;
		}
    }

	
	@Override
	public List<CompanyInfo> getCompanyInfo() throws UserInformationException, AuthenticationFailedException {
		// A "dummyCompanyInfo" system property bypasses both server and cache and returns canned
		// data; a non-numeric value makes parseInt throw NumberFormatException. Otherwise the list
		// is fetched once and then served from companyInfoCache until a reset. The cached list
		// itself is returned, so all callers share one instance.
		String data = "";
		
		final String dummyCompanyInfo = System.getProperty("dummyCompanyInfo");
		if (dummyCompanyInfo != null) {
			data = getCompanyInfoDummy(Integer.parseInt(dummyCompanyInfo));
			return fillCompanyInfoList(data);
		}
		if (companyInfoCache == null) {
			final String targetUrl = this.baseUrl + this.companyInfoServletUrl;
			data = getHTTPRunner().performRequest(targetUrl);

			companyInfoCache = fillCompanyInfoList(data);
		}
		
		return companyInfoCache;
	}

	private String getCompanyInfoDummy(int number) {
		String data = "<result />";

		// 0 gives an empty result, 1 gives one company whose name contains the line-break token,
		// and any other number gives two companies.
		switch (number) {
		case 0:
			break;
		case 1:
			data = "<result><company><companyId>123456789</companyId><outletId>012345678</outletId><name>fooCompany0$fooLocation</name><city>fooTown</city><zip>12345</zip><pobox>postbox</pobox><region>BW</region><street>fooStreet</street></company></result>";
			break;
		default :
			data = "<result><company><companyId>123456789</companyId><outletId>012345678</outletId><name>fooCompany0</name><city>fooTown</city><zip>12345</zip><pobox>postbox</pobox><region>BW</region><street>fooStreet</street></company><company><companyId>001234567</companyId><outletId>000123456</outletId><name>fooCompany1</name><city>fooTown</city><zip>12345</zip><pobox>postbox</pobox><region>BW</region><street>fooStreet</street></company></result>";

			break;
		}
		return data;
	}
	
	
	/**
	 * Reads companyInfo xml and sets up internal data structure of CompanyInfo.
	 * Validation errors are only logged.
	 * 
	 * @param companyInfoResponse companyInfo xml as delivered by UIS
	 * @return list of CompanyInfo, empty if nothing could be read
	 */
	private List<CompanyInfo> fillCompanyInfoList(String companyInfoResponse) {

		// Initialize List to empty companyInfo List
		List<CompanyInfo> companyInfoList = new ArrayList<>();
		
		// A parse failure is logged and yields the empty list. Schema validation failures are only
		// logged, and the companies are still read afterwards.
		try {
			ResultDocument resultDoc = ResultDocument.Factory.parse(companyInfoResponse);
			
			// Validate resultDoc against xsd schema
			List<XmlError> validationErrors = new ArrayList<>(); 
			XmlOptions options = new XmlOptions();
			options.setErrorListener(validationErrors);

			if (resultDoc.validate(options) == false) {
				StringBuilder errMessage = new StringBuilder();
				errMessage.append("CompanyInfo XML contains the following validation errors:\n");
				Iterator<XmlError> validIter = validationErrors.iterator();
				while (validIter.hasNext()) {
				 errMessage.append(validIter.next());
				 errMessage.append("\n");
				}
				logger.error(UisCoreLogIDs.UISCORE0003, errMessage.toString());
			}
			
			
			
			CompanyInfoResultType companyInfoResult = resultDoc.getResult();
			CompanyInfoType[] companyInfo = companyInfoResult.getCompanyArray(); 
			
			
			// final usage to set all valid CompanyInfoFound into the list
			if (companyInfo != null  && companyInfo.length > 0) {
				for (int i=0; i<companyInfo.length; i++) {
					
					// Every text field except the two ids passes through processCompanyInfoData.
					// The current user id, taken from userData, is attached to each entry, so
					// userData must be set before this method runs.
					companyInfoList.add(new CompanyInfo(companyInfo[i].getCompanyId(), 
							companyInfo[i].getOutletId(),
							processCompanyInfoData(companyInfo[i].getName()),
							processCompanyInfoData(companyInfo[i].getZip()),
							processCompanyInfoData(companyInfo[i].getCity()),
							processCompanyInfoData(companyInfo[i].getStreet()),
							processCompanyInfoData(companyInfo[i].getPobox()),
							processCompanyInfoData(companyInfo[i].getRegion()),
							processCompanyInfoData(companyInfo[i].getOutletCode()),
							processCompanyInfoData(companyInfo[i].getCountry()),
							getId()));
				}
			}
			
		} catch (XmlException e) {
			logger.error(UisCoreLogIDs.UISCORE0004, "Exception while parsing companyInfo response.", e);
		}
		
		return companyInfoList;
	}

	
	/**
	 * Processing of the sent data from UIS. Replaces every COMPANY_INFO_LINE_BREAK.
	 * May show problem cases, where $ was intended behavior.
	 * @param data CompanyInfo data which shall be processed
	 * @return processed String, null if data is null
	 */
	private String processCompanyInfoData(String data) {
		if (data != null) {
			// For "fooCompany0$fooLocation" this gives "fooCompany0, fooLocation". Every '$' is
			// replaced literally, because String.replace does not use regular expressions.
			return data.replace(COMPANY_INFO_LINE_BREAK, COMPANY_INFO_LINE_BREAK_REPLACEMENT);
		}
		return null;
	}
	
    /**
	 * @see com.beltefen.indiaes.service.interfaces.IntegrationFrameService#getServiceId()
	 */
	@Override
	public String getServiceId()
    {
        return("UserInformationService");
    }

	@Override
	public LoginListener getLoginListener() {
		if (loginListener == null) {
			loginListener = new LoginListener() {
				@Override
				public void onLoginEvent(LoginEvent event) {
					UserInfoServiceImpl.this.onLoginEvent(event);	
				}
			};
		}
		return loginListener;
	}

	@Override
	public boolean isOnlineAuhtenticated() {
		// True only for a logged-in user who is not offline authenticated. This method and the
		// next both give false when nobody is logged in.
		if (loggedIn) {
			if (!offlineAuthenticated) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean isOfflineAuhtenticated() {
		if (loggedIn) {
			if (offlineAuthenticated) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void configureOfflineUser(String userName, Properties storage) {
		// Switches to offline mode and restores the record, company list and roles stored under
		// "user.<userName>.". storeUserInfoForOffline writes those keys with the id in lowercase,
		// so the name must match that form. Missing entries give empty values. Restored roles are
		// added to the existing cache without clearing it.
		loggedIn = true;
		offlineAuthenticated = true;
		// Non-null from the start so the company cache counts as loaded; the restored list below
		// replaces it.
		companyInfoCache = new ArrayList<>();
		
		String userDataB64 = storage.getProperty("user." + userName + ".data", "");
		String anUserData = fromBase64(userDataB64);
		
		synchronized(this) {
			userData = anUserData;			
		}
		
		// Runs after userData is set, because fillCompanyInfoList attaches the id read from it to
		// each entry.
		companyInfoCache = fillCompanyInfoList(fromBase64(storage.getProperty("user." + userName + ".comp", "")));
		
		fillUserInRoleCacheFromString(fromBase64(storage.getProperty("user." + userName + ".role", "")));
		
		
	}
	
	/**
	 * Runs only while logged in. It fetches all roles as one ";"-separated body and marks each as
	 * granted, e.g. "admin;viewer" caches admin and viewer as TRUE. Roles cached as FALSE that are
	 * not in the list keep that value.
	 */
	private void loadUserRoles() throws UserInformationException, AuthenticationFailedException {
		if (loggedIn) {
			
			String targetURL = this.baseUrl + this.getUserRolesUrl;
			
			String response = getHTTPRunner().performRequest(targetURL);
			
			for (String role : response.split(";")) {
				cacheUserInRole.put(role,Boolean.TRUE);
			}
			
		}
	}
	
	@Override
	public void storeUserInfoForOffline(Properties storage) throws AuthenticationFailedException {

		// getUserData runs first, so a user not yet loaded gets fetched and loggedIn set; both the
		// id and loadUserRoles depend on that. Roles are loaded in full before the cache is
		// serialized, so the stored string holds every granted role, not only those checked so
		// far. A UserInformationException is logged and skips the entries not yet written.
		try {
			String data = getUserData();
			String userId = getId().toLowerCase(Locale.ENGLISH);
			
			loadUserRoles();
			
			storage.setProperty("user." + userId + ".data", toBase64(data));
			storage.setProperty("user." + userId + ".comp", toBase64(getCompanyInfoListAsXml()));
			storage.setProperty("user." + userId + ".role", toBase64(getUserInRoleCacheString()));
		} catch (UserInformationException e) {
			logger.error(UisCoreLogIDs.UISCORE0007, "Unexpected error", e);
		}
	}


	@Override
	public void setLastTokenValidity(long tokenValidity) {
		this.lastTokenValidity = tokenValidity;
	}

	private String getUserInRoleCacheString() {
		StringBuilder sb = new StringBuilder();
		// Iteration holds the synchronized map's lock, as its iterators require, and keeps only
		// TRUE entries. For {admin=TRUE, guest=FALSE} the result is "admin;", and
		// fillUserInRoleCacheFromString ignores the empty piece after the last ';'.
		synchronized (cacheUserInRole) {
			for (Map.Entry<String ,Boolean> e: cacheUserInRole.entrySet()) {
				if (e.getValue().booleanValue()) {
					sb.append(e.getKey());
					sb.append(";");
				}
			}
		}
		return sb.toString();
	}
	
	private void fillUserInRoleCacheFromString(String roleCache) {
		for (String role: roleCache.split(";")){
			if (!StringUtilities.isEmptyString(role)) {
				cacheUserInRole.put(role, Boolean.TRUE);
			}
		}
	}
	
	/**
	 * Writes the current company list back in the schema that fillCompanyInfoList parses, so the
	 * offline copy is read by the same code. Values are the processed ones, so a '$' already
	 * turned into ", " is stored that way. The user id of each entry is not written, because
	 * reading attaches the current one. getCompanyInfo may fetch from the server here.
	 */
	private String getCompanyInfoListAsXml() throws UserInformationException, AuthenticationFailedException {
		final List<CompanyInfo> list = getCompanyInfo();
		final ResultDocument resultDoc = ResultDocument.Factory.newInstance();
		final CompanyInfoResultType result = resultDoc.addNewResult();
		
		for (CompanyInfo cf : list) {
			final CompanyInfoType company = result.addNewCompany();
			company.setCompanyId(cf.getCompanyId());
			company.setOutletId(cf.getOutletId());
			company.setName(cf.getOutletName());
			company.setZip(cf.getOutletZipCode());
			company.setCity(cf.getOutletCity());
			company.setStreet(cf.getOutletStreet());
			company.setPobox(cf.getOutletPostOfficeBox());
			company.setRegion(cf.getOutletRegion());
			company.setOutletCode(cf.getOutletCode());
			company.setCountry(cf.getOutletCountry());

		}
		
		return "<?xml version='1.0' encoding='UTF-8' ?>" + resultDoc.xmlText();
		
	}
   
	private String toBase64(String data) {
		// The bytes encoded are the encoder buffer's whole backing array, which can extend past
		// the encoded content with zero bytes.
		return Base64.getEncoder().encodeToString(StandardCharsets.UTF_8.encode(data).array());
	}

	private String fromBase64(String dataB64) {
		// trim() removes leading and trailing whitespace and control characters, including any
		// zero characters carried over from toBase64's buffer.
		return StandardCharsets.UTF_8.decode(ByteBuffer.wrap(Base64.getDecoder().decode(dataB64))).toString().trim();
	}	
}
