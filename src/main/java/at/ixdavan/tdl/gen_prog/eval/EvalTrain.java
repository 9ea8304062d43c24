/*
 * Sets up the parameters for the train evaluation: a delay chooser seeded with -1 and bounded by
 * largestConstant 15, fixed relevant delays of 5.0 and 10.0, and twelve mutator factories. Unlike
 * the random-automaton runs, there is no file import and no seed loop, and the relevant delays are
 * fixed here rather than derived from guard constants.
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
import at.ixdavan.tdl.suls.train.Train;

import java.util.Random;

public class EvalTrain {
    /**
     * Declares InterruptedException, so callers such as EvalTrainAndLight must handle or pass it
     * on.
     */
    public static void main(String[] args) throws InterruptedException {
        new Evaluator("eval/train");

        // parameters for SUL
        new Train();
        // Used for both the delay chooser and SutParameters, so both see the same bound.
        int largestConstant = 15;
        // Seed -1 makes the chooser repeat the same delay sequence on each run.
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1l));

        // parameters for gen prog process
        var params = new Parameters(
                1L,

                new GenProgParameters<>(500, 0, 50, 2000, 0.33, 20, 3, 1, 0.25),

                new TestParameters(0.15, 2000),

                new SutParameters(largestConstant, 2, 1),

                delayChooser.copy()
        );

        // The two relevant delays are fixed values here rather than read from an automaton.
        params.getSutParams().addRelevantDelay(5.0);
        params.getSutParams().addRelevantDelay(10.0);

        // Each factory takes (r, taGen, lConst) and passes only what its mutator's constructor
        // needs; this list has no merge state entry, so there are twelve.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        // Registered with 0, where every other mutator here gets 1.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));

        params.getTestParams().getNrTests();
        String evalAutomatonDirectory = "*native*";
    }
}
