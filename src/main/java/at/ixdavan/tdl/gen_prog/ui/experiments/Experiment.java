/*
 * Builds the named benchmark experiments for the genetic-programming learner and caches each one
 * in a static field, so later calls return the same instance. Each factory method assembles a
 * Parameters object with a system under test, its relevant delays and a set of mutator factories,
 * wraps them in an Experiment, and, for most of them, attaches a DOT text loaded from a classpath
 * resource. The random experiments are read from bundled UPPAAL XML files, which are copied to a
 * temporary file before parsing. The constructor keeps a copy of the starting parameters so that
 * resetToDefault can restore them after the live parameters have been edited.
 */
package at.ixdavan.tdl.gen_prog.ui.experiments;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.LimitedDoubleDelayChooser;
import at.ixdavan.tdl.gen_prog.eval.EvalUtil;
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
import at.ixdavan.tdl.suls.brick_sorter.BrickSorter;
import at.ixdavan.tdl.suls.cas.CAS;
import at.ixdavan.tdl.suls.coffee_machine.CoffeeMachine;
import at.ixdavan.tdl.suls.particle_counter.ParticleCounterLarge;
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;
import at.ixdavan.tdl.suls.train.Train;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * A wrapper class for experiments on SULs.
 */
public class Experiment {

  private String name;

  /**
   * The system under test that the learner queries; it is fixed at construction and replaced only
   * through setSul.
   */
  private SUT<Double> sul;
  /**
   * Live parameters that callers may edit; defaultParams keeps an untouched copy taken in the
   * constructor.
   */
  private Parameters params;
  /**
   * Stays null for the coffee machine and brick sorter experiments, which never load a DOT file;
   * holds a placeholder message when the pc, cas, train or light resource cannot be read.
   */
  private String dotContent = null;
  private int passiveNrTest;
  private int passiveNrGen;
  /**
   * Derived in the constructor from passiveNrGen and not recomputed when setPassiveNrGen is called
   * later.
   */
  private int activeNrIteration;

  // we only want one instance of every experiment in the JVM
  private final Parameters defaultParams;
  /**
   * Each of these static fields is filled on the first call of its factory method and returned
   * unchanged afterwards, so edits made through one caller's reference are seen by every other
   * caller.
   */
  private static Experiment casExperiment = null;
  private static Experiment pcExperiment = null;
  private static Experiment coffeeExperiment = null;
  private static Experiment lightExperiment = null;
  private static Experiment brickSorterExperiment = null;
  private static Experiment trainExperiment = null;
  private static List<Experiment> randomExperiments = null;

  /**
   * Create a new experiment
   * 
   * @param name
   *          the name of the experiment
   * @param sul
   *          the SUT for the experiment
   * @param params
   *          the default parameters for this experiment
   */
  public Experiment(String name, SUT<Double> sul, Parameters params) {
    this.name = name;
    this.sul = sul;
    this.params = params;
    // Copying here keeps later changes to params from leaking into the snapshot that
    // resetToDefault restores.
    this.defaultParams = params.copy();
    setPassiveNrGen(params.getGenProgParams().getMaxNrGen());
    setPassiveNrTest(params.getTestParams().getNrTests());
    // Integer division: a passiveNrGen of 2000 gives 20 iterations, and 500 (the train experiment)
    // gives 5.
    setActiveNrIteration(getPassiveNrGen() / 100);

  }

  /**
   * Copies the snapshot again rather than reusing it, so the next round of edits also leaves the
   * defaults intact; the passive and active counters keep their current values.
   */
  public void resetToDefault() {
    params = getDefaultParams().copy();
  }

  /**
   * Builds the list once and then returns the same list; four categories of up to ten automata
   * each give at most 40 entries, with fewer if any automaton fails to load.
   */
  public static List<Experiment> randomExperiments() {
    if (randomExperiments != null) {
      return randomExperiments;
    }
    int largestConstant = 20;
    randomExperiments = new ArrayList<>();
    addC10_1(randomExperiments, largestConstant);
    addC10_2(randomExperiments, largestConstant);
    addC15_1(randomExperiments, largestConstant);
    addC20_1(randomExperiments, largestConstant);
    return randomExperiments;
  }

  /**
   * A fresh Parameters object is built in every iteration because addSingleRandom adds relevant
   * delays and mutators to it, and a shared object would collect them from all ten automata.
   */
  private static void addC10_1(List<Experiment> experiments, int largestConstant) {
    for (int i = 1; i <= 10; i++) {
      ActiveParameters activeParameters = new ActiveParameters(2000, 40, 0.9, 0.1, 2, 2000, 0.5, 2000);
      Parameters params = new Parameters(1l,
          new GenProgParameters<Double>(2000, 0, 100, 2000, 0.33, 10, 1, 10, 0.25),
          new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), activeParameters, null);
      addSingleRandom(experiments, i, params, "C10/1", "10_1");
    }
  }

  /**
   * Uses the same settings as C10/1 except for the last SutParameters argument, which is 2 instead
   * of 1.
   */
  private static void addC10_2(List<Experiment> experiments, int largestConstant) {
    for (int i = 1; i <= 10; i++) {
      ActiveParameters activeParameters = new ActiveParameters(2000, 40, 0.9, 0.1, 2, 2000, 0.5, 2000);
      Parameters params = new Parameters(1l,
          new GenProgParameters<Double>(2000, 0, 100, 2000, 0.33, 10, 1, 10, 0.25),
          new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 2), activeParameters, null);
      addSingleRandom(experiments, i, params, "C10/2", "10_2");
    }
  }

  /**
   * Its parameter values match C10/1 exactly; only the category label and resource directory
   * differ.
   */
  private static void addC15_1(List<Experiment> experiments, int largestConstant) {
    for (int i = 1; i <= 10; i++) {
      ActiveParameters activeParameters = new ActiveParameters(2000, 40, 0.9, 0.1, 2, 2000, 0.5, 2000);
      Parameters params = new Parameters(1l,
          new GenProgParameters<Double>(2000, 0, 100, 2000, 0.33, 10, 1, 10, 0.25),
          new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), activeParameters, null);
      addSingleRandom(experiments, i, params, "C15/1", "15_1");
    }
  }

  /**
   * Differs from the other categories in the third and fourth GenProgParameters arguments (2000
   * and 3000) and in the first TestParameters argument (0.1).
   */
  private static void addC20_1(List<Experiment> experiments, int largestConstant) {
    for (int i = 1; i <= 10; i++) {
      ActiveParameters activeParameters = new ActiveParameters(2000, 40, 0.9, 0.1, 2, 2000, 0.5, 2000);
      Parameters params = new Parameters(1l,
          new GenProgParameters<Double>(2000, 0, 2000, 3000, 0.33, 10, 1, 10, 0.25),
          new TestParameters(0.1, 2000), new SutParameters(largestConstant, 2, 1), activeParameters, null);
      addSingleRandom(experiments, i, params, "C20/1", "20_1");
    }
  }

  /**
   * Loads automaton number i of one category and appends it to experiments. Any exception,
   * including a missing XML or DOT resource, is printed and the experiment is left out, so the
   * caller's list can end up shorter. For catDirName "10_1" and i 3, the resources read are
   * automata/random/10_1/10_1_3.xml and the matching .dot file, resolved relative to this class's
   * package.
   */
  private static void addSingleRandom(List<Experiment> experiments,
      int i,
      Parameters params,
      String categoryName,
      String catDirName) {
    InputStream fileStream = Experiment.class
        .getResourceAsStream("automata/random/" + catDirName + "/" + catDirName + "_" + i + ".xml");
    // The Java 9 form of try-with-resources closes the already opened stream when the block ends,
    // including when it ends with an exception.
    try (fileStream) {
      // The importer takes a File, so the resource text is first copied to a temporary file that
      // is deleted when the JVM exits.
      File uppaalAut = File.createTempFile("upp_aut", ".xml");
      uppaalAut.deleteOnExit();
      // Runs before parsing so that the DTD file already exists in the temporary file's directory
      // when the importer reads the XML.
      createDTDFile(uppaalAut);
      Files.write(uppaalAut.toPath(), Collections.singletonList(IOUtils.toString(fileStream)));
      UppaalImporter importer = new UppaalImporter(uppaalAut);
      TimedAutomaton ta = importer.parse();
      // Every constant that appears in the parsed automaton becomes a relevant delay, and 1.0 is
      // then added once per constant; constants {3, 7} lead to adding 3, 7, 1.0 and 1.0.
      Set<Integer> allConstants = EvalUtil.findAllConstants(ta);
      allConstants.forEach(c -> params.getSutParams().addRelevantDelay(c));
      for (int oneCounter = 0; oneCounter < allConstants.size(); oneCounter++) {
        params.getSutParams().addRelevantDelay(1d);
      }
      SUT<Double> sul = new TimedAutomatonSUL(ta);
      defaultMutationOperators(params);
      // The DOT text is read only after the experiment object is built, and add runs only once
      // that read has succeeded, so a missing DOT file also drops the experiment.
      Experiment randomExperiment = new Experiment("random: " + categoryName + " (" + i + ")", sul, params);
      try (InputStream dotStream = Experiment.class
          .getResourceAsStream("automata/random/" + catDirName + "/" + catDirName + "_" + i + ".dot")) {
        randomExperiment.dotContent = IOUtils.toString(dotStream);
      }
      experiments.add(randomExperiment);
    } catch (Exception e) {
      System.out.println("Could not parse random automaton at: " + fileStream);
      e.printStackTrace();
      System.out.println(e.getMessage());
    }
  }

  /**
   * Writes the bundled DTD as flat-1_1.dtd into the directory that holds the given file;
   * createNewFile leaves an existing file in place, and Files.write then overwrites its content.
   */
  private static void createDTDFile(File uppaalAut) throws IOException {
    File dirOfAut = uppaalAut.getParentFile();
    File dtdFile = new File(dirOfAut, "flat-1_1.dtd");
    dtdFile.createNewFile();
    try (InputStream dtdStream = Experiment.class.getResourceAsStream("automata/flat-1_1.dtd")) {
      String dtdContent = IOUtils.toString(dtdStream);
      Files.write(dtdFile.toPath(), Collections.singletonList(dtdContent));
    }
  }

  /**
   * Registers thirteen mutator factories; each lambda receives (r, taGen, lConst) and passes on
   * only the arguments its mutator's constructor takes. The last MutatorConfig argument is 0 for
   * "change source" and 1 for every other entry.
   */
  private static void defaultMutationOperators(Parameters params) {
    params.getGenProgParams().addMutator(
        new MutatorConfig((r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add location", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add edge", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove edge", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink location", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge location", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split location", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));
  }

  /**
   * Creates the Particle counter experiment.
   * 
   * @return the particle counter experiment
   */
  public static Experiment pc() {
    if (pcExperiment != null) {
      return pcExperiment;
    }
    String name = "Particle Counter";
    // The particle counter learns against a largest constant of 15, with 10 as its only extra
    // relevant delay.
    SUT<Double> sul = new ParticleCounterLarge();
    int largestConstant = 15;
    ActiveParameters activeParameters = new ActiveParameters(2000, 40, 0.9, 0.1, 2, 2000, 0.5, 2000);

    Parameters params = new Parameters(1l,
        new GenProgParameters<Double>(2000, 0, 200, 2000, 0.33, 10, 1, 10, 0.25),
        new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), activeParameters, null);

    params.getSutParams().addRelevantDelay(10d);
    defaultMutationOperators(params);

    pcExperiment = new Experiment(name, sul, params);

    // A failed read leaves the experiment usable and sets a placeholder in dotContent instead of
    // propagating the IOException.
    try {
      pcExperiment.dotContent = IOUtils.toString(Experiment.class.getResourceAsStream("automata/pc.dot"));
    } catch (IOException e) {
      pcExperiment.dotContent = "Could not load automaton.";
    }
    return pcExperiment;
  }

  /**
   * Creates the Car Alarm System experiment.
   * 
   * @return the Car Alarm System experiment
   */
  public static Experiment cas() {
    if (casExperiment != null) {
      return casExperiment;
    }
    String name = "Car Alarm System";
    SUT<Double> sul = new CAS();
    int largestConstant = 33;
    ActiveParameters activeParameters = new ActiveParameters(2000, 40, 0.9, 0.1, 2, 2000, 0.5, 2000);
    Parameters params = new Parameters(1l,
        new GenProgParameters<Double>(2000, 0, 200, 2000, 0.33, 10, 1, 10, 0.25),
        new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), activeParameters, null);
    // The order matters: the nondeterminism fitness is set to minus twice the original output
    // weight before that weight is replaced. With an output weight w and a test depth weight d,
    // the values end up as -2w and d/2.
    params.getFitnessParams().setNondetFitness(-params.getFitnessParams().getOutputWeight() * 2.0);
    params.getFitnessParams().setOutputWeight(params.getFitnessParams().getTestDepthWeight() / 2.0);
    // Relevant delays 3, 27 and 30 are added next to the largest constant of 33.
    params.getSutParams().addRelevantDelay(3d);
    params.getSutParams().addRelevantDelay(27d);
    params.getSutParams().addRelevantDelay(30d);
    defaultMutationOperators(params);

    casExperiment = new Experiment(name, sul, params);
    try {
      casExperiment.dotContent = IOUtils.toString(Experiment.class.getResourceAsStream("automata/cas.dot"));
    } catch (IOException e) {
      casExperiment.dotContent = "Could not load automaton.";
    }
    return casExperiment;
  }

  /**
   * Creates the Coffee Machine experiment.
   * 
   * @return the CoffeeMachine experiment.
   */
  public static Experiment coffee() {
    if (coffeeExperiment != null) {
      return coffeeExperiment;
    }
    String name = "Coffee Machine";
    SUT<Double> sul = new CoffeeMachine();
    int largestConstant = 5;
    // A fixed seed of -1 makes java.util.Random produce the same sequence on every run, so the
    // delays chosen repeat from run to run.
    DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));

    // Uses the constructor that takes a delay chooser in place of ActiveParameters, and passes a
    // copy of the chooser.
    Parameters params = new Parameters(1l, new GenProgParameters<Double>(2000, 0, 100, 500, 0.5, 10, 5, 10),
        new TestParameters(0.15, 100), new SutParameters(largestConstant, 3, 1), delayChooser.copy());
    params.getSutParams().addRelevantDelay(2d);
    params.getSutParams().addRelevantDelay(3d);

    // Registers its own eight mutators instead of the default set; remove edge gets 3 and remove
    // guard gets 2 as the last argument, and no DOT text is loaded, so getDotContent returns null.
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add edge", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add location", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove edge", 3));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 2));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
    coffeeExperiment = new Experiment(name, sul, params);
    return coffeeExperiment;
  }

  /**
   * Creates the Train experiment.
   * 
   * @return the Train experiment.
   */
  public static Experiment train() {
    if (trainExperiment != null) {
      return trainExperiment;
    }
    String name = "Train";
    SUT<Double> sul = new Train();
    int largestConstant = 15;
    DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
    // The first GenProgParameters argument here is 500 instead of 2000, so passiveNrGen, and with
    // it activeNrIteration, is derived from this value.
    Parameters params = new Parameters(1l, new GenProgParameters<Double>(500, 0, 50, 2000, 0.33, 10, 3, 10, 0.25),
        new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), delayChooser.copy());
    // Train adds 5 and 10 as relevant delays and uses the default mutator set with the seeded
    // delay chooser.
    params.getSutParams().addRelevantDelay(5d);
    params.getSutParams().addRelevantDelay(10d);
    defaultMutationOperators(params);
    trainExperiment = new Experiment(name, sul, params);
    try {
      trainExperiment.dotContent = IOUtils.toString(Experiment.class.getResourceAsStream("automata/train.dot"));
    } catch (IOException e) {
      trainExperiment.dotContent = "Could not load automaton.";
    }
    return trainExperiment;
  }

  /**
   * Creates the Brick sorter experiment.
   * 
   * @return the Brick sorter experiment.
   */
  public static Experiment brickSorter() {
    if (brickSorterExperiment != null) {
      return brickSorterExperiment;
    }
    String name = "Brick Sorter";
    SUT<Double> sul = new BrickSorter();
    int largestConstant = 30;
    DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));

    // As with the coffee machine, no DOT text is loaded for this experiment.
    Parameters params = new Parameters(1l, new GenProgParameters<Double>(2000, 0, 200, 2000, 0.1, 10, 5, 10),
        new TestParameters(0.25, 100), new SutParameters(largestConstant, 5, 3), delayChooser.copy());
    // Adds five relevant delays in a single call, the largest equal to the largest constant of 30.
    params.getSutParams().addRelevantDelays(2d, 6d, 25d, 27d, 30d);

    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add edge", 1));
    // Add location gets 3 here, and remove edge also gets 3; the remaining mutators match the
    // coffee machine set.
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add location", 3));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove edge", 3));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 2));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
    params.getGenProgParams()
        .addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 1));
    params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));

    brickSorterExperiment = new Experiment(name, sul, params);
    return brickSorterExperiment;
  }

  /**
   * Creates the Smart Light experiment.
   * 
   * @return the Smart Light experiment.
   */
  public static Experiment light() {
    if (lightExperiment != null) {
      return lightExperiment;
    }
    // The display name is "Light", although the system under test is SmartLightHold.
    String name = "Light";
    SUT<Double> sul = new SmartLightHold();
    int largestConstant = 30;
    ActiveParameters activeParameters = new ActiveParameters(2000, 40, 0.9, 0.1, 2, 2000, 0.5, 2000);
    Parameters params = new Parameters(1l,
        new GenProgParameters<Double>(2000, 0, 100, 2000, 0.33, 10, 1, 10, 0.25),
        new TestParameters(0.15, 2000), new SutParameters(largestConstant, 2, 1), activeParameters, null);
    // Adds 10 and 5 as relevant delays before the default mutators are registered.
    params.getSutParams().addRelevantDelays(10d, 5d);
    defaultMutationOperators(params);
    lightExperiment = new Experiment(name, sul, params);
    try {
      lightExperiment.dotContent = IOUtils.toString(Experiment.class.getResourceAsStream("automata/light.dot"));
    } catch (IOException e) {
      lightExperiment.dotContent = "Could not load automaton.";
    }
    return lightExperiment;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public SUT<Double> getSul() {
    return sul;
  }

  public void setSul(SUT<Double> sul) {
    this.sul = sul;
  }

  public Parameters getParams() {
    return params;
  }

  /**
   * Replaces only the live parameters; defaultParams and the passive and active counters stay
   * unchanged.
   */
  public void setParams(Parameters params) {
    this.params = params;
  }

  public Parameters getDefaultParams() {
    return defaultParams;
  }

  /**
   * Can return null (coffee machine, brick sorter) or a placeholder message when the DOT resource
   * could not be read.
   */
  public String getDotContent() {
    return dotContent;
  }

  public int getPassiveNrTest() {
    return passiveNrTest;
  }

  public void setPassiveNrTest(int passiveNrTest) {
    this.passiveNrTest = passiveNrTest;
  }

  public int getPassiveNrGen() {
    return passiveNrGen;
  }

  /**
   * Changing this value does not update activeNrIteration, which keeps the value derived in the
   * constructor.
   */
  public void setPassiveNrGen(int passiveNrGen) {
    this.passiveNrGen = passiveNrGen;
  }

  public int getActiveNrIteration() {
    return activeNrIteration;
  }

  public void setActiveNrIteration(int activeNrIteration) {
    this.activeNrIteration = activeNrIteration;
  }
}
