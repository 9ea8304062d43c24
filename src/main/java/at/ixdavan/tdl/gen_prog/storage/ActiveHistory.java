/*
 * Records one Iteration per iteration, each wrapping its own PopulationHistory, in a list indexed
 * by iteration number. An observable integer holds the newest iteration announced to listeners.
 * add moves it forward only once at least updateInterval iterations have passed. finished and
 * updateListeners force it to the last stored index. Listeners registered with addListener can
 * then read any entry up to that number through get.
 */
package at.ixdavan.tdl.gen_prog.storage;

import at.ixdavan.tdl.gen_prog.Individual;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;

/**
 * History of Active Genetic Programing.
 * Stores a sequence of {@link Iteration Iterations}, listeners are only notified with updateInterval differences.
 * Allows inserting and receiving listeners.
 */
public class ActiveHistory<T> {
    private List<Iteration<T>> history = null;
    private IntegerProperty lastIterationHistoryAdded = new SimpleIntegerProperty();
    private int updateInterval = 1;
    private int historySize;

    public ActiveHistory(int maxIterations) {
        history = new ArrayList<Iteration<T>>(maxIterations);
        // -1 means nothing has been announced yet, so the first change a listener sees starts its
        // range at iteration 0.
        lastIterationHistoryAdded.set(-1);
    }

    public synchronized void add(int iteration, PopulationHistory<T> popHistory) {
        // Inserting at index iteration throws unless iteration is at most the current size, so
        // iterations are expected in order starting at 0.
        history.add(iteration, new Iteration<T>(popHistory, iteration));
        if (iteration - lastIterationHistoryAdded.get() >= updateInterval) {
            lastIterationHistoryAdded.setValue(iteration);
        }
    }


    public synchronized void finished() {
        lastIterationHistoryAdded.set(history.size() - 1);
    }

    public synchronized void addListener(ChangeListener<? super Number> listener) {
        lastIterationHistoryAdded.addListener(listener);
    }

    public synchronized Iteration<T> get(int iteration) {
        return history.get(iteration);
    }

    public synchronized void updateListeners() {
        lastIterationHistoryAdded.set(history.size() - 1);
    }

    public void insertIntoLastGen(Individual<T> newIndividual) {
        Iteration<T> lastIteration = history.get(history.size() - 1);
    }

    public int getLastGen() {
        return lastIterationHistoryAdded.get();
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }
}
