/*
 * Holds a snapshot of one generation: its stored individuals, its failing individuals, the best
 * individual so far and the generation in which that best was found. insert appends an individual
 * afterwards and makes it the new best when it is fitter.
 */
package at.ixdavan.tdl.gen_prog.storage;

import at.ixdavan.tdl.gen_prog.Individual;

import java.util.List;

public class Generation<T> {
    private List<Individual<T>> individuals; // stored individuals of a Generation
    private Individual<T> best;
    private int gen;
    private int genOfBest; // saves in which generation the best was found, gives simple possiblity to check if best changed in current generation
    private List<Individual<T>> failingIndividuals;

    public List<Individual<T>> getFailingIndividuals() {
        return failingIndividuals;
    }

    public List<Individual<T>> getIndividuals() {
        return individuals;
    }

    public Individual<T> getBest() {
        return best;
    }

    public int getGenOfBest() {
        return genOfBest;
    }

    public boolean isBestNew() {
        // True only when the best was found in this very generation, e.g. gen 5 with genOfBest 5.
        return genOfBest == gen;
    }

    public int getGen() {
        return gen;
    }

    public Generation(int gen, List<Individual<T>> individuals, List<Individual<T>> failingIndividuals, Individual<T> best,
                      int genOfBest) {
        this.gen = gen;
        this.individuals = individuals;
        this.failingIndividuals = failingIndividuals;
        this.best = best;
        this.genOfBest = genOfBest;
    }

    public void insert(Individual<T> newIndividual) {
        individuals.add(newIndividual);
        // The comparison is strictly greater, so an equal fitness keeps the existing best; best
        // must not be null here.
        if (newIndividual.getFitness().getActualFitness() > best.getFitness().getActualFitness()) {
            genOfBest = gen;
            best = newIndividual.copyTa();
        }
    }
}
