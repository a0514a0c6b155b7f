/*
 * Gathers the ids that tell task callbacks and activity results apart, the timeout, the client
 * values sent at login and the permit system's paths. The paths start with a slash and name no
 * host; URL supplies the host. URL and URL_GET_SECRETS are read once, when the class loads. A test
 * must therefore set those properties before anything touches Constants.
 */
package com.cytario.allencountyinspectionrequest;

/**
 * Task and activity request ids, and the permit system's address and calls. URL and
 * URL_GET_SECRETS come from the system properties "permit.url" and "permit.secrets.url".
 */
public class Constants {

	// Task ids (0 is left for a failed notice-settings load)
	public static final int TASK_LOGIN = 1;
	/**
	 * Each task id must stay unique, since one Task callback tells replies apart only by this
	 * number; Common acts on TASK_LOGIN and TASK_INSPECTION.
	 */
	public static final int TASK_PERMIT_RECORD = 2;
	public static final int TASK_ADDRESS_RECORDID = 3;
	public static final int TASK_INSPECTION = 4;
	public static final int TASK_INSPECTION_DOWNLOADED = 5;
	public static final int TASK_IVRUSERNUMBER = 6;
	public static final int TASK_APP_SECRETS = 7;
	public static final int TASK_LOGIN_CANCEL_INSP = 8;
	public static final int TASK_LOGIN_GROUP_CODE = 9;

	// Activity request codes
	public static final int ACTIVITY_SEARCH = 101;
	/**
	 * These run from 101 to 106, so they never equal a task id.
	 */
	public static final int ACTIVITY_CATEGORY = 102;
	public static final int ACTIVITY_INSPECTION_HISTORY = 103;
	public static final int ACTIVITY_SELECT_DATE = 104;
	public static final int ACTIVITY_SUBMIT_PERMIT_INSPECTION = 105;
	public static final int ACTIVITY_UPDATE_INSPECTION_DETAIL = 106;

	public static final int TIMEOUT_VALUE = 30000;
	public static final String strErrorParse = "Something went wrong, please try again.";

	// Client values of the agency (placeholders, matched by the permit-system stand-in)
	public static final String ACCELA_AGENCY_APPID = "county-app-id";
	public static final String ACCELA_AGENCY_APPSECRET = "county-app-secret";
	public static final String ACCELA_ENVIRONMENT = "TEST";
	public static final String ACCELA_GRANT_USERNAME = "county-user";
	public static final String ACCELA_GRANT_PASSWORD = "county-password";
	/**
	 * The OAuth2 password grant puts the username and password above into the token request; the
	 * scope lists the areas the token may reach, separated by spaces.
	 */
	public static final String ACCELA_GRANT_TYPE = "password";
	public static final String ACCELA_SCOPE = "records inspections professionals settings";
	public static final String ACCELA_AGENCY_NAME = "COUNTY";
	public static final String UM_ENTERPRISE_KEY = "county-enterprise-key";

	// Permit system
	public static final String URL = System.getProperty("permit.url", "https://apis.accela.com");
	/**
	 * URL is declared above, so it is already set here. The default builds on it, which means
	 * overriding permit.url alone also moves this address unless permit.secrets.url is set.
	 */
	public static final String URL_GET_SECRETS = System.getProperty("permit.secrets.url", URL + "/v4/settings/notices/{value}");
	public static final String URL_LOGIN_AGENCY = "/oauth2/token";
	/**
	 * The runs of underscores differ in length: four here and in URL_INSPECTION_TYPES, five in
	 * URL_PROFESSIONALS and URL_UPDATE_INSPECTION_INFO.
	 */
	public static final String URL_IVRUSERNUMBER = "/v4/professionals?licenseNumber=____";
	public static final String URL_LICENSE_NUMBER = "/v4/search/records?";
	public static final String URL_PROFESSIONALS = "/v4/records/_____/professionals";
	public static final String URL_ADDRESS = "/v4/records/";
	public static final String URL_INSPECTIONS_V4 = "/v4/search/inspections";
	public static final String URL_PERMIT_TYPE_ID = "/v4/settings/records/types/";
	public static final String URL_INSPECTION_TYPES = "/v4/records/____/inspectionTypes";
	/**
	 * Ends in a question mark, so query parameters follow directly.
	 */
	public static final String URL_AVAILABLE_DATES_V4 = "/v4/inspections/availableDates?";
	public static final String URL_SUBMIT_PERMIT_INSPECTION_V4 = "/v4/inspections/";
	public static final String URL_UPDATE_INSPECTION_INFO = "/v4/inspections/_____";
	/**
	 * Same path as URL_SUBMIT_PERMIT_INSPECTION_V4.
	 */
	public static final String URL_CANCEL_SCHEDULE = "/v4/inspections/";
	public static final String URL_SEARCH_INSPECTION = "/v4/search/inspections/scheduled";
}
