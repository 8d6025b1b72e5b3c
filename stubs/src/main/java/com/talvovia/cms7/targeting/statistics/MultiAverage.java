// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.statistics;

import com.talvovia.cms7.targeting.data.Average;

import java.util.Collection;

/**
 * Combines averages: the value is their weight-weighted mean (0 when they weigh nothing), the
 * weight is the sum of their weights.
 */
public class MultiAverage implements Average {

    private final double value;
    private final double weight;

    public MultiAverage(final Collection<Average> averages) {
        double sum = 0;
        double totalWeight = 0;
        for (Average average : averages) {
            sum += average.getValue() * average.getWeight();
            totalWeight += average.getWeight();
        }
        this.weight = totalWeight;
        this.value = totalWeight == 0 ? 0 : sum / totalWeight;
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
