/*
 * Names four report intervals, each with a string value and an integer code from 0 (daily) to 3
 * (quarter), with lookups from either form.
 */
package com.solsarel.dashboard.dto;

public enum EReportInterval {

	DAILY("daily", 0), WEEKLY("weekly", 1), MONTHLY("monthly", 2), QUARTER(
			"quarter", 3);

	private String value;
	private int code;

	EReportInterval(String value, int code) {
		this.value = value;
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Scans all constants; a null or unknown value returns null.
	 */
	public static EReportInterval fromValue(String value) {
		EReportInterval result = null;

		for (EReportInterval one : EReportInterval.values()) {
			if (one.getValue().equals(value))
				result = one;
		}

		return result;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Unlike EDayTime.fromCode, a code outside 0 to 3 yields null rather than a default, so
	 * fromCode(4) returns null and callers must handle it.
	 */
	public static EReportInterval fromCode(int code) {
		EReportInterval result = null;
		switch (code) {
		case 0: {
			result = EReportInterval.DAILY;
			break;
		}
		case 1: {
			result = EReportInterval.WEEKLY;
			break;
		}
		case 2: {
			result = EReportInterval.MONTHLY;
			break;
		}
		case 3: {
			result = EReportInterval.QUARTER;
			break;
		}
		default:
			result = null;
		}

		return result;
	}

}
