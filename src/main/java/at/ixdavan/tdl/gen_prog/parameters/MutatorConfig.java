package at.ixdavan.tdl.gen_prog.parameters;

import at.ixdavan.tdl.gen_prog.mutators.LazyMutator;

/**
 * A mutator factory with its name and its weight, the number of times it is added to the genetic
 * programmer. Only name and weight are written to XML; the factory is not.
 */
public class MutatorConfig {
  private LazyMutator mutator;
  private String name;
  private int weight;

  public MutatorConfig() {

  }

  public MutatorConfig(LazyMutator mutator, String name, int weight) {
    this.mutator = mutator;
    this.name = name;
    this.weight = weight;
  }

  public LazyMutator getMutator() {
    return mutator;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getWeight() {
    return weight;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  public MutatorConfig copy() {
    return new MutatorConfig(mutator, name, weight);
  }
}
