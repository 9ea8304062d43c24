/*
 * Builds random traffic-light tests, runs them through an external Python SUMO runner, and records
 * the light's phase changes as outputs. For each test, cumulative vehicle departure times are
 * written as a route file, the runner is started, and its printed simulation steps and phases
 * become timestamped outputs. These are sorted together with the inputs into one test case.
 * performTests reuses tests stored in a cache file and runs only the missing ones. The same Random
 * drives input choice and stopping and is also handed to the delay chooser.
 */
package at.ixdavan.tdl.suls.traffic_light;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.driver.TestDriver;
import at.ixdavan.tdl.util.data.Action;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class TrafficLightTestDriver implements TestDriver<Integer> {

  private Random random;

  /**
   * Checked after each input is added, so every test has at least one input; with 0.15 a test
   * holds about 6.7 inputs on average.
   */
  private double testStopProb;

  private HintBasedDoubleChooser hintBasedDelayChooser;

  private List<Action> inputs;

  /**
   * Output names "3", "4" and "5" match what phaseToString returns for phases it has no colour
   * name for.
   */
  private HashSet<Action> alphabet;

  private String pathToSumoFiles;

  /**
   * Used with matches(), so the whole stdout line must fit the pattern; phasePattern captures only
   * a single digit.
   */
  private static final Pattern simStepPattern = Pattern.compile(">>>simulation step: (\\d+)");
  private static final Pattern phasePattern = Pattern.compile("phase equals (\\d)");
  /**
   * Relative path, so it resolves against the working directory.
   */
  private TestCache cache = new TestCache("cache.txt");

  private static class TestCache {

    private String cacheName = null;
    /**
     * Static, so it is shared by every TestCache. readCache resets it so cached tests are numbered
     * from 0 in file order.
     */
    private static int id = 0;

    public TestCache(String cacheName) {
      this.cacheName = cacheName;
    }

    /**
     * Overwrites the file with one TestCase.toString() per line, the format parseTcLine reads
     * back.
     */
    public void writeToCache(List<TestCase<Integer>> tcs) throws IOException {
      List<String> tcStrings = tcs.stream().map(TestCase::toString).collect(Collectors.toList());
      Files.write(new File(cacheName).toPath(), tcStrings);
    }

    public List<TestCase<Integer>> readCache() throws IOException {
      File f = new File(cacheName);
      if (!f.exists()) {
        return new ArrayList<>();
      }
      id = 0;
      return Files.readAllLines(f.toPath()).stream()
          .map(this::parseTcLine)
          .collect(Collectors.toList());
    }

    private TestCase<Integer> parseTcLine(String line) {
      TestCase<Integer> tc = new TestCase<>(id++);
      // Parses a line like "<(25,down?),(31,red!)>" into steps (25, input down) and (31, output
      // red).
      String[] splitIntoTimedSymbols = line.replace("<(", "").replace(")>", "").split("\\),\\(");
      for (String timedSymbolString : splitIntoTimedSymbols) {
        Pair<Integer, Action> timedSymbol = parseSymbol(timedSymbolString);
        tc.addStep(timedSymbol.getLeft(), timedSymbol.getRight());
      }
      return tc;
    }

    private Pair<Integer, Action> parseSymbol(String timedSymbolString) {
      String[] split = timedSymbolString.split(",");
      int timeStamp = Integer.parseInt(split[0]);
      boolean isInput = split[1].endsWith("?");
      // Drops the last character, the marker checked above: "down?" gives input "down" and "red!"
      // gives output "red".
      Action symbol = new Action(split[1].substring(0, split[1].length() - 1), isInput);
      return ImmutablePair.of(timeStamp, symbol);
    }
  }

  /**
   * inputs is taken before any output is added, so it holds only "right" and "down", in HashSet
   * iteration order. random, testStopProb and the chooser stay null here, so tests need the public
   * constructor.
   */
  TrafficLightTestDriver() {
    this.alphabet = new HashSet<>();
    this.alphabet.add(new Action("right", true));
    this.alphabet.add(new Action("down", true));
    this.inputs = alphabet.stream().filter(Action::isInput).collect(Collectors.toList());
    this.alphabet.add(new Action("red", false));
    this.alphabet.add(new Action("yellow", false));
    this.alphabet.add(new Action("green", false));
    this.alphabet.add(new Action("3", false));
    this.alphabet.add(new Action("4", false));
    this.alphabet.add(new Action("5", false));

  }


  public TrafficLightTestDriver(Random randSource, double testStopProb, List<Integer> hints, String pathToSumoFiles) {
    this();
    this.random = randSource;
    this.testStopProb = testStopProb;
    // Hints become doubles here, and chosen delays are truncated back to int in
    // createRandomTestInputs.
    this.hintBasedDelayChooser = new HintBasedDoubleChooser(
        hints.stream().map(i -> (double) i).collect(Collectors.toList()),
        randSource);
    this.pathToSumoFiles = pathToSumoFiles;
  }

  /**
   * Runs only the output-urgency probe, with seed 1, not performTests.
   */
  public static void main(String[] args) throws IOException {
    List<Integer> hints = new ArrayList<>();
    hints.add(25);
    hints.add(50);
    String pathToSumoFiles = "../../case_studies/traffic_lights/nlv";
    TrafficLightTestDriver tlTd = new TrafficLightTestDriver(new Random(1), 0.15d, hints, pathToSumoFiles);
    tlTd.testForOutputUrgency();
  }

  @Override
  public List<TestCase<Integer>> performTests(int number) {
    List<TestCase<Integer>> cached = new ArrayList<>();
    try {
      cached = cache.readCache();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    List<TestCase<Integer>> tests = new ArrayList<>(number);

    tests.addAll(cached);

    for (int i = cached.size(); i < number; i++) {
      TestCase<Integer> test = performTest(i);
      tests.add(test);
      System.out.println("Test " + i + ":" + test.toString());
    }

    try {
      cache.writeToCache(tests);
    } catch (IOException e) {
      e.printStackTrace();
    }

    int tI = 0;
    for (TestCase<Integer> test : tests) {
      System.out.println("Test " + (tI++) + ":"  + test.toString());
    }
    return tests;
  }

  private TestCase<Integer> performTest(int id) {
    List<Pair<Integer, Action>> testInputs = createRandomTestInputs();
    try {
      return executeTestInputs(id, testInputs);
    } catch (IOException e) {
      throw new RuntimeException("Could not create temporary file for simulation of traffic light");
    }
  }

  /**
   * Times accumulate: delays 25 then 50 give inputs at 25 and 75.
   */
  private List<Pair<Integer, Action>> createRandomTestInputs() {
    List<Pair<Integer, Action>> testInputs = new ArrayList<>();
    Integer time = 0;
    do {
      Integer delay = hintBasedDelayChooser.choose().intValue();
      time += delay;
      Action input = chooseInput();
      testInputs.add(ImmutablePair.of(time, input));
    } while (!stop());
    return testInputs;
  }

  /**
   * The route file must be written before startProcess, because it overwrites FC_ALL.rou.xml
   * inside the SUMO directory that the runner's configuration sits beside.
   */
  private TestCase<Integer> executeTestInputs(int id, List<Pair<Integer, Action>> testInputs)
      throws IOException {
    List<String> routeXML = toRouteXML(testInputs);
    Path tmpFile = new File(pathToSumoFiles+"/data/FC_ALL.rou.xml").toPath();
    Files.write(tmpFile, routeXML);
    TestCase<Integer> tc = new TestCase<>(id);
    new File("results").mkdirs();
    Process simulationProcess = startProcess(tmpFile);
    List<String> simOutput = readStdOut(simulationProcess);
    List<Pair<Integer, String>> outputs = collectOutputs(simOutput);
    mergeIntoTC(tc, testInputs, outputs);
    return tc;
  }

  /**
   * Sends one "down" vehicle departing at each time from 100 to 999 and prints the gap between the
   * first two sorted steps. For example, a departure at 100 and a phase change at 130 print 30.
   * get(1) throws if a run yields fewer than two steps.
   */
  private void testForOutputUrgency() throws IOException {
    for(int i=100; i<1000; i++) {
      List<Pair<Integer, Action>> testInputs = new ArrayList<>();
      testInputs.add(new ImmutablePair<>(i, new Action("down", true)));
      TestCase<Integer> tc = executeTestInputs(i, testInputs);
      System.out.println(tc);
      System.out.println(tc.get(1).getLeft() - tc.get(0).getLeft());
    }
  }

  /**
   * Stream.sorted is stable on this ordered list, and outputs are added first, so an output
   * sharing a timestamp with an input stays before it.
   */
  private void mergeIntoTC(TestCase<Integer> tc, List<Pair<Integer, Action>> testInputs,
      List<Pair<Integer, String>> outputs) {
    List<Pair<Integer, Action>> outputSymbols = outputs.stream()
        .map(outPair -> ImmutablePair.of(outPair.getLeft(), new Action(outPair.getRight(), false)))
        .collect(Collectors.toList());

    outputSymbols.addAll(testInputs);
    outputSymbols.stream()
        .sorted((p1, p2) -> p1.getLeft().compareTo(p2.getLeft()))
        .forEach(p -> tc.addStep(p.getLeft(), p.getRight()));
  }

  /**
   * Expects step and phase lines to alternate; nextStepMatch tracks which one comes next, and a
   * mismatch is only printed. The first phase only sets the baseline. A later differing phase is
   * recorded at the latest step time, e.g. step 2 with phase 1 after phase 0 gives (2, "yellow").
   */
  List<Pair<Integer, String>> collectOutputs(List<String> simOutput) {
    List<Pair<Integer, String>> outputs = new ArrayList<>();
    int currentTime = 0;
    int phase = -1;
    boolean nextStepMatch = true;
    for (String outline : simOutput) {
      Matcher stepMatcher = simStepPattern.matcher(outline);
      if (stepMatcher.matches()) {
        if (!nextStepMatch) {
          System.out.println("ERROR match: step");
        }
        nextStepMatch = !nextStepMatch;
        currentTime = Integer.parseInt(stepMatcher.group(1));
        continue;
      }
      Matcher phaseMatcher = phasePattern.matcher(outline);
      if (phaseMatcher.matches()) {
        if (nextStepMatch) {
          System.out.println("ERROR match: phase");
        }
        nextStepMatch = !nextStepMatch;
        int newPhase = Integer.parseInt(phaseMatcher.group(1));
        if (phase == -1) {
          phase = newPhase;
          continue;
        } else if (phase != newPhase) {
          phase = newPhase;
          outputs.add(ImmutablePair.of(currentTime, phaseToString(newPhase)));
        }
      }
    }
    return outputs;
  }

  /**
   * Phases 0 to 2 get colour names, and any other digit is returned as its numeral text.
   */
  private String phaseToString(int phase) {
    switch (phase) {
      case 0:
        return "green";
      case 1:
        return "yellow";
      case 2:
        return "red";
      default:
        return phase + "";
    }
  }

  /**
   * readLine returns null only once the process closes its stdout, so this blocks for the whole
   * simulation.
   */
  private List<String> readStdOut(Process simulationProcess) throws IOException {
    List<String> stdOut = new ArrayList<>();
    try (BufferedReader stdOutReader = new BufferedReader(
        new InputStreamReader(simulationProcess.getInputStream()))) {
      String line = "";
      while ((line = stdOutReader.readLine()) != null) {
        stdOut.add(line);
      }
    }
    // The simulator has ended its output; its input is closed and its end awaited.
    simulationProcess.getOutputStream().close();
    simulationProcess.onExit().join();
    return stdOut;
  }

  private Process startProcess(Path tmpFile)
      throws IOException {
    // "python" is resolved through the PATH, and the experiment id and port 8873 are fixed for
    // every run.
    ProcessBuilder pb = new ProcessBuilder(
        "python",
        pathToSumoFiles+"/runner5secs.py",
        "--nogui",
        "--sumocfg",
        pathToSumoFiles+"/data/nylandsvejLoops.sumocfg",
        "--expid",
        "1123",
        "--port", "8873",
        "--loopController");
    // The simulator's error stream is not read, so it is discarded; a full pipe would block the
    // simulator.
    pb.redirectError(ProcessBuilder.Redirect.DISCARD);
    return pb.start();
  }

  /**
   * Each input becomes a vehicle whose route id is the input symbol, so every input symbol must
   * equal a route id defined here, such as "right" or "down". depart is the input's cumulative
   * time, and ids run right_0, right_1, … whatever the route.
   */
  private List<String> toRouteXML(List<Pair<Integer, Action>> testInputs) {
    List<String> xml = new ArrayList<>();
    xml.add("<routes>");
    xml.add(
        "<vType id=\"typeWE\" accel=\"0.8\" decel=\"4.5\" sigma=\"0.5\" length=\"5\" minGap=\"2.5\" maxSpeed=\"16.67\" guiShape=\"bus/coach\"/>");
    xml.add(
        "<vType id=\"typeNS\" accel=\"0.8\" decel=\"4.5\" sigma=\"0.5\" length=\"5\" minGap=\"2.5\" maxSpeed=\"16.67\" guiShape=\"passenger\"/>");
    xml.add(
        "<route id=\"left\" edges=\"366845096#0 366845096#1 366845096#20 366845096#22 366845096#3 366845096#4 366845096#5\"/>");
    xml.add(
        "<route id=\"left_up\" edges=\"366845096#0 366845096#1 366845096#20 366845096#22 -157076458#1 -157076458#0\"/>");
    xml.add(
        "<route id=\"left_down\" edges=\"366845096#0 366845096#1 366845096#20 366845096#22 -26446721#2 -26446721#1 -26446721#0\"/>");
    xml.add(
        "<route id=\"right\" edges=\"-366845096#5 -366845096#4 -366845096#30 -366845096#32 -366845096#2 -366845096#1 -366845096#0\"/>");
    xml.add(
        "<route id=\"right_up\" edges=\"-366845096#5 -366845096#4 -366845096#30 -366845096#32 -157076458#1 -157076458#0\"/>");
    xml.add(
        "<route id=\"right_down\" edges=\"-366845096#5 -366845096#4 -366845096#30 -366845096#32 -26446721#2 -26446721#1 -26446721#0\"/>");
    xml.add(
        "<route id=\"up\" edges=\"157076458#0 157076458#1 -26446721#2 -26446721#1 -26446721#0\"/>");
    xml.add(
        "<route id=\"up_left\" edges=\"157076458#0 157076458#1 -366845096#2 -366845096#1 -366845096#0\"/>");
    xml.add(
        "<route id=\"down\" edges=\"26446721#0 26446721#1 26446721#2 -157076458#1 -157076458#0\"/>");
    xml.add(
        "<route id=\"down_right\" edges=\"26446721#0 26446721#1 26446721#2 366845096#3 366845096#4 366845096#5\"/>");

    int id = 0;
    for (Pair<Integer, Action> i : testInputs) {
      xml.add(String.format("<vehicle id=\"right_%d\" type=\"typeWE\" route=\"%s\" depart=\"%d\" color=\"1,0,0\"/>",id++, i.getRight().getSymbol(), i.getLeft()));
    }
    xml.add("</routes>");
    return xml;
  }

  private Action chooseInput() {
    return inputs.get(random.nextInt(inputs.size()));
  }

  private boolean stop() {
    // nextDouble lies in [0,1), so a probability of 1 always stops after the first input.
    return random.nextDouble() <= testStopProb;
  }

  public Set<Action> alphabet() {
    return alphabet;
  }
}
