/*
 * Marks command tokens, which can end a condition after a value.
 */
package com.solsarel.util.query.tokenizer.atomic;

public class CommandToken extends BasicToken {

    public CommandToken() {
        super();
    }

    public CommandToken(String value) {
        super(value);
    }
    
}
