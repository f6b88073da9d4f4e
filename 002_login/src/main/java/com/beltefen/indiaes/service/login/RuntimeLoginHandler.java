package com.beltefen.indiaes.service.login;

import com.ixtatia.diagnosisplatform.utils.NetworkConfiguration;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.teradyne.ds.util.ApplicationLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * This class defines common attributes and methodes for any Handler which will include:
 * <ul>
 * <li> <strong>obtaining server address from the networkConfiguration</strong>
 * <li> <strong>fills the properties from the redirection</strong>
 * </ul>  
 */
public abstract class RuntimeLoginHandler {
    /**
     * Login states a handler can report.
     */
    public enum RuntimeLoginState {
        LOGGED_OUT,
        LOGGED_IN,
        LOGGED_IN_POPUP;
    }
    
    private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(RuntimeLoginHandler.class);
    protected HttpClient client;
    protected RuntimeLoginDialogIfc loginDialog;
    protected String loginServer;
    protected String loginServerHost;
    private String lastRedirection;

    /**
     * Helper method which dumps the received Input Stream when trace is active.
     * 
     * @param responseBodyAsStream the stream to be dumped
     * @return the an InputStream
     */
    protected InputStream logInputStream(InputStream responseBodyAsStream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            // Marking with the largest limit lets the whole body be read and then rewound.
            if (responseBodyAsStream.markSupported()) {
                responseBodyAsStream.mark(Integer.MAX_VALUE);
            }
            // The whole body is read into memory before anything is logged, even when trace is
            // off.
            while ((len = responseBodyAsStream.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            LOGGER.trace("Received data:");
            LOGGER.trace(baos.toString("UTF-8"));
            // A stream that cannot be rewound has been used up, so a copy of the read bytes is
            // returned instead.
            if (responseBodyAsStream.markSupported()) {
                responseBodyAsStream.reset();
                return responseBodyAsStream;
            } else {
                return new ByteArrayInputStream(baos.toByteArray());
            }
        } catch (IOException e) {
            // The bytes read so far come first, then the rest of the stream, whose read error
            // then reaches the caller instead of a silently shortened body.
            return new SequenceInputStream(new ByteArrayInputStream(baos.toByteArray()), responseBodyAsStream);
        }
    }

    /**
     * Sets http client.
     * @param client to be set
     */
    public void setHttpClient(HttpClient client) {
        this.client = client;
    }

    /**
     * Sets network configuration, which includes obtaining server address from networkConfiguration.
     * @param nc networkConfiguration to be set
     */
    public void setNetworkConfiguration(NetworkConfiguration nc){
    	// A null argument gives the full constructed URL; the host part is kept separately.
    	loginServer = nc.getConstructedUrlAsString(null);
    	loginServerHost = nc.getHostUrl();
    }
    
    /**
     * Sets login dialog.
     * @param loginDialog the dialog to be set
     */
    public void setLoginDialog(RuntimeLoginDialogIfc loginDialog) {
        this.loginDialog = loginDialog;
    }
    
    /**
     * Fills the properties from the redirection.
     * @param redirection the redirection the properties to be stored
     * @return true on success
     * @throws IOException
     */
    public abstract boolean fillPropertiesFromRedirection(String redirection) throws IOException;

    /**
     * Reads the handler's own settings from the global settings service.
     */
    public abstract void configure(GlobalSettingsService gss);
    
    /**
     * Returns the request unchanged so the call can wrap an execute; the text is built only when
     * debug is on.
     */
    protected HttpRequestBase logRequest(HttpRequestBase request) {
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Handler ");
            sb.append(getClass().getSimpleName());
            sb.append(" Executing request to: ");
            sb.append(request);
            LOGGER.debug(sb.toString());
        }
        return request;
    }

    /**
     * Keeps only the latest redirection; each call replaces the previous one.
     */
    protected void storeLastRedirection(String uri) {
        lastRedirection = uri;
    }

    public String getLastRedirection() {
        return lastRedirection;
    }
}
