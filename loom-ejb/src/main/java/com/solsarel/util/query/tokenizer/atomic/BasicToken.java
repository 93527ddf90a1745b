package com.solsarel.util.query.tokenizer.atomic;

/**
 * A token of a search query; the value as it stands in the query.
 */
public class BasicToken {

	private String value;

	public BasicToken() {
		super();
	}

	public BasicToken(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Returns null while no value is set, and Condition.trim then treats the token as blank.
		return value;
	}
}
