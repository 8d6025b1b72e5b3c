// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.statistics;

import com.talvovia.cms7.targeting.data.Average;

public class ConstantAverage implements Average {

    private final double value;
    private final double weight;

    public ConstantAverage(final double value, final double weight) {
        this.value = value;
        this.weight = weight;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public double getWeight() {
        return weight;
    }
}
