/*
 * Holds the access token that Common saves and reloads; the fixed serialVersionUID lets saved
 * files load after compatible class changes.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.io.Serializable;

/**
 * The logged-in agency's access token.
 */
public class UserDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private String token = new String("");

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
