/* Stand-in for the host application: the user cancelled the login. */
package com.beltefen.indiaes.service.interfaces.login;

public class UserCancelException extends Exception {
}
