/*
 * Splits an HQL string into typed tokens and groups the tokens of its WHERE part into conditions.
 * The constructor takes each piece matched by TokenizerConf.REGEX and types it by the first
 * TokenizerConf.MAP pattern that matches. It then re-types the name after 'from' as an entity and
 * the name after 'as' as that entity's alias. getConditions walks the finished list, while
 * hasNext, next and reset give a separate cursor over the same list.
 */
package com.solsarel.util.query;

import com.solsarel.util.query.tokenizer.atomic.AliasToken;
import com.solsarel.util.query.tokenizer.atomic.BasicToken;
import com.solsarel.util.query.tokenizer.atomic.CommandToken;
import com.solsarel.util.query.tokenizer.atomic.EntityToken;
import com.solsarel.util.query.tokenizer.atomic.ParenthesisToken;
import com.solsarel.util.query.tokenizer.atomic.PathToken;
import com.solsarel.util.query.tokenizer.atomic.ValueToken;
import com.solsarel.util.query.tokenizer.configuration.TokenizerConf;
import com.solsarel.util.query.tokenizer.grouped.Condition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class QueryTokenizer {

    private final List<BasicToken> tokens = new ArrayList<>();
    private Iterator<BasicToken> iterator = null;

    /**
     * Tokenizes given hql (Hibernate Query Language)
     * string into tokens that are instances of classes derived from BasicToken class.
     */
    public QueryTokenizer(String query) throws IllegalAccessException, InstantiationException {

        // Each regex match becomes one piece; text between matches is never examined.
        Matcher splitter = TokenizerConf.REGEX.matcher(query);
        BasicToken previous = null;
        EntityToken currentEntity = null;

        while (splitter.find()) {

            String part = splitter.group();

            BasicToken token = null;

            // The first pattern in the map's iteration order that finds a match anywhere in the
            // piece decides the token class. Only the matched substring becomes the token text.
            for (Pattern patter : TokenizerConf.MAP.keySet()) {
                Matcher m = patter.matcher(part);
                if (m.find()) {
                    String tokenStr = m.group();
                    // Reflective creation needs a public no-argument constructor on every
                    // configured token class.
                    token = TokenizerConf.MAP.get(patter).newInstance();
                    token.setValue(tokenStr);
                    // previous holds the last non-blank token, so whitespace between a keyword and
                    // a name is skipped. In 'from TaskInstance as t', the name becomes an
                    // EntityToken and 't' becomes an AliasToken, and the two are linked both ways.
                    if (previous != null && previous.toString().equalsIgnoreCase("from") && StringUtils.isNotBlank(tokenStr)) {
                        token = new EntityToken(tokenStr);
                        currentEntity = (EntityToken) token;
                    }
                    if (previous != null && previous.toString().equalsIgnoreCase("as") && StringUtils.isNotBlank(tokenStr)) {
                        token = new AliasToken(tokenStr);
                        if (currentEntity != null) {
                            AliasToken alias = (AliasToken) token;
                            alias.setEntity(currentEntity);
                            currentEntity.setAlias(alias);
                            // Clearing the entity means that a later 'as' yields an alias with no
                            // entity.
                            currentEntity = null;
                        }
                    }
                    break;
                }
            }
            if (token != null) {
                this.tokens.add(token);
            }

            if (StringUtils.isNotBlank(token.toString())) {
                previous = token;
            }

        }
        // The cursor used by hasNext and next starts at the first token. Changing the list through
        // getTokens after this point makes next throw ConcurrentModificationException.
        this.iterator = tokens.iterator();
    }

    /**
     * Splits the query's tokens into groups.
     * Each group is presented by one Condition instance in the results.
     */
    public List<Condition> getConditions() {

        List<Condition> conditions = new ArrayList<>();
        Condition condition = new Condition(this);

        BasicToken previous = null;

        for (BasicToken token : this.getTokens()) {
            // The open condition is replaced without being saved, so tokens collected since the
            // last closed condition are dropped.
            if (token.toString().equalsIgnoreCase("where")) {
                condition = new Condition(this);
            } else if (token instanceof PathToken || token instanceof ValueToken || StringUtils.isBlank(token.toString())) {
                condition.getTokens().add(token);
            } else if (!condition.getTokens().isEmpty() && (token instanceof CommandToken || token instanceof ParenthesisToken)) {
                // After a value, a comma keeps a list going, while any other command or
                // parenthesis closes the condition. For path in ( value , value ), the ')' is kept
                // because the condition already holds '('.
                if (previous != null && previous instanceof ValueToken) {
                    if (token.toString().equals(",")) {
                        condition.getTokens().add(token);
                    } else {
                        if (condition.toString().contains("(")) {
                            condition.getTokens().add(token);
                        }
                        conditions.add(condition.trim(true, true));
                        condition = new Condition(this);
                    }
                } else {
                    condition.getTokens().add(token);
                }
            }
            if (StringUtils.isNotBlank(token.toString())) {
                previous = token;
            } else {
                condition.trim(true, false);
            }
        }

        // A condition still open at the end, such as one ending in a value, is added here.
        if (!condition.getTokens().isEmpty()) {
            conditions.add(condition.trim(true, true));
        }

        return conditions;
    }

    public List<BasicToken> getTokens() {
        return tokens;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public BasicToken next() {
        return iterator.next();
    }

    public void reset() {
        iterator = tokens.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BasicToken token : this.tokens) {
            sb.append(token.toString());
        }
        return sb.toString();
    }

}
