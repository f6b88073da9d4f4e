/*
 * Base for UIS socket commands: it keeps the UserInformationService given at construction and
 * hands it to subclasses, which build the text reply in execute.
 */
package com.beltefen.indiaes.service.userinfo;

import com.beltefen.indiaes.service.interfaces.consumer.XentryConsumerException;
import com.beltefen.indiaes.service.interfaces.userinfo.UISSocketCommand;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;

public abstract class AbstractUISSocketCommand implements UISSocketCommand {

	private UserInformationService uis;

	public AbstractUISSocketCommand(UserInformationService uis) {
		this.uis = uis;
	}

	protected UserInformationService getUserInformationService() {
		return this.uis;
	}

    /**
     * Each concrete command must supply its own reply logic.
     */
    @Override
    public abstract String execute() throws XentryConsumerException;

}
