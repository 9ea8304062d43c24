/*
 * Calls each of fifteen mutators, and CrossOver, on forty automata generated from one Random
 * seeded 5, and checks two things. The input's DOT text must be the same after every call, and
 * every non-null result must pass assertWellFormed. A second test builds a two-location automaton
 * by hand to check SplitStateMutator. assertWellFormed checks only membership: of the initial
 * location, of edge endpoints, of each edge in its source's list, and of actions and clocks.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;
import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class MutatorsTest {

    /**
     * Each mutator and the crossover leave their parents unchanged and give an automaton whose
     * initial location and edge sources are its locations and whose edges use its clocks and
     * actions.
     */
    @Test
    public void mutantsAndOffspringAreWellFormed() {
        Random random = new Random(5);
        // The generator uses the alphabet of SmartLightHold, and both it and the mutators draw
        // from the same Random.
        RandomTAGenerator taGen = new RandomTAGenerator(4, 10, 2, new SmartLightHold().alphabet(), random);
        List<Mutator> mutators = Arrays.asList(new AddGuardConstraintMutator(random, taGen), new AddStateMutator(taGen),
                new AddTransitionMutator(taGen), new ChangeSourceMutator(random), new ChangeTargetMutator(random),
                new GuardMutator(random, 10, taGen), new MergeStateMutator(random), new NullMutator(),
                new RemoveGuardMutator(random), new RemoveLeaveMutator(random), new RemoveTransitionMutator(random),
                new ResetMutator(random), new SinkStateMutator(taGen), new SplitStateMutator(random, taGen),
                new SplitTransition(taGen, random));
        CrossOver<Double> crossOver = new CrossOver<>(random);
        DotExporter dot = new DotExporter();
        int mutants = 0;
        for (int round = 0; round < 40; round++) {
            TimedAutomaton original = taGen.generateSingleTA();
            // The fault is marked before the snapshot, so the check that the input is unchanged
            // covers an automaton that carries a fault.
            original.addFault(original.getInitial());
            // The DOT text serves as a snapshot: any change to the input that reaches the export
            // makes the string comparison fail.
            String before = dot.toDot(original);
            for (Mutator mutator : mutators) {
                // A null result is skipped, but the input is still compared afterwards, with the
                // mutator's class name as the failure message.
                TimedAutomaton mutant = mutator.mutate(original);
                assertEquals(mutator.getClass().getSimpleName(), before, dot.toDot(original));
                if (mutant != null) {
                    assertWellFormed(mutant);
                    mutants++;
                }
            }
            Individual<Double> first = new Individual<>(original, null, 0.2, 0);
            Individual<Double> second = new Individual<>(taGen.generateSingleTA(), null, 0.4, 0);
            // The third argument alternates between true and false with the round's parity, so
            // both modes run twenty times.
            Individual<Double> offspring = crossOver.crossOver(first, second, round % 2 == 0);
            assertWellFormed(offspring.getActualIndividual());
            // 0.3 is the mean of the parents' values 0.2 and 0.4.
            assertEquals(0.3, offspring.getStopProbMutation(), 1e-9);
            // The crossover must also leave the first parent's automaton unchanged.
            assertEquals(before, dot.toDot(original));
        }
        // There are 40 rounds of 15 mutators, 600 calls in all, so more than 400 mutants allows at
        // most 199 null results.
        assertTrue(mutants > 40 * 10);
    }

    /** Splitting a location without outgoing edges still adds the new location. */
    @Test
    public void splittingALocationWithoutOutgoingEdgesAddsTheNewLocation() {
        Location s0 = new Location("s0");
        Location s1 = new Location("s1");
        Action a = new Action("a", true);
        TimedAutomaton ta = new TimedAutomaton(new ArrayList<>(Arrays.asList(s0, s1)), s0, Arrays.asList(a),
                Arrays.asList(new Clock("c0")));
        ta.addTransition(s0, s1, new ClockGuard(), new HashSet<>(), a);
        Random random = new Random(2);
        // This generator knows only action a, with the same Random as the mutator.
        SplitStateMutator split = new SplitStateMutator(random, new RandomTAGenerator(2, 5, 1, new HashSet<>(Arrays.asList(a)), random));
        int mutants = 0;
        for (int i = 0; i < 20; i++) {
            TimedAutomaton mutant = split.mutate(ta);
            // only s1 has an incoming edge, so only a split of s1 gives a mutant
            if (mutant != null) {
                // The mutant has three locations: the original two plus the one added by the
                // split.
                assertEquals(3, mutant.getStates().size());
                assertWellFormed(mutant);
                mutants++;
            }
        }
        // At least one of the 20 draws has to pick s1, or the test fails.
        assertTrue(mutants > 0);
    }

    private static void assertWellFormed(TimedAutomaton ta) {
        assertTrue(ta.getStates().contains(ta.getInitial()));
        for (Edge t : ta.getTransitionList()) {
            assertTrue(ta.getStates().contains(t.getSource()));
            assertTrue(ta.getStates().contains(t.getTarget()));
            // Each edge must also appear in its source's own edge list, so the flat list and the
            // per-location lists agree.
            assertTrue(ta.getTransitions(t.getSource()).contains(t));
            assertTrue(ta.getAlphabet().contains(t.getAction()));
            assertTrue(ta.getClocks().containsAll(t.getResets()));
            // Every clock named in a guard constraint must belong to the automaton.
            t.getGuard().getConstraints().forEach(c -> assertTrue(ta.getClocks().contains(c.getClock())));
        }
    }
}
