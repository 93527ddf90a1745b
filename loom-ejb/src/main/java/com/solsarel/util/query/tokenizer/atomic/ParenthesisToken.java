/*
 * Marks parenthesis tokens, which, like commands, can end a condition after a value.
 */
package com.solsarel.util.query.tokenizer.atomic;

public class ParenthesisToken extends BasicToken {
    
    public ParenthesisToken() {
        super();
    }

    public ParenthesisToken(String value) {
        super(value);
    }
}
