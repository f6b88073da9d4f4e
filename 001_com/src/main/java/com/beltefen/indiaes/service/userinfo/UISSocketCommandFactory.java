/*
 * Turns a text command received over the UIS socket into a command object, and defines the two
 * commands it can build. createCommand first checks the general NAME or NAME:ARGUMENT shape, then
 * matches the exact command names. A syntax error and an unknown name therefore give different
 * XentryConsumerException messages, both with id "1". Each built command holds the service passed
 * in. When executed, it returns a plain string reply or wraps a service failure in a
 * XentryConsumerException whose message ends with the service's own message.
 */
package com.beltefen.indiaes.service.userinfo;

import com.beltefen.indiaes.common.util.StringUtil;
import com.beltefen.indiaes.iframe.auth.exceptions.AuthenticationFailedException;
import com.beltefen.indiaes.service.interfaces.consumer.XentryConsumerException;
import com.beltefen.indiaes.service.interfaces.userinfo.UISSocketCommand;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationException;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UISSocketCommandFactory {

	/**
	 * The name allows only letters and digits. The optional argument after a single colon may also
	 * hold underscores and dots, but it must not be empty.
	 */
	private final static String SOCKET_COMMAND_STRUCTURE = "^[A-Za-z0-9]+(:[A-Za-z0-9_.]+)?$";
	private final static String IS_USER_IN_ROLE_COMMAND_REGEX = "ISUSERINROLE:([A-Za-z0-9_.]+)$";
	private final static String GET_USER_DATA_COMMAND_REGEX = "GETUSERDATA";
	private final static String DEF_EXCEPTION_ID = "1";
	private final static String DEF_ERROR_MESSAGE = "Error while executing UIS!";
	private final static String SPACE = " ";
	private final static String DETAILS = "Details:";

	private UISSocketCommandFactory() {
	}

	public static UISSocketCommand createCommand(String command, UserInformationService uis) throws XentryConsumerException {

        // Example: "ISUSERINROLE:" fails here because the colon needs at least one argument
        // character. "getuserdata" passes here but is later rejected as unknown, because the name
        // checks are case-sensitive.
        if (!isValidUISSocketCommand(command)) {
			throw new XentryConsumerException(DEF_EXCEPTION_ID, "Invalid syntax of UIS socket command!");
		}

		// matches() requires the whole text to fit, so "ISUSERINROLE:Admin" gives group(1) =
		// "Admin", which becomes the role to check.
		Matcher userInRoleCommandMatcher = Pattern.compile(IS_USER_IN_ROLE_COMMAND_REGEX).matcher(command);

		// The whole text must equal the name, so "GETUSERDATA:x" passes the syntax check but still
		// ends at the "Unknown command!" exception.
		if (command.matches(GET_USER_DATA_COMMAND_REGEX)) {
			return new GetUserDataCommand(uis);
		} else if (userInRoleCommandMatcher.matches()) {
			return new IsUserInRoleCommand(uis, userInRoleCommandMatcher.group(1));
		}
		throw new XentryConsumerException(DEF_EXCEPTION_ID, "Unknown command!");
	}

    /**
     * Checks the syntax of an incoming UIS socket command, for example:
     * 1. GETUSERDATA
     * 2. ISUSERINROLE:<User Role> (for example: ISUSERINROLE:Administrator)
     *
     * Only the structure NAME or NAME:ARGUMENT is checked here.
     *
     * @param command the command text to check
     * @return true if the command has a valid structure; otherwise false
     */
    public static boolean isValidUISSocketCommand(String command) {
        // Null, empty and blank input is rejected here, so the regex never sees null.
        if (StringUtil.isNullOrWhiteSpace(command)) return false;
        if (!command.matches(SOCKET_COMMAND_STRUCTURE)) return false;

        return true;
    }

	/**
	 * Replies with the user data from the service, flattened to a single line.
	 */
	public static class GetUserDataCommand extends AbstractUISSocketCommand {

		public final static String NEGATIVE_RESPONSE = "N/A";

		public GetUserDataCommand(UserInformationService uis) {
			super(uis);
		}

        @Override
        public String execute() throws XentryConsumerException {
			try {
				String response = getUserInformationService().getUserData();
				// An empty reply becomes "N/A". Otherwise line feeds are removed, e.g. "a\nb"
				// becomes "ab"; carriage returns are not touched.
				response = response.equals("") ? NEGATIVE_RESPONSE : response.replaceAll("\n", "");
				return response;
			} catch (UserInformationException e) {
				throw new XentryConsumerException(DEF_EXCEPTION_ID,
						DEF_ERROR_MESSAGE + SPACE+DETAILS+SPACE + e.getMessage());
			} catch (AuthenticationFailedException e) {
				// Authentication failure gets its own message, so the caller can tell "not logged
				// in" apart from other service errors.
				throw new XentryConsumerException(DEF_EXCEPTION_ID,
						"User is not logged in!"+SPACE+DETAILS+SPACE + e.getMessage());
			}
		}
	}

	public static class IsUserInRoleCommand extends AbstractUISSocketCommand {

		private String roleName;

		public IsUserInRoleCommand(UserInformationService uis, String roleName) {
			super(uis);
			this.roleName = roleName;
		}

        @Override
        public String execute() throws XentryConsumerException {
			// The reply stays "FALSE" unless the service confirms the role, so the result is
			// always the uppercase text TRUE or FALSE.
			String isUserInRole = "FALSE";
			try {
				if (getUserInformationService().isUserInRole(roleName)) {
					isUserInRole = "TRUE";
				}
				return isUserInRole;
			} catch (UserInformationException e) {
				throw new XentryConsumerException(DEF_EXCEPTION_ID,
						DEF_ERROR_MESSAGE + SPACE+DETAILS+SPACE + e.getMessage());
			}
		}
	}
}
