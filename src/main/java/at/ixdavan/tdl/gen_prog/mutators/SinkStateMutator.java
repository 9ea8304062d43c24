/*
 * Adds a fresh location to a copy of the input automaton. It then lets the RandomTAGenerator add a
 * transition whose target is that new location. This mutator never returns null.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.Optional;

public class SinkStateMutator implements Mutator {
  private RandomTAGenerator taGen;

  public SinkStateMutator(RandomTAGenerator taGen) {
    this.taGen = taGen;
  }

  @Override
  public TimedAutomaton mutate(TimedAutomaton original) {
    TimedAutomaton mutant = original.copy();
    // Creates new sink state - eventual transitions are added afterwards
    int id = 0;
    // Finds the smallest n for which "s"+n is not yet a location id. For example, with s0, s1 and
    // s3 present, the new location is s2.
    while (true) {
      final int finalId = id;
      if(!mutant.getStates().stream().anyMatch(s -> s.getId().equals("s" + finalId))) {
        break;
      }
      id++;
    }
    Location newState = new Location("s" + id);
    mutant.getStates().add(newState);
    // An empty source leaves the choice of where the edge starts to the generator, while the
    // target is fixed to the new location.
    taGen.addTransition(mutant, Optional.empty(), Optional.of(newState));
    return mutant;
  }
}
