/*
 * Names two times of day, each with a string value and an integer code (morning 0, evening 1),
 * with lookups from either form.
 */
package com.solsarel.dashboard.dto;

public enum EDayTime {

	MORNING("morning", 0), EVENING("evening", 1);

	private String value;
	private int code;

	EDayTime(String value, int code) {
		this.value = value;
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Scans all constants; a null or unknown value returns null.
	 */
	public static EDayTime fromValue(String value) {
		EDayTime result = null;

		for (EDayTime one : EDayTime.values()) {
			if (one.getValue().equals(value))
				result = one;
		}

		return result;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Codes other than 0 and 1 fall back to MORNING instead of null, so fromCode(5) returns
	 * MORNING.
	 */
	public static EDayTime fromCode(int code) {
		EDayTime result = null;
		switch (code) {
		case 0: {
			result = EDayTime.MORNING;
			break;
		}
		case 1: {
			result = EDayTime.EVENING;
			break;
		}
		default:
			result = EDayTime.MORNING;
		}

		return result;
	}

}
