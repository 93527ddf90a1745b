/*
 * Marks value tokens, after which a non-comma command ends a condition.
 */
package com.solsarel.util.query.tokenizer.atomic;

public class ValueToken extends BasicToken {
    
    public ValueToken() {
        super();
    }

    public ValueToken(String value) {
        super(value);
    }
    
}
