/*
 * Builds the configuration for a generic-programming run against the CAS system. It creates a
 * fixed-seed delay chooser bounded by 33, plus search, test and SUT parameters. It then rebalances
 * two fitness weights, marks the delays 3, 27 and 30 as relevant, and registers thirteen mutator
 * factories. The method finishes by switching on the debug system property.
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
import at.ixdavan.tdl.suls.cas.CAS;

import java.util.Random;

public class EvalCAS {


    public static void main(String[] args) throws InterruptedException {
        Evaluator controller = new Evaluator("eval/cas");

        CAS sul = new CAS();

        int largestConstant = 33;
        // largestConstant bounds the chooser and also goes into SutParameters, so both share one
        // upper limit. Seed -1 keeps the draws repeatable across runs.
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
        Parameters params = new Parameters(1, new GenProgParameters<>(2000, 0, 200, 2000, 0.33, 10, 1, 10, 0.25),
                new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), delayChooser.copy());
        // Must run before the next line. It reads the output weight while that weight still has
        // its initial value, so an output weight of 4 would make the nondeterminism fitness -8.
        // Only afterwards is the output weight replaced.
        params.getFitnessParams().setNondetFitness(-params.getFitnessParams().getOutputWeight() * 2);
        // The output weight becomes half the test depth weight; for example, a test depth weight
        // of 10 gives 5.0. Dividing by 2.0 keeps fractional results.
        params.getFitnessParams().setOutputWeight(params.getFitnessParams().getTestDepthWeight() / 2.0);

        // All three relevant delays, 3, 27 and 30, lie below the bound of 33 given to the chooser.
        params.getSutParams().addRelevantDelay(3);
        params.getSutParams().addRelevantDelay(27);
        params.getSutParams().addRelevantDelay(30);


        // The factory lambdas receive (r, taGen, lConst), and each one passes on only what its
        // mutator's constructor takes.
        params.getGenProgParams().addMutator(new MutatorConfig(
                (r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        // Unlike the other twelve entries, change source is registered with 0 instead of 1.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        // The guard mutator is the only factory that forwards lConst.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge state", 1));
        // This sets a JVM-wide property: code that reads System.getProperty("debug") afterwards
        // sees "true", while anything earlier in this method ran without it.
        System.setProperty("debug", "true");
    }
}
