/*
 * Simulates a timed device with six modes as an SUT over Double time. executeInput switches modes
 * at once and returns status outputs in emission order. delay fires a 10-unit timeout from
 * PurgingPause, Leakage, PurgingStandby or Response and stamps the output with the exact crossing
 * time. The state, the clock x and the total time global returned by currentTime are shared by
 * both. reset reports the initial Pause mode by returning SpauState.
 */
package at.ixdavan.tdl.suls.particle_counter;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ParticleCounterSmall implements SUT<Double> {

    private enum State {
        Pause,
        Standby,
        PurgingPause,
        Leakage,
        PurgingStandby,
        Response
    }

    State state = State.Pause;
    /**
     * Time since a timed state was entered. Only SetPurge, LeakageTest and ResponseCheck reset it;
     * the timeouts do not.
     */
    double x = 0.0;
    double global = 0.0;

    @Override
    public List<Action> reset() {
        state = State.Pause;
        global = 0.0;
        x = 0.0;
        List<Action> outputs = new ArrayList<>();
        // The initial status is reported as an output, like the SpauState emitted on any later
        // entry into Pause.
        outputs.add(new Action("SpauState", false));
        return outputs;
    }

    @Override
    public List<Pair<Double, Action>> delay(Double t) {
        List<Pair<Double, Action>> outputs = new ArrayList<>();

        // At most one timeout fires per call. The timestamp is global plus the time left to 10:
        // x=2, t=9 stamps the output at global+8, and global then advances by the full 9.
        if (state == State.PurgingPause && x+t >= 10.0) {
            state = State.Pause;
            double diff = 10.0 - x;
            global += diff;
            outputs.add(new ImmutablePair<>(global, new Action("SpauState", false)));
            global -= diff;
        } else if ((state == State.Leakage || state == State.PurgingStandby || state == State.Response) && x+t >= 10.0) {
            state = State.Standby;
            double diff = 10.0 - x;
            global += diff;
            outputs.add(new ImmutablePair<>(global, new Action("StbyState", false)));
            global -= diff;
        }

        global += t;
        x += t;

        return outputs;
    }

    @Override
    public List<Action> executeInput(Action i) {
        List<Action> outputs = new ArrayList<>();

        // Particle Counter Small behaviour (uses much the same stuff as PC Large)
        switch (i.getSymbol()) {
            case "SetPause":
                // StatusBusy is sent only when leaving Standby. Leaving a timed state emits
                // SpauState alone, and in Pause the input does nothing.
                if (state.equals(State.Standby)) {
                    outputs.add(new Action("StatusBusy", false));
                    state = State.Pause;
                    outputs.add(new Action("SpauState", false));
                } else if (state.equals(State.PurgingPause) || state.equals(State.Leakage) || state.equals(State.PurgingStandby) || state.equals(State.Response)) {
                    state = State.Pause;
                    outputs.add(new Action("SpauState", false));
                }
                break;
            case "SetStandby":
                // Mirrors SetPause: StatusBusy only from Pause, and no effect in Standby.
                if (state.equals(State.Pause)) {
                    outputs.add(new Action("StatusBusy", false));
                    state = State.Standby;
                    outputs.add(new Action("StbyState", false));
                } else if (state.equals(State.PurgingPause) || state.equals(State.Leakage) || state.equals(State.PurgingStandby) || state.equals(State.Response)) {
                    state = State.Standby;
                    outputs.add(new Action("StbyState", false));
                }
                break;
            case "SetPurge":
                // Only accepted in Pause or Standby. Resetting x starts the 10-unit purge timeout.
                if (state.equals(State.Pause)) {
                    outputs.add(new Action("StatusBusy", false));
                    state = State.PurgingPause;
                    x = 0.0;
                    outputs.add(new Action("SpulState", false));
                } else if (state.equals(State.Standby)) {
                    outputs.add(new Action("StatusBusy", false));
                    state = State.PurgingStandby;
                    x = 0.0;
                    outputs.add(new Action("SpulState", false));
                }
                break;
            case "LeakageTest":
                // LeakageTest and ResponseCheck are only accepted in Standby.
                if (state.equals(State.Standby)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.Leakage;
                    this.x = 0.0;
                    outputs.add(new Action("SlecState", false));
                }
                break;
            case "ResponseCheck":
                if (state.equals(State.Standby)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.Response;
                    this.x = 0.0;
                    outputs.add(new Action("SegaState", false));
                }
                break;
            // Any other symbol, including measurement-related ones, lands here and returns an
            // empty list. The alphabet omits those symbols as well.
            default:
                // do nothing
                break;
        }
        return outputs;
    }

    @Override
    public Set<Action> alphabet() {
        Set<Action> alphabet = new HashSet<>();
        alphabet.add(new Action("SetPurge", true));
        alphabet.add(new Action("SetPause", true));
        alphabet.add(new Action("SetStandby", true));
        alphabet.add(new Action("StatusBusy", false));
        alphabet.add(new Action("SpauState", false));
        alphabet.add(new Action("StbyState", false));
        alphabet.add(new Action("SpulState", false));
        alphabet.add(new Action("LeakageTest", true));
        alphabet.add(new Action("SlecState", false));
        alphabet.add(new Action("ResponseCheck", true));
        alphabet.add(new Action("SegaState", false));
        return alphabet;
    }

    @Override
    public Double currentTime() {
        return this.global;
    }

    @Override
    public List<Action> inputs() {
        // The list order follows HashSet iteration, so callers cannot rely on it.
        return this.alphabet().stream().filter(Action::isInput).collect(Collectors.toList());
    }

}
