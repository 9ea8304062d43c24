/*
 * Builds the configuration for a generic-programming run against the SmartLightHold system. It
 * uses a delay chooser bounded by 12 with a fixed seed, search, test and SUT parameters, and
 * relevant delays 5 and 10. It registers the same thirteen mutator factories as the sibling
 * launchers. Unlike EvalCAS, it leaves the fitness weights at whatever values Parameters starts
 * with.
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
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;

import java.util.Random;

public class EvalLight {
    public static void main(String[] args) throws InterruptedException {
        Evaluator controller = new Evaluator("eval/light");

        SmartLightHold sol = new SmartLightHold();

        // This one bound is shared by the chooser and SutParameters, so changing it moves both
        // limits together.
        int largestConstant = 12;
        // Seed -1 makes the chooser's random delays the same on every run.
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
        // GenProgParameters differs from EvalCAS in 500 and 50 where EvalCAS passes 2000 and 200,
        // and in 20, 3, 1 where it passes 10, 1, 10. TestParameters matches EvalCAS.
        Parameters params = new Parameters(1, new GenProgParameters<>(500, 0, 50, 2000, 0.33, 20, 3, 1, 0.25),
                new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), delayChooser.copy());
        // Both relevant delays, 5 and 10, stay under the bound of 12.
        params.getSutParams().addRelevantDelay(5);
        params.getSutParams().addRelevantDelay(10);

        // Each factory takes (r, taGen, lConst) and forwards only what its mutator's constructor
        // needs.
        params.getGenProgParams().addMutator(new MutatorConfig(
                (r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        // change source is registered with 0 as its last argument; every other entry passes 1.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        // Only the guard mutator receives lConst.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge state", 1));
    }

}
