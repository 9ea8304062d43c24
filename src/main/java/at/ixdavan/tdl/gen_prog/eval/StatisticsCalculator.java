/*
 * Reads saved evaluation results from one directory and prints them as one row of a LaTeX table.
 * readFiles picks every XML file whose name starts with the prefix, skips paths that end in an
 * excluded suffix, and unmarshals the rest with JAXB. computeStats then builds three Stats objects
 * from those results: failed test-set traces, number of rounds and learning time. printStats
 * writes the row from those three objects. readComputePrint runs the three steps in that order,
 * because each step reads the fields the step before it filled.
 */
package at.ixdavan.tdl.gen_prog.eval;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class StatisticsCalculator {
    private String directory;
    private String filePrefix;

    /**
     * Runs only the CAS configuration; the other static methods are alternative entry points of
     * the same shape.
     */
    public static void main(String[] args) throws FileNotFoundException, JAXBException {
        cas();
    }

    /**
     * Summary statistics over a list of longs. The constructor needs at least one value: on an
     * empty list, min().get() throws NoSuchElementException before anything else is set.
     */
    private static class Stats {
        long min;
        long max;
        double median;
        double mean;
        double q1;
        double q3;

        public Stats(List<Long> values) {
            min = values.stream().min(Long::compareTo).get();
            max = values.stream().max(Long::compareTo).get();
            mean = values.stream().mapToLong(l -> l).average().getAsDouble();
            // This sorts the caller's list in place. quantile still works on its own sorted copy.
            Collections.sort(values);
            median = quantile(values, 0.5);
            q1 = quantile(values, 0.25);
            q3 = quantile(values, 0.75);
        }

        // linear interpolation between the two neighbouring order statistics
        private static <T extends Number & Comparable<? super T>> double quantile(List<T> elems, double p) {
            if (elems.size() == 1) {
                return elems.get(0).doubleValue();
            }
            List<T> copy = new ArrayList<T>(elems);
            Collections.sort(copy);
            // g is the fractional part of the position (n-1)*p; it weights the upper neighbour.
            double g = (copy.size() - 1) * p - Math.floor((copy.size() - 1) * p);
            int index = (int) Math.floor((copy.size() - 1) * p);
            return (1.0 - g) * copy.get(index).doubleValue() + g * copy.get(index + 1).doubleValue();
        }

    }

    /**
     * Filled by readFiles and never cleared, so a second readFiles call on the same instance adds
     * to the earlier results.
     */
    private List<EvaluationResult> results = new ArrayList<>();
    /**
     * The three Stats fields stay null until computeStats has run; printStats would fail on them
     * before that.
     */
    private Stats testSetStats = null;
    private Stats genStats = null;
    private Stats timeStats = null;

    /**
     * Suffixes checked against each candidate's absolute path, so a bare file name excludes
     * exactly that file.
     */
    private String[] exclude;

    public StatisticsCalculator(String directory, String filePattern, String... exclude) {
        this.directory = directory;
        this.filePrefix = filePattern;
        this.exclude = exclude;
    }


    /**
     * Each configuration names a result directory, a file name prefix and the LaTeX label printed
     * as the row's first cell.
     */
    public static void cas() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/cas/";
        String prefix = "default_params_";
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix);
        calc.readComputePrint("\\ac{CAS}");
    }

    public static void train() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/train/";
        String prefix = "default_params_input_nondet_";
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix);
        calc.readComputePrint("train");
    }

    public static void light() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/light/";
        String prefix = "default_params_input_nondet_";
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix);
        calc.readComputePrint("light");
    }

    public static void pc() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/particle_counter/";
        String prefix = "default_params_";
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix);
        calc.readComputePrint("\\ac{PC}");
    }

    public static void rand15() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/random/loc15_2/";
        String prefix = "default_params_";
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix);
        calc.readComputePrint("$15/1$");
    }


    public static void rand6_2() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/loc6_2clock/";
        String prefix = "default_params_";
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix);
        calc.readComputePrint("$6/2$");
    }

    public static void rand20() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/random/loc20/";
        String prefix = "default_params_";
        // This run leaves out one named result file from the statistics.
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix,"default_params_cross_not_input_en_8.xml");
        calc.readComputePrint("$20/1$");
    }

    public static void rand10_2() throws JAXBException, FileNotFoundException {
        String directory = "eval_formats_2019/random/loc10_2clock/";
        String prefix = "default_params_";
        StatisticsCalculator calc = new StatisticsCalculator(directory, prefix,"default_params_cross_not_input_en_6.xml");
        calc.readComputePrint("$10/2$");
    }



    void readComputePrint(String name) throws FileNotFoundException, JAXBException {

        readFiles();
        computeStats();
        printStats(name);
    }

    /**
     * Prints a row of the form "label & tests & rounds & time\\ \hline". Each cell reads min /
     * median / mean / max.
     */
    private void printStats(String name) {

        System.out.print(name + " & ");
        printStats(testSetStats);
        System.out.print("&");
        printStats(genStats);
        System.out.print("&");
        printStats(timeStats,this::longTimeFormatter, this::doubleTimeFormatter);
        System.out.println("\\\\ \\hline");
    }

    private void printStats( Stats stats) {

        // The default cell format writes longs as $n$ and doubles with one decimal, for example
        // "$2$ / $0.5$ / $0.7$ / $3$".
        printStats(stats,l -> "$" + l.toString() + "$", d -> String.format("$%.1f$",d));
    }

    /**
     * The long is widened to double, so min and max get the same unit scaling as median and mean.
     */
    private String longTimeFormatter(long l) {
        return doubleTimeFormatter(l);
    }

    /**
     * Milliseconds become seconds, then minutes, then hours, each time the value exceeds 60. For
     * example, 90000 ms is 90 s, which is over 60, so it prints "$1.5 m$". 7200000 ms is 7200 s,
     * then 120 m, so it prints "$2.0 h$".
     */
    private String doubleTimeFormatter(double l) {
        l = l / 1000.0;
        if (l <= 60) {
            return String.format("$%.1f s$",l);
        }
        l = l / 60.0;
        if (l <= 60) {
            return String.format("$%.1f m$",l);
        }
        l = l / 60.0;
        return String.format("$%.1f h$",l);
    }

    private void printStats(Stats testSetStat, Function<Long,String> longFormatter, Function<Double,String> doubleFormatter) {
        // A max of 0 prints a single dash instead of the four numbers; for the failure column this
        // means no run failed any test trace.
        if (testSetStat.max == 0) {
            System.out.print("$-$");
        } else {
            System.out.printf("%s / %s / %s / %s",
                    longFormatter.apply(testSetStat.min),
                    doubleFormatter.apply(testSetStat.median),
                    doubleFormatter.apply(testSetStat.mean),
                    longFormatter.apply(testSetStat.max));
        }

    }

    private void computeStats() {
        computeTestSetStats();
        computeGenStats();
        computeTimeStats();
    }

    private void computeGenStats() {
        genStats = new Stats(results.stream().map(r -> (long)r.getNrRounds()).collect(Collectors.toList()));
    }

    private void computeTimeStats() {
        timeStats = new Stats(results.stream().map(r -> r.getLearningTimeInMilliSeconds()).collect(Collectors.toList()));

    }

    private void computeTestSetStats() {
        // The cast applies to getSetSize only, and the subtraction then happens in long. For
        // example, a set of 1000 traces with 997 correct gives 3 failures.
        testSetStats = new Stats(results.stream().map(r -> (long)r.getTestSetResults().getSetSize()-r.getTestSetResults().getCorrectTraces()).collect(Collectors.toList()));

    }

    private void readFiles() throws JAXBException, FileNotFoundException {
        File resultDirectory = new File(directory);
        // The directory must exist, because listFiles returns null otherwise. Only the XML is
        // read: Evaluator writes each run's learned model as .dot beside it, under the same name.
        File[] matchingFiles = resultDirectory.listFiles(
                file -> file.getName().startsWith(filePrefix) && file.getName().endsWith(".xml"));
        // One JAXB context and unmarshaller serve every file in the loop.
        JAXBContext statXMLContext = JAXBContext.newInstance(EvaluationResult.class);
        Unmarshaller um = statXMLContext.createUnmarshaller();


        for (File f : matchingFiles) {
            boolean isExcluded = false;
            for (String e : exclude) {
                if (f.getAbsolutePath().endsWith(e)) {
                    isExcluded = true;
                }
            }
            if (!isExcluded) {
                // The unmarshaller opens and closes the file itself.
                EvaluationResult resultData = (EvaluationResult) um.unmarshal(f);
                // A run whose training set was not fully learned is reported but still counted.
                if (resultData.getTrainingSetResults().getCorrectTraces() < resultData.getTrainingSetResults().getSetSize()) {
                    System.out.println("Warning: Did not learn training set correctly for " + f.getAbsolutePath());
                }
                results.add(resultData);
            }
        }
        // Only a printed warning; statistics are still computed from fewer results.
        if (results.size() < 10) {
            System.out.println("Warning: Less than ten results");
        }
    }
}
