/* Stand-in for the designer runtime: the development environment's view of the runtime login. */
package com.teradyne.ds.gradex.service.login;

public class XentryLoginService implements LoginService {
    private String userName;
    private int loginState;

    public void updateRuntimeLogin(String userName, int loginState) {
        this.userName = userName;
        this.loginState = loginState;
    }
}
