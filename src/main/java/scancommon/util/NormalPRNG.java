/*
 * sd must be positive, or commons-math throws; nextDouble draws from the distribution's own random
 * generator.
 */
package scancommon.util;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Random numbers drawn from Normal(mean, sd).
 */
public class NormalPRNG extends NormalDistribution {

    public NormalPRNG(double mean, double sd) {
        super(mean, sd);
    }

    public double nextDouble() {
        return sample();
    }

}
