/*
 * Bundles the settings of a genetic-programming run and wires them into runnable objects: a seed,
 * the search, test, system and fitness groups, an optional active-learning group and a delay
 * chooser. instantiate builds a GeneticProgrammer whose automaton generator, test driver, chooser
 * copy and mutators all draw from one Random seeded with randomSeed, so a fixed seed and parameter
 * set give the same run. activeInstantiate wraps an existing GeneticProgrammer in an
 * ActiveGeneticProgrammer and needs activeParams set. copy duplicates the parameter groups through
 * their own copy methods.
 */
package at.ixdavan.tdl.gen_prog.parameters;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.driver.RandomTestGenerator;
import at.ixdavan.tdl.gen_prog.ActiveGeneticProgrammer;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.gen_prog.fitness.BFSTestCaseExecutor;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.ITestCaseExecutor;
import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.Random;

import javax.xml.bind.annotation.XmlTransient;

public class Parameters {
  
  /**
   * Stays -1 when the no-argument constructor is used; it seeds every Random built by instantiate
   * and activeInstantiate.
   */
  private long randomSeed = -1;
  
  /**
   * Shared by all instances; it is the history size given to both the GeneticProgrammer and the
   * ActiveGeneticProgrammer.
   */
  private static int nrDisplayedTA = 10;
  
  private GenProgParameters<Double> genProgParams;
  private TestParameters testParams;
  private SutParameters sutParams;
  private FitnessParameters fitnessParams;
  private ActiveParameters activeParams;
  /**
   * Excluded from JAXB XML binding, so an instance filled from XML has no chooser until
   * setDelayChooser is called, and instantiate needs one.
   */
  @XmlTransient
  private DelayChooser<Double> delayChooser;
  
  /**
   * Leaves every group null and the seed at -1; the setters must fill the groups before
   * instantiate is called.
   */
  public Parameters() {
    
  }
  
  
  public Parameters(long randomSeed, GenProgParameters<Double> genProgParams,
      TestParameters testParams, SutParameters sutParams,  DelayChooser<Double> delayChooser) {
    this.randomSeed = randomSeed;
    this.genProgParams = genProgParams;
    this.testParams = testParams;
    this.sutParams = sutParams;
    // Fitness settings are derived from the test settings here, and activeParams stays null, so
    // activeInstantiate can't be used with an object built this way.
    this.fitnessParams = new FitnessParameters(testParams);
    this.activeParams = null;
    this.delayChooser = delayChooser;
  }

  public Parameters(long randomSeed, GenProgParameters<Double> genProgParams,
      TestParameters testParams, SutParameters sutParams, ActiveParameters activeParams,
      DelayChooser<Double> delayChooser) {
    this.randomSeed = randomSeed;
    this.genProgParams = genProgParams;
    this.testParams = testParams;
    this.sutParams = sutParams;
    this.fitnessParams = new FitnessParameters(testParams);
    this.activeParams = activeParams;
    this.delayChooser = delayChooser;
  }
  
  

  /**
   * Takes fitnessParams as given instead of deriving it from testParams; copy builds its result
   * through this form.
   */
  public Parameters(long randomSeed, GenProgParameters<Double> genProgParams, TestParameters testParams,
      SutParameters sutParams, FitnessParameters fitnessParams,
      ActiveParameters activeParams, DelayChooser<Double> delayChooser) {
    this.randomSeed = randomSeed;
    this.genProgParams = genProgParams;
    this.testParams = testParams;
    this.sutParams = sutParams;
    this.fitnessParams = fitnessParams;
    this.activeParams = activeParams;
    this.delayChooser = delayChooser;
  }


  /**
   * Uses the parameters to instantiate the corresponding genetic programmer.
   * 
   * @param sut {@link SUT} that the genetic programmer is going to analyze.
   * @return {@link GeneticProgrammer} that uses the given {@link SUT}.
   */
  public GeneticProgrammer<Double> instantiate(SUT<Double> sut) {
    // A new Random from the same seed on each call, so two calls with unchanged parameters give
    // components with identical random sequences.
    Random random = new Random(randomSeed);
    
    RandomTAGenerator taGen = new RandomTAGenerator(sutParams.getInitialMaxStates(), sutParams.getLargestConstant(),
        sutParams.getNrClock(), sut.alphabet(), random);
    
    // The seeded random source is set on the copy rather than on the stored chooser.
    DelayChooser<Double> delayChooseCopy = delayChooser.copy();
    delayChooseCopy.setRandSource(random);
    // The driver shares the seeded Random with the generator and the mutators, so the order in
    // which they draw numbers affects the outcome.
    RandomTestDriver<Double> driver = new RandomTestDriver<>(sut, delayChooseCopy, random, testParams.getTestStopProb(), true);
    
    ITestCaseExecutor<Double> executor = new BFSTestCaseExecutor<>(new DoubleTimeFunctions());
    // Both stop-on-nondeterminism flags of the executor come from fitnessParams.
    executor.setStopOnInputNonDet(fitnessParams.isStopOnInputNonDet());
    executor.setStopOnOutputNonDet(fitnessParams.isStopOnOutputNonDet());
    
    FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor, fitnessParams);
    
    GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(genProgParams.getPopulationSize(), genProgParams.getSelectionSize(),
        genProgParams.getMaxNrGen(), taGen, fitnessCalc, random, driver, testParams.getNrTests(),
        genProgParams.getStopProbMutation(), genProgParams.getMaxSelectionsWithoutChange(),
        genProgParams.getNElit(), genProgParams.getCrossOverProbability());
    genProg.setAdditionalRandom(genProgParams.getAdditionalRandom());
    genProg.setSimplifyFrequency(genProgParams.getSimplifyFrequency());
    
    // Each mutator entry is instantiated weight times: weight 3 adds three separate mutator
    // instances and weight 0 adds none. All of them use the shared Random, the generator and
    // largestConstant.
    genProgParams.getMutators().forEach(mutator -> {
      for (int i = 0; i < mutator.getWeight(); ++i) {
        genProg.addMutator(mutator.getMutator().createMutator(random, taGen, sutParams.getLargestConstant()));
      }
    });
    
    genProg.setHistorySize(Parameters.nrDisplayedTA);
    
    return genProg;
  }

  /**
   * Uses the passed parameters to instantiate an {@link ActiveGeneticProgrammer} that uses the
   * {@link GeneticProgrammer} given as parameter to execute the genetic programming algorithm.
   * 
   * @param sut {@link SUT} that is going to be sampled.
   * @param genProg {@link GeneticProgrammer} used to execute the genetic programming algorithm.
   * @return {@link ActiveGeneticProgrammer} to execute the active genetic programming.
   */
  public ActiveGeneticProgrammer<Double> activeInstantiate(SUT<Double> sut,
      GeneticProgrammer<Double> genProg) {
    // Seeded on its own, so this Random starts with the same sequence as the one built by
    // instantiate.
    Random random = new Random(randomSeed);
    
    ITestCaseExecutor<Double> executor = new BFSTestCaseExecutor<>(new DoubleTimeFunctions());
    
    DelayChooser<Double> delayChooseCopy = delayChooser.copy();
    delayChooseCopy.setRandSource(random);
    
    // Requires activeParams to be non-null; it comes from the six- or seven-argument constructor
    // or from setActiveParams.
    RandomTestGenerator<Double> randomTestGenerator = new RandomTestGenerator<>(random,
        activeParams.getMaxTestCaseLength(), sut, delayChooseCopy,
        new DoubleTimeFunctions(), activeParams.getTransitionDelayProb());
    // getStopProbMutation from genProgParams is reused for the active loop as well.
    ActiveGeneticProgrammer<Double> activeGenProg = new ActiveGeneticProgrammer<>(
        randomTestGenerator, executor, activeParams.getMaxAddedTests(),
        activeParams.getPreferInputProb(), activeParams.getReduceInputPreferation(),
        activeParams.getMaxAttempts(), genProg, activeParams.getMaxTestNr(),
        genProgParams.getStopProbMutation(), activeParams.getMaxGenerations(),
        Parameters.nrDisplayedTA);
    return activeGenProg;
  }
  
  
  public GenProgParameters<Double> getGenProgParams() {
    return genProgParams;
  }


  public void setGenProgParams(GenProgParameters<Double> genProgParams) {
    this.genProgParams = genProgParams;
  }


  public TestParameters getTestParams() {
    return testParams;
  }


  public void setTestParams(TestParameters testParams) {
    this.testParams = testParams;
  }


  public SutParameters getSutParams() {
    return sutParams;
  }


  public void setSutParams(SutParameters sutParams) {
    this.sutParams = sutParams;
  }


  public FitnessParameters getFitnessParams() {
    return fitnessParams;
  }


  public void setFitnessParams(FitnessParameters fitnessParams) {
    this.fitnessParams = fitnessParams;
  }


  public Parameters copy() {
    // activeParams is copied only when present, since a null group has no copy method to call; the
    // delayChooser reference is passed on as is.
    if (activeParams != null) {
      return new Parameters(randomSeed, genProgParams.copy(), testParams.copy(), sutParams.copy(),
          fitnessParams.copy(), activeParams.copy(), delayChooser);
    }
    return new Parameters(randomSeed, genProgParams.copy(), testParams.copy(), sutParams.copy(),
        fitnessParams.copy(), null, delayChooser);
  }


  public long getRandomSeed() {
    return randomSeed;
  }


  public void setRandomSeed(long randomSeed) {
    this.randomSeed = randomSeed;
  }


  public ActiveParameters getActiveParams() {
    return activeParams;
  }


  public void setActiveParams(ActiveParameters activeParams) {
    this.activeParams = activeParams;
  }


  @XmlTransient
  public DelayChooser<Double> getDelayChooser() {
    return delayChooser;
  }


  public void setDelayChooser(DelayChooser<Double> delayChooser) {
    this.delayChooser = delayChooser;
  }
}
