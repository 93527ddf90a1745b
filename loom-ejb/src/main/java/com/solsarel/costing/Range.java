/*
 * Holds an inclusive long range loaded from a configuration property written as "min-max", where
 * min defaults to 0 and a missing max means unbounded. getLongRange maps that null max to
 * Long.MAX_VALUE so range checks work without a null test.
 */
package com.solsarel.costing;

import com.solsarel.DefaultConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.LongRange;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class Range {

	public Long min = 0l;
	public Long max = null;
	public String name;

	public Range() {
	}

	public Range(String propName) {
		name = propName;
		String prop = DefaultConfiguration.getPropertyValue(propName);
		if (StringUtils.isNotBlank(prop)) {
			// Splitting on "-" means "-5" yields min 0 and max 5, and "5-" yields min 5 with no
			// max; spaces around a number make parseLong throw NumberFormatException.
			String[] vals = prop.split("-");
			if (vals.length >= 1 && StringUtils.isNotBlank(vals[0])) {
				min = Long.parseLong(vals[0]);
			}
			if (vals.length >= 2 && StringUtils.isNotBlank(vals[1])) {
				max = Long.parseLong(vals[1]);
			}
		}
	}

	@JsonIgnore
	public LongRange getLongRange() {
		return new LongRange(min, max != null ? max : Long.valueOf(Long.MAX_VALUE));
	}

	public Long getMin() {
		return min;
	}

	public Long getMax() {
		return max;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return min + " - " + max;
	}

}
