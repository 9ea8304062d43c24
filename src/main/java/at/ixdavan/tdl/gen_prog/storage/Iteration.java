/*
 * Pairs one iteration's PopulationHistory with the hypothesis chosen in that iteration. Setting
 * the hypothesis stores the result of copyTa and flips an observable flag from false to true,
 * which listeners watch to learn that a hypothesis is available.
 */
package at.ixdavan.tdl.gen_prog.storage;

import at.ixdavan.tdl.gen_prog.Individual;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

public class Iteration<T> {
    private PopulationHistory<T> populationHistory;
    /**
     * Starts false and is only ever set to true, and setting true again fires no further change,
     * so listeners hear of it at most once.
     */
    private BooleanProperty hypothesisAdded = new SimpleBooleanProperty();
    private Individual<T> hypothesis = null;
    private int iteration;

    public Iteration(PopulationHistory<T> populationHistory, int iteration) {
        this.populationHistory = populationHistory;
        this.iteration = iteration;
        hypothesisAdded.setValue(false);
    }

    public PopulationHistory<T> getPopulationHistory() {
        return populationHistory;
    }

    public synchronized void setHypothesis(Individual<T> hypothesis) {
        // Stored before the flag is raised, so a listener reacting to the change can already read
        // it through getHypothesis.
        this.hypothesis = hypothesis.copyTa();
        hypothesisAdded.setValue(true);
    }

    public Individual<T> getHypothesis() {
        return hypothesis;
    }

    public int getIteration() {
        return iteration;
    }

    /**
     * A listener added after the hypothesis was set is told of it at once, so it is not missed.
     */
    public synchronized void addHypothesisListener(ChangeListener<? super Boolean> listener) {
        hypothesisAdded.addListener(listener);
        if (hypothesisAdded.get()) {
            listener.changed(hypothesisAdded, false, true);
        }
    }
}
