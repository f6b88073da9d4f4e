/* Stand-in for the designer runtime: the development environment's login service. */
package com.teradyne.ds.gradex.service.login;

public interface LoginService {
}
