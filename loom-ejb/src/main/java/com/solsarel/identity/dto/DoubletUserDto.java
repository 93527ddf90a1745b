package com.solsarel.identity.dto;

/**
 * A stored user as seen by the doublet check of the identity import.
 */
public class DoubletUserDto {
	private String username;
	private String fullname;
	private String email;

	public DoubletUserDto(String username, String namefirst, String namelast, String email) {
		super();
		this.username = username;
		// Missing parts are dropped, e.g. null and "Doe" give "Doe", and two nulls give "".
		this.fullname = ((namefirst == null ? "" : namefirst) + " " + (namelast == null ? "" : namelast)).trim();
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public String getFullname() {
		return fullname;
	}

	public String getEmail() {
		return email;
	}
}
