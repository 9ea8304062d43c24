/*
 * Collects the settings for the genetic search in one mutable object. These are population and
 * selection sizes, generation and stagnation limits, the mutation stop probability, the elite
 * count, the simplification frequency, the crossover probability, and a list of mutator
 * configurations. It can be built empty and filled by setters, which is how JAXB uses it. It can
 * also be built through one of two constructors that differ only in whether crossover probability
 * is given.
 */
package at.ixdavan.tdl.gen_prog.parameters;

import java.util.ArrayList;
import java.util.List;

public class GenProgParameters<T> {

  private int populationSize;
  private int additionalRandom;
  private int selectionSize;
  private int maxNrGen;
  private double stopProbMutation;
  private int maxSelectionsWithoutChange;
  private int simplifyFrequency;
  private List<MutatorConfig> mutators;
  /**
   * These defaults matter for the no-argument constructor and for the eight-argument one: both
   * leave nElit at 0 where not assigned, and both leave crossover switched off at 0.0.
   */
  private int nElit = 0;
  private double crossOverProbability = 0.0;

  /**
   * Only the mutator list is created here, so it is never null after construction; every other
   * number stays 0 until set.
   */
  public GenProgParameters() {
    mutators = new ArrayList<>();
  }

  /**
   * Note the argument order: nElit comes before simplifyFrequency, unlike the field order. Two int
   * arguments swapped by a caller would compile without error. This form keeps
   * crossOverProbability at 0.0.
   */
  public GenProgParameters(int populationSize, int additionalRandom,
      int selectionSize, int maxNrGen,
      double stopProbMutation,
      int maxSelectionsWithoutChange,
      int nElit, int simplifyFrequency) {
    this.mutators = new ArrayList<>();
    this.populationSize = populationSize;
    this.additionalRandom = additionalRandom;
    this.selectionSize = selectionSize;
    this.maxNrGen = maxNrGen;
    this.stopProbMutation = stopProbMutation;
    this.maxSelectionsWithoutChange = maxSelectionsWithoutChange;
    this.nElit = nElit;
    this.simplifyFrequency = simplifyFrequency;
  }

  public GenProgParameters(int populationSize, int additionalRandom,
      int selectionSize, int maxNrGen,
      double stopProbMutation,
      int maxSelectionsWithoutChange,
      int nElit, int simplifyFrequency, double crossOverProbability) {
    this.mutators = new ArrayList<>();
    this.populationSize = populationSize;
    this.additionalRandom = additionalRandom;
    this.selectionSize = selectionSize;
    this.maxNrGen = maxNrGen;
    this.stopProbMutation = stopProbMutation;
    this.maxSelectionsWithoutChange = maxSelectionsWithoutChange;
    this.nElit = nElit;
    this.simplifyFrequency = simplifyFrequency;
    this.crossOverProbability = crossOverProbability;
  }

  public int getPopulationSize() {

    return populationSize;
  }

  public void setPopulationSize(int populationSize) {
    this.populationSize = populationSize;
  }

  public int getAdditionalRandom() {
    return additionalRandom;
  }

  public void setAdditionalRandom(int additionalRandom) {
    this.additionalRandom = additionalRandom;
  }

  public int getSelectionSize() {
    return selectionSize;
  }

  public void setSelectionSize(int selectionSize) {
    this.selectionSize = selectionSize;
  }

  public int getMaxNrGen() {
    return maxNrGen;
  }

  public void setMaxNrGen(int maxNrGen) {
    this.maxNrGen = maxNrGen;
  }

  public double getStopProbMutation() {
    return stopProbMutation;
  }

  public void setStopProbMutation(double stopProbMutation) {
    this.stopProbMutation = stopProbMutation;
  }

  public int getMaxSelectionsWithoutChange() {
    return maxSelectionsWithoutChange;
  }

  public void setMaxSelectionsWithoutChange(int maxSelectionsWithoutChange) {
    this.maxSelectionsWithoutChange = maxSelectionsWithoutChange;
  }

  public int getSimplifyFrequency() {
    return simplifyFrequency;
  }

  public void setSimplifyFrequency(int simplifyFrequency) {
    this.simplifyFrequency = simplifyFrequency;
  }

  public void addMutator(MutatorConfig mutator) {
    mutators.add(mutator);
  }

  /**
   * The live list is returned, so changes made by a caller also change these parameters.
   */
  public List<MutatorConfig> getMutators() {
    return mutators;
  }

  /**
   * JAXB reads the mutators back through this, so their names and weights go through XML both
   * ways.
   */
  public void setMutators(List<MutatorConfig> mutators) {
    // The given list is stored as is, not copied. Later addMutator calls therefore write into the
    // caller's list.
    this.mutators = mutators;
  }

  /**
   * Whatever T is, the copy is always typed as GenProgParameters<Double>.
   */
  public GenProgParameters<Double> copy() {
    GenProgParameters<Double> copy = new GenProgParameters<>(populationSize, additionalRandom,
        selectionSize, maxNrGen, stopProbMutation, maxSelectionsWithoutChange, nElit,
        simplifyFrequency, crossOverProbability);
    // Each mutator configuration is copied by its own copy method. The new list belongs only to
    // the copy, so adding or editing mutators there does not affect this object.
    mutators.forEach(m -> copy.addMutator(m.copy()));
    return copy;
  }

  public void setNElit(int newValue) {
    this.nElit = newValue;
  }

  public int getNElit() {
    return nElit;
  }

  public double getCrossOverProbability() {
    return crossOverProbability;
  }

  public void setCrossOverProbability(double crossOverProbability) {
    this.crossOverProbability = crossOverProbability;
  }
}
