/*
 * Configures a generic-programming run on ParticleCounterLarge. It uses a fixed-seed delay chooser
 * bounded by 15, a single relevant delay of 10, and thirteen mutator factories. The search and
 * test settings follow EvalCAS except for two larger counts, and the fitness weights are left
 * untouched.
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

public class EvalParticleCounterLarge {
    public static void main(String[] args) throws InterruptedException {
        Evaluator controller = new Evaluator("eval/particle_counter/");

        ParticleCounterLarge pcl = new ParticleCounterLarge();

        // One value bounds both the chooser and SutParameters, keeping the two limits in step.
        int largestConstant = 15;
        // Seed -1 keeps the sequence of drawn delays repeatable across runs.
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
        // Compared with EvalCAS, the fourth GenProgParameters value is 4000 instead of 2000, and
        // the TestParameters count is 8000 instead of 2000; every other value matches.
        Parameters params = new Parameters(1, new GenProgParameters<>(2000, 0, 200, 4000, 0.33, 10, 1, 10, 0.25),
                new TestParameters(0.15, 8000), new SutParameters(largestConstant, 2, 1), delayChooser.copy());
        // The only relevant delay, 10, lies under the bound of 15.
        params.getSutParams().addRelevantDelay(10);

        // The factory lambdas take (r, taGen, lConst) and pass on only what each mutator's
        // constructor takes.
        params.getGenProgParams().addMutator(new MutatorConfig(
                (r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        // change source alone is registered with 0; the rest pass 1.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        // lConst is forwarded only to the guard mutator.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink state", 1));
        // Here merge state is registered before split state and split edge, whereas the other
        // launchers add it last.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));
    }
}
