/*
 * A token for the entity name that follows 'from', linked to its alias token when an 'as' follows.
 */
package com.solsarel.util.query.tokenizer.atomic;

public class EntityToken extends BasicToken {
    
    private AliasToken alias ;

    public EntityToken() {
        super();
    }

    public EntityToken(String value) {
        super(value);
    }

    public AliasToken getAlias() {
        return alias;
    }

    public void setAlias(AliasToken alias) {
        this.alias = alias;
    }

    
}
