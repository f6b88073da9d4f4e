package com.beltefen.indiaes.service.login;

import com.beltefen.indiaes.service.interfaces.browser.HTTPRequest;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Interface for diagnosis portal runtime login dialog.
 */
public interface RuntimeLoginDialogIfc {
    /**
     * Returns the Username.
     * This can be empty, if the User is not required during Online Login
     * @return the Username as String
     */
    public String getUserName();

    /**
     * Returns the Password.
     * This Password is filled after an Online Login
     * @return the Password as String
     */
    public String getPassword();


    /**
     * Sets the DialogListener, which listens to clicked buttons.
     * @param listener    the listener to be set
     */
    void setLoginDialogListener(DialogListener listener);


    /**
     * Sets the Status Message in the LoginDialog.
     * @param statusMessage the Success / Error Message
     */
    public void setStatusMessage(final String statusMessage);


    /**
     * Navigate the Dialog to the Offline Login (if required).
     * @param listener    the DialogListener (either to set or to update)
     */
    public void startOfflineLogin(DialogListener listener);


    /**
     * Navigate the Dialog to the Online Login.
     * @param url the URL, which initializes the Online Login
     * @param redirectUri the URL prefix whose navigation is handed to the listener
     * @param postRequest the parameters posted to the URL
     * @param listener    the DialogListener (either to set or to update)
     */
    public void startOnlineLogin(String url, String redirectUri, HTTPRequest postRequest,
            DialogListener listener);


    /**
     * Closes LoginDialog.
     */
    public void closeLoginDialog();


    /**
     * Sets the custom Field Names for the received HTTP Fields.
     * This will be shown in the Login Dialog, when the Username and Password Fields are needed.
     * @param userNameField the List of HTTP Field Names that carry the user name
     * @param passwordField the List of HTTP Field Names that carry the password
     */
    public void setOnlineFieldNames(List<String> userNameField, List<String> passwordField);


    /**
     * If true, then this dialog will not return control to its caller
     * until the dialog is disposed (either automatically or by the user).
     * @param     modal specifies whether dialog blocks user input
     */
    void setModal(boolean modal);


    /**
     * Call setVisible(true) to show the dialog.
     */
    void setVisible(final boolean b);

    /**
     * Enables or disables input on the dialog.
     */
    void setEnabled(final boolean b);


    /**
     * This interface is for the listener of the Dialog,
     * which's for detecting the Clicks on the Dialog Buttons.
     */
    public interface DialogListener {
        /**
         * Defines the ActionCode, how the LoginDialog should behave (Ok clicked).
         */
        public void onLoginButton();

        /**
         * Defines the ActionCode, how the LoginDialog should behave (Cancel clicked).
         */
        public void onCancelButton();

        /**
         * Defines the ActionCode for the Navigation on Online Login.
         * @param url the navigated URL, which had matched previously
         * @param cookies the Cookies from the Session
         */
        public void onTargetNavigation(String url, List<Cookie> cookies);

        /**
         * Defines the ActionCode for the Navigation Error on Online Login.
         */
        public void onNavigationError();

    }
}
