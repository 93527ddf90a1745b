/*
 * Pairs a query parameter name with its value, keeping the name as the tuple's first element and
 * the value as its second.
 */
package com.solsarel.util.query;

import com.solsarel.util.Tupel;

public class QueryParameter extends Tupel<String, Object> {

    private static final long serialVersionUID = -3022425527393834977L;

    public QueryParameter(String strParameterNameGot, Object strParameterValueGot) {
        this.setFirstElement(strParameterNameGot);
        this.setSecondElement(strParameterValueGot);
    }

}
