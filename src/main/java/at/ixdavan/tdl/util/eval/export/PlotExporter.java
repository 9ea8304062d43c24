/*
 * Turns a map of averaged evaluation results into seven pgfplots tikzpicture .tex files, one per
 * measured quantity. printEvalResults orders the entries by key and builds one coordinate series
 * per quantity, with maxTrainingSetSize as x. It wraps each series in a PlotData with axis bounds
 * and tick intervals. export then writes each one through toTikzpicture. That method assembles the
 * LaTeX text, using removeBrackets and createCoordinates to reshape Java's list and pair string
 * forms into pgfplots syntax.
 */
package at.ixdavan.tdl.util.eval.export;

import at.ixdavan.tdl.util.eval.FitnessDataAverage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class PlotExporter {

    public static void printEvalResults(final int interval, final int trainingSetSize, final int testSetSize, final Map<Integer, FitnessDataAverage> results,
                                        final String directory) {
        List<Pair<Double, Double>> correctnessRange = new ArrayList<>();
        List<Pair<Double, Double>> activeCorrectnessRange = new ArrayList<>();
        List<Pair<Double, Double>> deltaTimes = new ArrayList<>();
        List<Pair<Double, Double>> fitnessRange = new ArrayList<>();
        List<Pair<Double, Double>> trainingSetRange = new ArrayList<>();
        List<Pair<Double, Double>> trainingStepRange = new ArrayList<>();
        List<Pair<Double, Double>> executionTimeRange = new ArrayList<>();

        // Sorting the keys makes the coordinates come out in ascending key order. The x value
        // itself comes from the entry, not from the key.
        List<Integer> sortedKeys = new ArrayList<>(results.keySet());
        Collections.sort(sortedKeys);

        for (Integer k : sortedKeys) {
            FitnessDataAverage entry = results.get(k);
            // Converts a count to a percentage by dividing by testSetSize * 0.01. This is double
            // arithmetic, so a testSetSize of 0 gives Infinity or NaN instead of throwing.
            correctnessRange.add(new ImmutablePair<>((double) entry.getMaxTrainingSetSize(), entry.getCorrectness() / (testSetSize * 0.01)));
            activeCorrectnessRange.add(new ImmutablePair<>((double) entry.getMaxTrainingSetSize(), entry.getActiveCorrectness() / (testSetSize * 0.01)));
            deltaTimes.add(new ImmutablePair<>((double) entry.getMaxTrainingSetSize(), entry.getTrainingDeltaTime()));
            fitnessRange.add(new ImmutablePair<>((double) entry.getMaxTrainingSetSize(), entry.getFitness()));
            trainingSetRange.add(new ImmutablePair<>((double) entry.getMaxTrainingSetSize(), entry.getTrainingSetSize()));
            trainingStepRange.add(new ImmutablePair<>((double) entry.getMaxTrainingSetSize(), entry.getTrainingSetSteps()));
            executionTimeRange.add(new ImmutablePair<>((double) entry.getMaxTrainingSetSize(), entry.getExecutionTime()));
        }

        PlotData plotDataCorrectness = new PlotData(
                "Correctness", "Max Training Set Size", "Correctness [\\%]", interval,
                0, trainingSetSize, 120, interval, 20,
                correctnessRange
        );
        PlotData plotDataActiveCorrectness = new PlotData(
                "Active Correctness", "Max Training Set Size", "Correctness [\\%]", interval,
                0, trainingSetSize, 120, interval, 20,
                activeCorrectnessRange
        );
        PlotData plotDataFitness = new PlotData(
                "Fitness", "Training Set Size", "Fitness", interval,
                0, trainingSetSize, 25000, interval, 5000,
                fitnessRange );
        PlotData plotDataDuration = new PlotData(
                "Duration", "Training Set Size", "Amount of Time", interval,
                0, trainingSetSize, 200, interval, 10,
                deltaTimes
        );
        PlotData plotDataTrainingSize = new PlotData(
                "Training Set Size", "Max Training Set Size", "Actual Training Set Size", interval,
                0, trainingSetSize, trainingSetSize, interval, interval,
                trainingSetRange);

        PlotData plotDataTrainingSteps = new PlotData(
                "Average Training Steps", "Training Set Size", "Average Steps", interval,
                0, trainingSetSize, 100, interval, 10,
                trainingStepRange);

        // The two products evaluate to 1,800,000 and 100,000.
        PlotData plotDataExecutionTime = new PlotData(
                "Execution Time", "Training Set Size", "Execution Time", interval,
                0, trainingSetSize, 30*60*1000, interval, 100*1000,
                executionTimeRange);

        // The second-resolution timestamp keeps runs apart by file name. Two runs within the same
        // second write to the same names and the later one overwrites.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());

        // The directory argument is joined directly as a name prefix. "out/run" yields
        // "out/run-fitness-<stamp>.tex", not a file inside out/run. A single try covers all seven
        // exports, so the first failure skips the rest; its stack trace is printed and nothing is
        // rethrown.
        try {
            export(plotDataCorrectness, directory + "-correctness-" + timeStamp + ".tex");
            export(plotDataActiveCorrectness, directory + "-active-correctness-" + timeStamp + ".tex");
            export(plotDataFitness, directory + "-fitness-" + timeStamp + ".tex");
            export(plotDataDuration, directory + "-duration-" + timeStamp + ".tex");
            export(plotDataTrainingSize, directory + "-training-set-size-" + timeStamp + ".tex");
            export(plotDataTrainingSteps, directory + "-training-steps-size-" + timeStamp + ".tex");
            export(plotDataExecutionTime, directory + "-execution-time-" + timeStamp + ".tex");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * FileWriter replaces any existing file. The BufferedWriter is never closed itself, so the
	 * explicit flush is what pushes its buffer into fw before fw is closed.
	 */
	public static void export(PlotData data, final String fileName) throws Exception {
		File f = new File(fileName);
		try (FileWriter fw = new FileWriter(f)) {
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(toTikzpicture(data));
			bw.flush();
		}
	}

	private static String toTikzpicture(PlotData data) {
		StringBuilder sb = new StringBuilder();
		
		appendLine(sb, "\\begin{tikzpicture}");
		appendLine(sb, "\\begin{axis}[");
		appendLine(sb,"title={" + data.getTitle() + "},");
		appendLine(sb,"xlabel={" + data.getxLabel() + "},");
		appendLine(sb,"ylabel={" + data.getyLabel() + "},");
		appendLine(sb,"xmin=" + data.getxMin() + ", xmax=" + data.getxMax() + ",");
		appendLine(sb,"ymin=" + data.getyMin() + ", ymax=" + data.getyMax() + ",");
		appendLine(sb,"grid style=dashed,");
		appendLine(sb,"legend pos=south east,");
		appendLine(sb,"ymajorgrids=true,");
		// Ticks are every integer from min to max inclusive that divides evenly by the interval.
		// With 0, 50 and 10 they are 0, 10, 20, 30, 40, 50. The whole range is scanned one integer
		// at a time, and an interval of 0 throws ArithmeticException.
		List<Integer> xTick = IntStream.rangeClosed(data.getxMin(), data.getxMax()).filter(i -> i % data.getxInterval() == 0).boxed().collect(Collectors.toList());
		appendLine(sb, "xtick={" + removeBrackets(xTick.toString()) + "},");
		List<Integer> yTick = IntStream.rangeClosed(data.getyMin(), data.getyMax()).filter(i -> i % data.getyInterval() == 0).boxed().collect(Collectors.toList());
		appendLine(sb, "ytick={" + removeBrackets(yTick.toString()) + "},");
		appendLine(sb, "]");
		appendLine(sb, "\\addplot[color=blue]");
		appendLine(sb, "coordinates {");
		// Relies on the list and commons-lang3 pair string forms. "[(0.0,90.0), (10.0,85.0)]"
		// becomes "(0.0,90.0)(10.0,85.0)".
		appendLine(sb, createCoordinates(data.getResults().toString()));
		appendLine(sb, "};");
		appendLine(sb, "\\end{axis}");
		appendLine(sb, "\\end{tikzpicture}");
		
		return sb.toString();
	}
	
	public static void appendLine(StringBuilder sb, String line) {
		sb.append(line);
		// Uses the platform line separator, so the output differs between operating systems.
		sb.append(System.lineSeparator());
	}

	/**
	 * Strips every square bracket anywhere in the string, including any inside element text.
	 */
	public static String removeBrackets(String list) {
		return list.replace("[", "")
						   .replace("]", "");
	}

	public static String createCoordinates(String list) {
		// Joining ")(" first removes the separators between pairs. Trimming and bracket removal
		// then leave only the pgfplots coordinate sequence.
		return removeBrackets(list.replace("), (", ")(")
								  .trim());
	}
}
