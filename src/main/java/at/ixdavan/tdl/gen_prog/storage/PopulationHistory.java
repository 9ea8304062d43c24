/*
 * Records the Generations of one genetic-programming run in a list indexed by generation number,
 * trimming each stored population to historySize individuals. An observable integer holds the
 * newest generation announced. add advances it after updateInterval generations, and finished or
 * updateListeners force it to the last index. Individuals can also be appended to the newest
 * stored generation.
 */
package at.ixdavan.tdl.gen_prog.storage;

import at.ixdavan.tdl.gen_prog.Individual;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;

/**
 * History of Genetic Programing.
 * Stores a sequence of {@link Generation Generations}, listeners are only notified with updateInterval differences.
 * Allows inserting and receiving listeners.
 */
public class PopulationHistory<T> {
    private List<Generation<T>> history = null;
    private IntegerProperty lastGenerationAdded = new SimpleIntegerProperty();
    private int updateInterval = 1;
    private int historySize;

    public PopulationHistory(int maxNrGen) {
        history = new ArrayList<Generation<T>>(maxNrGen);
        // -1 marks that no generation has been announced yet.
        lastGenerationAdded.set(-1);
    }

    public synchronized void add(int gen, List<Individual<T>> population, List<Individual<T>> failingPopulation, Individual<T> best, int genOfBest) {
        // The index must not exceed the current size, so generations are added in order from 0;
        // best is stored as passed and is not trimmed.
        history.add(gen, new Generation<T>(gen, truncate(population), truncate(failingPopulation), best, genOfBest));
        if (gen - lastGenerationAdded.get() >= updateInterval) {
            lastGenerationAdded.setValue(gen);
        }
    }

    // keeps at most historySize individuals
    private List<Individual<T>> truncate(List<Individual<T>> pop) {
        // setHistorySize must be called first, since with the default 0 every stored list is
        // empty; e.g. 50 individuals with historySize 10 keep the first 10, copied out of the
        // caller's list.
        return new ArrayList<>(pop.subList(0, Math.min(pop.size(), historySize)));
    }

    public synchronized void finished() {
        lastGenerationAdded.set(history.size() - 1);
    }

    public synchronized void addListener(ChangeListener<? super Number> listener) {
        lastGenerationAdded.addListener(listener);
    }

    public synchronized Generation<T> get(int gen) {
        return history.get(gen);
    }

    public synchronized void updateListeners() {
        lastGenerationAdded.set(history.size() - 1);
    }

    public void insertIntoLastGen(Individual<T> newIndividual) {
        // Takes the last stored entry, which may be past the announced generation; throws if
        // nothing was added yet.
        Generation<T> lastGen = history.get(history.size() - 1);
        lastGen.insert(newIndividual);
    }

    public int getLastGen() {
        return lastGenerationAdded.get();
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public List<Generation<T>> getHistory() {
        return history;
    }
}
