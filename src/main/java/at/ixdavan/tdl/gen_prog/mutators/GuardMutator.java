/*
 * Changes the guard of one transition, chosen with Mutator.selectTransition, in a copy of the
 * automaton. A transition with an empty guard gets a whole new guard from the generator. Otherwise
 * one random constraint is edited in place, either by switching its relation or by shifting its
 * constant K. It returns null when there are no transitions.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.ClockConstraint;
import at.ixdavan.tdl.util.data.ClockConstraint.Relation;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Choose a random existing transition and change one of its guard-related attributes (partial timed automaton copy).
 */
public class GuardMutator implements Mutator {

    private Random randSource;
    /**
     * Upper bound used when shifting a constant upward.
     */
    private int largestConstant;
    private RandomTAGenerator taGen = null;

    /**
     * Relations a mutated constraint may switch to. An EnumSet keeps them in one order, so a
     * seeded run draws the same relation every time.
     */
    private static final Set<Relation> relations = EnumSet.noneOf(Relation.class);

    static {
        relations.add(Relation.leq);
        relations.add(Relation.lt);
        relations.add(Relation.geq);
        relations.add(Relation.gt);
    }

    public GuardMutator(Random randSource, int largestConstant, RandomTAGenerator taGen) {
        this.randSource = randSource;
        this.largestConstant = largestConstant;
        this.taGen = taGen;
    }

    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        TimedAutomaton mutant = original.copy();
        
        if (mutant.getTransitionList().isEmpty()) {
            return null;
        }

        Edge selectedTrans = Mutator.selectTransition(mutant, randSource);

        if (selectedTrans.getGuard().getConstraints().isEmpty()) {
            // no constraints, so just create a new guard (partial)
            mutant.removeTransition(selectedTrans);
            mutant.addTransition(selectedTrans.copyButReplace(
                    taGen.randomGuard(mutant, !selectedTrans.getAction().isInput())
            ));
        } else {
            // One time in five the relation changes; otherwise the constant changes.
            if (randSource.nextDouble() < 0.2) {
                ClockConstraint selectedConstraint = CollectionUtil.anyRandom(selectedTrans.getGuard().getConstraints(), randSource);
                List<Relation> relationsChoice = new ArrayList<>(relations);

                // Removing the current relation makes sure a different one is drawn.
                relationsChoice.remove(selectedConstraint.getRelation());

                // Transitions whose action is not an input may not switch to gt.
                if (!selectedTrans.getAction().isInput()) {
                    relationsChoice.remove(Relation.gt);
                }

                selectedConstraint.setRelation(CollectionUtil.anyRandom(relationsChoice, randSource));
            } else {
                ClockConstraint selectedConstraint = CollectionUtil.anyRandom(selectedTrans.getGuard().getConstraints(), randSource);

                // Half of the constant edits move K by exactly one, up or down with even odds.
                if (randSource.nextBoolean()) {                
                    if (randSource.nextBoolean()) {
                        selectedConstraint.setK(selectedConstraint.getK() + 1);
                    } else {
                        selectedConstraint.setK(selectedConstraint.getK() - 1);
                    }
                } else {
                    if (randSource.nextBoolean()) {                
                        // Raises K by a random 1 to bound, so largestConstant 10 and K 7 give a
                        // new K of 8 to 10.
                        int bound = largestConstant - selectedConstraint.getK();
                        
                        // When K is already at or above largestConstant there is no room upward,
                        // so K is lowered by 1 to K instead; K 12 becomes 0 to 11.
                        if (bound <= 0) {
                            int change = randSource.nextInt(selectedConstraint.getK()) + 1;
                            selectedConstraint.setK(selectedConstraint.getK() - change);
                        } else {
                            int change = randSource.nextInt(bound) + 1;
                            selectedConstraint.setK(selectedConstraint.getK() + change);
                        }
                        
                    } else {
                        // Lowering needs a positive K for nextInt, so a K of zero or less is
                        // raised by 1 to largestConstant minus K instead. K 0 with largestConstant
                        // 10 becomes 1 to 10.
                        if (selectedConstraint.getK() <= 0) {
                            int bound = largestConstant - selectedConstraint.getK();
                            int change = randSource.nextInt(bound) + 1;
                            selectedConstraint.setK(selectedConstraint.getK() + change);
                        } else {
                            // Lowers K by 1 to K, so K 5 becomes 0 to 4.
                            int change = randSource.nextInt(selectedConstraint.getK()) + 1;
                            selectedConstraint.setK(selectedConstraint.getK() - change);                            
                        }
                    }
                }
            }
        }
        return mutant;
    }

}
