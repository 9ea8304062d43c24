/*
 * Builds one genetic-programming setup for the small particle counter, with no sweep. It creates
 * an Evaluator writing under eval/particle_counter/small, a ParticleCounterSmall, and a Parameters
 * bundle. The bundle's last GenProgParameters argument, the slot the large-counter sweep fills
 * with its crossover value, is fixed at 0.2. It also sets two fitness stop flags, adds a relevant
 * delay of 10 and registers twelve mutator factories; no merge-state factory is among them.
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
import at.ixdavan.tdl.suls.particle_counter.ParticleCounterSmall;

import java.util.Random;

public class EvalParticleCounterSmall {

    public static void main(String[] args) throws InterruptedException {
        Evaluator evaluator = new Evaluator("eval/particle_counter/small");
        ParticleCounterSmall sul = new ParticleCounterSmall();


        int largestConstant = 15;
        // The fixed seed -1 makes the chooser's random sequence repeat from run to run, and only a
        // copy of the chooser goes into the bundle.
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
        // The first TestParameters argument is 0.25, above the 0.15 used for the large counter,
        // while the second stays at 2000.
        Parameters params = new Parameters(1,
                // pop size, maxGenerations, maxFitnessEvals, selectionRate, <= 0 no cache, tournamentSize
                new GenProgParameters<Double>(1000, 0, 50, 1000, 0.33, 20, 3, 10, 0.2),
                // mutation rate, back prop rate
                new TestParameters(0.25, 2000), // <= 0 auto
                new SutParameters(largestConstant, 2, 1), // automaton parameters
                delayChooser.copy()
        );
        // Input nondeterminism is set to false and output nondeterminism to true, the same pair
        // the large-counter sweep uses.
        params.getFitnessParams().setStopOnInputNonDet(false);
        params.getFitnessParams().setStopOnOutputNonDet(true);

        // 10 is added on top of whatever SutParameters was built with, and nothing in this method
        // clears it afterwards.
        params.getSutParams().addRelevantDelay(10);


        // Each lambda receives random, config and largestConstant1 and forwards only what its
        // constructor takes; only GuardMutator uses the third parameter.
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddGuardConstraintMutator(random, config), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddStateMutator(config), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddTransitionMutator(config), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ChangeTargetMutator(random), "change target", 1));
        // change source and split edge are registered with 0 as their trailing number, remove
        // transition with 3, and the rest with 1.
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ChangeSourceMutator(random), "change source", 0));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new GuardMutator(random, largestConstant1, config), "guard", 1));
        // 3 here is the only trailing number above 1 in this setup.
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new RemoveTransitionMutator(random), "remove transition", 3));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new RemoveGuardMutator(random), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ResetMutator(random), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SinkStateMutator(config), "sink state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SplitStateMutator(random, config), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SplitTransition(config, random), "split edge", 0));
    }
}
