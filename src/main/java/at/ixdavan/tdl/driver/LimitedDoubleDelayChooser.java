/*
 * Draws delays uniformly below a fixed maximum from a replaceable random source, returning the
 * maximum itself whenever the draw is not positive; copies start from the fixed seed -1 rather
 * than sharing the original's random source.
 */
package at.ixdavan.tdl.driver;

import java.util.Random;

public class LimitedDoubleDelayChooser implements DelayChooser<Double> {

    private Double max;
    private Random randSource;

    public LimitedDoubleDelayChooser(double largestConstant, Random randSource) {
        this.max = largestConstant;
        this.randSource = randSource;
    }

    @Override
    public Double choose() {
        double delay = this.max * this.randSource.nextDouble();
        // A draw of exactly 0 becomes max, so with a positive max the result lies in (0, max).
        return delay > 0 ? delay : this.max;
    }

    public Random getRandSource() {
        return this.randSource;
    }

    @Override
    public void setRandSource(Random randSource) {
        this.randSource = randSource;
    }

    public LimitedDoubleDelayChooser copy() {
        return new LimitedDoubleDelayChooser(this.max, new Random(-1L));
    }

}
