/*
 * Carries the outcome of a network or parsing step as public flags plus a message that callers
 * read and set directly; it is Serializable, so it is written out along with any Inspection that
 * holds one.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.io.Serializable;

public class ErrorReport implements Serializable {
	private static final long serialVersionUID = 1L;

	/*
	 * 
	 * Public instance variables so they can be accessed easily
	 */
	public boolean parsingError = false;
	public boolean internetWorking = true;
	public boolean serverWorking = true;
	public boolean signedIn = false;
	public boolean postedSuccessfully = false;
	public boolean timeout = false;
	public boolean tokenExpired = false;
	public boolean unAuthorized = false;
	public boolean scheduled = false;
	public boolean recordsFound = false;
	public boolean downloading = false;
	public String errorMessage = new String("");

	/*
	 * 
	 * Constructor- sets all of the booleans to their defaults
	 */
	public ErrorReport() {
		// A fresh report has only internetWorking and serverWorking true, every other flag false
		// and an empty message, the same values the field initializers give.
		this.parsingError = false;
		this.internetWorking = true;
		this.serverWorking = true;
		this.signedIn = false;
		this.postedSuccessfully = false;
		timeout = false;
		errorMessage = "";
		tokenExpired = false;
		unAuthorized = false;
		scheduled = false;
		recordsFound = false;
		downloading = false;

	}

}
