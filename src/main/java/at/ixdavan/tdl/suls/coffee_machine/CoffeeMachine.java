/*
 * Simulates a timed machine as an SUT over Double time, where cof is the only input and coin and
 * pub are outputs emitted by delay with timestamps. delay drives most transitions from the clock y
 * and the shared global, which currentTime returns. executeInput only moves Ready to WaitCof on
 * cof and always returns an empty list.
 */
package at.ixdavan.tdl.suls.coffee_machine;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class CoffeeMachine implements SUT<Double> {

    private enum State {
        Init,
        WaitCoin,
        Ready,
        WaitCof
    }

    /**
     * Time since the last coin or cof. delay may set it negative to offset the t it adds at its
     * end.
     */
    double y = 0.0;
    double global = 0.0;
    State state = State.Init;

    @Override
    public List<Action> reset() {
        this.state = State.Init;
        this.global = 0.0;
        this.y = 0.0;
        return new ArrayList<>();
    }

    @Override
    public List<Pair<Double, Action>> delay(Double t) {
        List<Pair<Double, Action>> outputs = new ArrayList<>();

        // The first delay after reset emits coin at the current time, before time advances.
        if (state.equals(State.Init)) {
            outputs.add(new ImmutablePair<>(this.global, new Action("coin", false)));
            this.y = 0.0;
            this.state = State.WaitCoin;
        }

        // Ready is reached without output. Because these ifs run in sequence, a delay of 3 or more
        // from Init lands straight in Ready.
        if (state.equals(State.WaitCoin) && y + t >= 3.0) {
            this.state = State.Ready;
        }

        if (state.equals(State.WaitCof) && y + t >= 2.0) {
            double diffToTwo = 2.0 - y;
            this.global += diffToTwo;
            outputs.add(new ImmutablePair<>(this.global, new Action("pub", false)));
            outputs.add(new ImmutablePair<>(this.global, new Action("coin", false)));
            this.global -= diffToTwo;
            this.state = State.WaitCoin;

            // y ends up as the time since the pub and coin outputs. Example: y=1, t=2 gives -1
            // here and 1 after the final add. Once y+t reaches 5, y ends at 0 and the state is
            // Ready.
            if (y + t >= 5.0) {
                this.y = 0.0;
                this.y -= t;
                this.state = State.Ready;
            } else {
                this.y -= 2.0;
            }
        }

        this.global += t;
        this.y += t;

        return outputs;
    }

    @Override
    public List<Action> executeInput(Action i) {
        List<Action> outputs = new ArrayList<>();

        // Any other input, or cof in another state, is ignored without error.
        if (i.getSymbol().equals("cof") && state.equals(State.Ready)) {
            this.y = 0;
            this.state = State.WaitCof;
        }

        return outputs;
    }

    @Override
    public Set<Action> alphabet() {
        Set<Action> alphabet = new HashSet<>();
        alphabet.add(new Action("coin", false));
        alphabet.add(new Action("cof", true));
        alphabet.add(new Action("pub", false));
        return alphabet;
    }

    @Override
    public Double currentTime() {
        return this.global;
    }

    @Override
    public List<Action> inputs() {
        return this.alphabet().stream().filter(Action::isInput).collect(Collectors.toList());
    }
}
