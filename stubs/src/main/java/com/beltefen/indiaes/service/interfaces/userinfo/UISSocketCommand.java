/* Stand-in for the host application: a command received on the socket for the user information service. */
package com.beltefen.indiaes.service.interfaces.userinfo;

import com.beltefen.indiaes.service.interfaces.consumer.XentryConsumerException;

public interface UISSocketCommand {
    String execute() throws XentryConsumerException;
}
