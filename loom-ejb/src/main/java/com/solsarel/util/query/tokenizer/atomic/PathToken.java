/*
 * Holds a dotted property path as a list of steps, which can be repaired and extended before being
 * written back as text. errorCorrection inserts missing middle steps using the shared PATHS table,
 * and orderBy appends a sort field from ENTITY_ORDER. Both change the path in place and return
 * this, so calls can be chained.
 */
package com.solsarel.util.query.tokenizer.atomic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PathToken extends BasicToken {

    /**
     * Both tables are public, static and mutable, so entries added at runtime change the behaviour
     * of every PathToken.
     */
    public static final List<List<String>> PATHS = new ArrayList<>();
    public static final Map<String, String> ENTITY_ORDER = new HashMap<>();

    private ArrayList<String> path;

    static {
        PATHS.add(Arrays.asList("ti", "nodeInstance", "estimatedEnd"));
        PATHS.add(Arrays.asList("ti", "processInstance", "processDefinition"));

        ENTITY_ORDER.put("pooledActor", "name");
        ENTITY_ORDER.put("nodeInstance", "name");
        ENTITY_ORDER.put("processInstance", "name");
        ENTITY_ORDER.put("processDefinition", "name");
    }

    public PathToken() {
        super();
    }

    public PathToken(String value) {
        super(value);
        setValue(value);
    }
    
    public ArrayList<String> getPath() {
        return path;
    }

    @Override
    public void setValue(String value) {
        // String.split takes a regex, hence the escaped dot. For example, 'ti.nodeInstance' gives
        // the steps ti and nodeInstance.
        path = new ArrayList<>(Arrays.asList(value.split("\\.")));
    }

    /**
     * Fills in missing middle steps when this path holds the first and last step of a known path.
     */
    public PathToken errorCorrection() {

        for (List<String> path : PATHS) {
            // A path that already starts with the whole known path needs no repair.
            if (StringUtils.join(this.path.toArray(), ".").startsWith(StringUtils.join(path.toArray(), "."))) {
                continue;
            }
            int positiveCount = 0;
            // range starts with one null for each known step, and each first or last step found is
            // inserted at its index. For ti.estimatedEnd against ti, nodeInstance, estimatedEnd,
            // range becomes ti, null, estimatedEnd, null, null, and the loop below inserts
            // nodeInstance at index 1.
            List<String> range = new ArrayList<>(Arrays.asList(new String[path.size()]));
            for (String part : this.path) {
                int idx = path.indexOf(part);
                if (idx == 0 || idx == path.size() - 1) {
                    range.add(idx, part);
                    positiveCount++;
                }
            }
            if (positiveCount < 2) {
                continue;
            }
            for (int i = 0; i < path.size() && i < range.size(); i++) {
                if (range.get(i) == null) {
                    this.path.add(i, path.get(i));
                }
            }
            break;
        }

        return this;
    }

    public PathToken orderBy() {
        // For ti.nodeInstance the last step is listed, so the path becomes ti.nodeInstance.name.
        String lastStep = this.path.get(path.size() - 1);
        if (ENTITY_ORDER.containsKey(lastStep)) {
            this.path.add(ENTITY_ORDER.get(lastStep));
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = path.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

}
