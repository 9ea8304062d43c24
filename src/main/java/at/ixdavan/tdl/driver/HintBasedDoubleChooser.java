package at.ixdavan.tdl.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Creates time durations for random test based on delay hints. It
 * creates durations close to delay hints, randomly picks one of the delays,
 * durations between 0 and the maximum delay, and sometimes creates durations
 * outside the range.
 *
 */
public class HintBasedDoubleChooser implements DelayChooser<Double> {

    private List<Double> hints;
    private Double max;
    private Random randSource;
    private double localSearchWidth;

    public HintBasedDoubleChooser(List<Double> hints, Random randSource) {
        this.hints = hints;
        // The hints must not be empty, because get() throws NoSuchElementException on an empty
        // stream.
        this.max = hints.stream().max(Double::compareTo).get();
        this.randSource = randSource;
        Double min = hints.stream().min(Double::compareTo).get();
        // This is the width of the window used near zero and around each hint; for hints 5 and 10
        // it is min(2.5, 5) = 2.5.
        this.localSearchWidth = Math.min(this.max / 4, min);
        System.out.println(hints);
    }

    @Override
    public Double choose() {
        // Each kind has probability 1/3; with a single hint, kind 1 falls through, so the full
        // range gets 2/3.
        int kindOfChoice = this.randSource.nextInt(3);
        if (kindOfChoice == 0) {
            return (this.randSource.nextDouble() * this.localSearchWidth);
        } else if (kindOfChoice == 1 && this.hints.size() > 1) {
            return this.chooseAtHint();
        } else {
            return this.chooseFromRange();
        }
    }

    private Double chooseFromRange() {
        // Uniform in [0, 2 * max), so delays up to twice the largest hint are tried.
        return this.randSource.nextDouble() * this.max * 2;
    }

    @Override
    public void setRandSource(Random randSource) {
        this.randSource = randSource;

    }

    private Double chooseAtHint() {
        double hint = this.hints.get(this.randSource.nextInt(this.hints.size()));
        // The result lies in [hint - width/2, hint + width/2).
        return hint + ((this.randSource.nextDouble() - .5 ) * this.localSearchWidth);
    }

    public HintBasedDoubleChooser copy() {
        // The copy gets a fresh Random with a fixed seed, not this chooser's source.
        return new HintBasedDoubleChooser(new ArrayList<>(this.hints), new Random(-1L));
    }

}
