/*
 * Runs one active-learning evaluation on the light benchmark. It imports a timed automaton from a
 * UPPAAL XML file and wraps it as the system under learning. Every integer constant of that
 * automaton is fed into the run twice: as delay hints for a hint-based chooser and as relevant
 * delays in the SUT parameters. The finished Parameters, the automaton and the interval schedule
 * go into one EvaluationData object, which the Evaluator runs under the label
 * default_params_hints. The returned map of averaged fitness data is then handed to PlotExporter.
 * All configuration has to be complete before performEvaluation is called, because that call
 * receives the already built objects.
 */
package at.ixdavan.tdl.gen_prog.eval;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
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
import at.ixdavan.tdl.gen_prog.parameters.ActiveParameters;
import at.ixdavan.tdl.gen_prog.parameters.GenProgParameters;
import at.ixdavan.tdl.gen_prog.parameters.MutatorConfig;
import at.ixdavan.tdl.gen_prog.parameters.Parameters;
import at.ixdavan.tdl.gen_prog.parameters.SutParameters;
import at.ixdavan.tdl.gen_prog.parameters.TestParameters;
import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.suls.TimedAutomatonSUL;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;
import at.ixdavan.tdl.util.eval.FitnessDataAverage;
import at.ixdavan.tdl.util.eval.export.PlotExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ActiveEvalLightHints {
    public static void main(String[] args) throws Exception {
        String dir = "eval/active/light/hints";
        // dir is reused below as the prefix of the export path, so the evaluator's folder and the
        // plot output stay together.
        Evaluator evaluator = new Evaluator(dir);

        UppaalImporter importer = new UppaalImporter("src/main/resources/light/light.xml");
        // The parsed automaton is used twice: here it becomes the simulated SUT, and further down
        // it is passed to EvaluationData as well.
        TimedAutomaton ta = importer.parse();
        SUT<Double> sul = new TimedAutomatonSUL(ta);
        // The constants come from a Set, so each value appears in hints at most once; the order of
        // hints follows the set's iteration order.
        Set<Integer> allConstants = EvalUtil.findAllConstants(ta);
        List<Double> hints = new ArrayList<>();
        allConstants.forEach(constant -> hints.add(Double.valueOf(constant)));

        // Fixed at 20 instead of being derived from allConstants; it goes only into SutParameters,
        // independent of the hint values.
        int largestConstant = 20;
        // One variable feeds both ActiveParameters and EvaluationData, so the two receive the same
        // test case length limit.
        int maxTestCaseLength = 40;
        // A Random seeded with -1 yields the same sequence on every run, which keeps the chosen
        // delays repeatable. The chooser itself is never handed out directly, only through copy().
        DelayChooser<Double> delayChooser = new HintBasedDoubleChooser(hints, new Random(-1));
        ActiveParameters activeParameters = new ActiveParameters(2000, maxTestCaseLength, 0.9, 0.1, 2, 2000, 0.5, 2000);
        Parameters params = new Parameters(1, new GenProgParameters<>(2000, 0, 200, 100, 0.33, 10, 1, 10, 0.05),
                new TestParameters(0.15, 1), new SutParameters(largestConstant, 2, 1), activeParameters, delayChooser.copy());
        // Fitness evaluation is told not to stop when input nondeterminism is seen.
        params.getFitnessParams().setStopOnInputNonDet(false);

        // The same constants that became hints are registered here as relevant delays.
        allConstants.forEach(constant -> params.getSutParams().addRelevantDelay(constant));


        // Each MutatorConfig gets a factory lambda over (r, taGen, lConst), a display name and an
        // integer. A factory ignores the arguments its mutator does not take, and only the guard
        // mutator uses lConst.
        params.getGenProgParams().addMutator(new MutatorConfig(
                (r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        // change source is the only entry registered with 0 as its last argument; all others pass
        // 1.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge state", 1));

        int testSetSize = 2000;
        int interval = 50;
        int start = 50;
        int trainingSetSize = 50;
        // interval, start and trainingSetSize are all 50 here.
        List<Integer> intervalList = IntervalGenerator.getInitialOffsetInterval(interval, start, trainingSetSize);

        String evalAutomatonDirectory = "*native*";

        // A second delayChooser.copy() is passed here, separate from the one given to Parameters
        // above.
        EvaluationData evalData = new EvaluationData(params, testSetSize,
                evalAutomatonDirectory, "light-benchmark", sul, interval, trainingSetSize, ta, maxTestCaseLength, delayChooser.copy(), intervalList);

        Map<Integer, FitnessDataAverage> results = evaluator.performEvaluation(evalData,
                "default_params_hints", 1, 1);
        // The interval, trainingSetSize and testSetSize that built evalData are passed again,
        // together with the results map unchanged.
        PlotExporter.printEvalResults(interval, trainingSetSize, testSetSize, results, dir + "/" + "light_hints");
    }
}
