/*
 * A token for an alias name that points back to its entity token once QueryTokenizer finds it
 * after 'as'.
 */
package com.solsarel.util.query.tokenizer.atomic;

public class AliasToken extends BasicToken {
    
    private EntityToken entity ;

    public AliasToken() {
        super();
    }

    public AliasToken(String value) {
        super(value);
    }

    public EntityToken getEntity() {
        return entity;
    }

    public void setEntity(EntityToken entity) {
        this.entity = entity;
    }
    
    

}
