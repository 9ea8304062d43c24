/*
 * Adds a fresh location to a copy of the automaton. It links the location in with one generated
 * transition into it and one out of it, leaving the other endpoint of each to the generator.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.Optional;

/**
 * Add a new state with new inputs/outputs to an automaton (partial timed automaton copy).
 */
public class AddStateMutator implements Mutator {
    
    private RandomTAGenerator taGen;

    public AddStateMutator(RandomTAGenerator taGen) {
        this.taGen = taGen;
    }
    
    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        TimedAutomaton mutant = original.copy();    
        int id = 0;
        // Finds the smallest n whose id "s" + n is unused; with states s0, s1 and s3 the loop
        // stops at id 2.
        while (true) {
            final int candidate = id;
            if (mutant.getStates().stream().noneMatch(s -> s.getId().equals("s" + candidate))) {
                break;
            }
            id++;
        }
        Location newState = new Location("s" + id);

        mutant.getStates().add(newState);
        
        taGen.addTransition(mutant, Optional.empty(), Optional.of(newState));
        taGen.addTransition(mutant, Optional.of(newState), Optional.empty());
        
        return mutant;    
    }
    
}
