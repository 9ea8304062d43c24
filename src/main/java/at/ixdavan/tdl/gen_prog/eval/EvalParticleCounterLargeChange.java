/*
 * Sweeps five crossover values for a genetic-programming setup against the large particle counter.
 * Each pass of the loop creates an Evaluator writing under eval/particle_counter/large, a fresh
 * ParticleCounterLarge, and a Parameters bundle whose last GenProgParameters argument is the
 * current crossover value. The bundle is then tuned with two fitness stop flags, a relevant delay
 * of 10 and thirteen mutator factories. Every object is made inside the loop body, so nothing
 * configured in one pass is shared with the next.
 */
package at.ixdavan.tdl.gen_prog.eval;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.LimitedDoubleDelayChooser;
import at.ixdavan.tdl.gen_prog.mutators.AddGuardConstraintMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeSourceMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.MergeStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SinkStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.gen_prog.parameters.GenProgParameters;
import at.ixdavan.tdl.gen_prog.parameters.MutatorConfig;
import at.ixdavan.tdl.gen_prog.parameters.Parameters;
import at.ixdavan.tdl.gen_prog.parameters.SutParameters;
import at.ixdavan.tdl.gen_prog.parameters.TestParameters;
import at.ixdavan.tdl.suls.particle_counter.ParticleCounterLarge;

import java.util.Random;

public class EvalParticleCounterLargeChange {

    public static void main(String[] args) throws InterruptedException {
        // The values are used in the order given, so the first pass runs with 0 and the last with
        // 0.8.
        double[] crossovers = new double[]{0, 0.05,  0.4,  0.6, 0.8};
        for (double crossover : crossovers) {
            Evaluator evaluator = new Evaluator("eval/particle_counter/large");
            ParticleCounterLarge sul = new ParticleCounterLarge();


            // 15 goes both to the delay chooser and as the first SutParameters argument, so
            // editing it here changes both uses together.
            int largestConstant = 15;
            // Random(-1) has a fixed seed, so the chooser draws the same number sequence on every
            // run; the bundle gets delayChooser.copy() rather than the chooser itself.
            DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
            // The loop variable crossover fills the last GenProgParameters slot, which is the only
            // argument that differs between passes.
            Parameters params = new Parameters(1,
                    // pop size, maxGenerations, maxFitnessEvals, selectionRate, <= 0 no cache, tournamentSize
                    new GenProgParameters<Double>(2000, 0, 200, 4000, 0.33, 10, 1, 10, crossover),
                    new TestParameters(0.15, 2000), // <= 0 auto
                    new SutParameters(largestConstant, 2, 1), // automaton parameters
                    delayChooser.copy()
            );
            // The two flags are set opposite ways: false for input nondeterminism and true for
            // output nondeterminism.
            params.getFitnessParams().setStopOnInputNonDet(false);
            params.getFitnessParams().setStopOnOutputNonDet(true);
            params.getSutParams().addRelevantDelay(10);


            // Each factory lambda takes random, config and largestConstant1 and passes on only
            // what its mutator's constructor needs; the third parameter cannot be named
            // largestConstant because a lambda parameter may not reuse the name of a local
            // variable in scope.
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddGuardConstraintMutator(random, config), "add constraint", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddStateMutator(config), "add state", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddTransitionMutator(config), "add transition", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ChangeTargetMutator(random), "change target", 1));
            // change source is the only entry registered with 0 as its trailing number; the other
            // twelve use 1.
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ChangeSourceMutator(random), "change source", 0));
            // GuardMutator is the only mutator given the factory's third argument, so it sees
            // whatever constant the caller of the factory supplies, not the captured local.
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new GuardMutator(random, largestConstant1, config), "guard", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new RemoveTransitionMutator(random), "remove transition", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new RemoveGuardMutator(random), "remove guard", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ResetMutator(random), "reset", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SinkStateMutator(config), "sink state", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new MergeStateMutator(random), "merge state", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SplitStateMutator(random, config), "split state", 1));
            params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SplitTransition(config, random), "split edge", 1));
        }
    }
}
