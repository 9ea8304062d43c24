/*
 * Builds a sorted list of intervals holding every multiple of min from min to max, plus
 * startOffset whenever it differs from min.
 */
package at.ixdavan.tdl.gen_prog.eval;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Helper class to generate all the intervals in evaluation.
 */
public class IntervalGenerator
{
    public static List <Integer> getInitialOffsetInterval(int startOffset, int min, int max)
    {
        // With min 10 and max 35 this keeps 10, 20 and 30; a startOffset of 5 is appended last and
        // moved to the front by the sort.
        List <Integer> intervals = IntStream.rangeClosed(min, max)
                                            .filter(i -> i % min == 0)
                                            .boxed()
                                            .collect(Collectors.toList());

        if(startOffset != min)
        {
            intervals.add(startOffset);
        }

        Collections.sort(intervals);

        return intervals;
    }
}
