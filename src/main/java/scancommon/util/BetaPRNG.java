/*
 * Both shape parameters must be positive, or commons-math throws; every value drawn lies between 0
 * and 1.
 */
package scancommon.util;

import org.apache.commons.math3.distribution.BetaDistribution;

/**
 * Random numbers drawn from Beta(alpha, beta).
 */
public class BetaPRNG extends BetaDistribution {

    public BetaPRNG(double alpha, double beta) {
        super(alpha, beta);
    }

    public double nextDouble() {
        return sample();
    }

}
