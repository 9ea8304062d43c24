package at.ixdavan.tdl.driver;

import java.util.Random;

/**
 * Defines the strategy to choose delays between consectuive inputs
 *
 * @param <T>
 *            type of time ({@link Integer}, {@link Double})
 */
public interface DelayChooser<T> {

    /**
     * Choose a delay
     *
     * @return delay between two consecutive inputs
     */
    public T choose();

    /**
     * Later calls to choose draw from this source.
     */
    public void setRandSource(Random randSource);

    /**
     * Returns a chooser with the same settings that can be used on its own.
     */
    public DelayChooser<T> copy();
}
