/*
 * Hibernate SQL function that wraps a field in a COLLATE clause; it takes arguments, needs no
 * parentheses when it has none, and always reports a string result type.
 */
package com.solsarel.filter;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

/**
 * Used to apply SQL COLLATE function.
 */
public class CollationFunction implements SQLFunction
{
    @Override
    public boolean hasArguments()
    {
        return true;
    }

    @Override
    public boolean hasParenthesesIfNoArguments()
    {
        return false;
    }

    @Override
    public Type getReturnType(final Type firstArgumentType, final Mapping mapping) throws QueryException
    {
        return new StringType();
    }

    @Override
    public String render(final Type argType, final List args, final SessionFactoryImplementor factory)
        throws QueryException
    {
        // Exactly two arguments are accepted, the field and the collation name, and both are cast
        // to String. For example ["o.name", "utf8_bin"] renders as "(o.name COLLATE utf8_bin)".
        if (args.size() != 2) {
            throw new IllegalArgumentException("The function has 2 arguments");
        }

        String field = (String) args.get(0);
        String mysqlCollation = (String) args.get(1);

        return '(' + field + " COLLATE " + mysqlCollation + ')';
    }
}
