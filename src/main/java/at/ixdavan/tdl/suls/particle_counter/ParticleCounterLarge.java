/*
 * Simulates a timed device with nine modes as an SUT over Double time. executeInput applies
 * mode-switching inputs at once and returns status outputs in emission order. delay fires 10-unit
 * timeouts from PurgingPause, PurgingStandby, Leakage, Response and ZeroGas, each with an exact
 * timestamp. Both methods share the state, the clock x and the total time global, which
 * currentTime returns. reset reports the initial Pause mode by returning SpauState.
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

public class ParticleCounterLarge implements SUT<Double> {

    private enum State {
        Pause,
        Standby,
        PurgingPause,
        Leakage,
        PurgingStandby,
        Response,
        Measurement,
        Integral,
        ZeroGas
    }

    State state = State.Pause;
    /**
     * Time since the current timed state was entered. Only inputs entering PurgingPause,
     * PurgingStandby, Leakage, Response or ZeroGas set it to 0. Timeouts never reset it, because
     * the states they lead to have no timeout of their own.
     */
    double x = 0.0;
    double global = 0.0;

    @Override
    public List<Action> reset() {
        this.state = State.Pause;
        this.global = 0.0;
        this.x = 0.0;
        List<Action> outputs = new ArrayList<>();
        // The initial status is reported as an output, matching the SpauState emitted by any later
        // entry into Pause.
        outputs.add(new Action("SpauState", false));
        return outputs;
    }

    @Override
    public List<Pair<Double, Action>> delay(Double t) {
        List<Pair<Double, Action>> outputs = new ArrayList<>();

        // This else-if chain fires at most one timeout per call. The timestamp is global plus the
        // time left to reach 10. Example: x=4, t=8 gives an output at global+6, and afterwards
        // global still advances by the full 8.
        if (state.equals(State.PurgingPause) && x + t >= 10.0) {
            this.state = State.Pause;
            double diff = 10.0 - x;
            this.global += diff;
            outputs.add(new ImmutablePair<>(this.global, new Action("SpauState", false)));
            this.global -= diff;
        } else if ((state.equals(State.Leakage) || state.equals(State.PurgingStandby) || state.equals(State.Response)) && x + t >= 10.0) {
            this.state = State.Standby;
            double diff = 10.0 - x;
            this.global += diff;
            outputs.add(new ImmutablePair<>(this.global, new Action("StbyState", false)));
            this.global -= diff;
        } else if (state.equals(State.ZeroGas) && x + t >= 10.0) {
            this.state = State.Measurement;
            double diff = 10.0 - x;
            this.global += diff;
            outputs.add(new ImmutablePair<>(this.global, new Action("StatusBusy", false)));
            outputs.add(new ImmutablePair<>(this.global, new Action("SmgaState", false)));
            this.global -= diff;
        }

        this.global += t;
        this.x += t;

        return outputs;
    }

    @Override
    public List<Action> executeInput(Action i) {
        List<Action> outputs = new ArrayList<>();

        // Particle Counter Large behaviour
        switch (i.getSymbol()) {
            case "SetPause":
                // Whether StatusBusy is sent depends on the origin. From Standby it precedes
                // SpauState, from the purge, leakage and response states it is omitted, and from
                // Measurement, ZeroGas or Integral it follows the state change. Already in Pause,
                // the result is an empty list.
                if (state.equals(State.Standby)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.Pause;
                    outputs.add(new Action("SpauState", false));
                } else if (state.equals(State.PurgingPause) || state.equals(State.Leakage) || state.equals(State.PurgingStandby) || state.equals(State.Response)) {
                    this.state = State.Pause;
                    outputs.add(new Action("SpauState", false));
                } else if (state.equals(State.Measurement) || state.equals(State.ZeroGas) || state.equals(State.Integral)) {
                    this.state = State.Pause;
                    outputs.add(new Action("StatusBusy", false));
                    outputs.add(new Action("SpauState", false));
                }
                break;
            case "SetStandby":
                // Mirrors SetPause with StbyState as the status output. In Standby the input has
                // no effect.
                if (state.equals(State.Pause)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.Standby;
                    outputs.add(new Action("StbyState", false));
                } else if (state.equals(State.PurgingPause) || state.equals(State.Leakage) || state.equals(State.PurgingStandby) || state.equals(State.Response)) {
                    this.state = State.Standby;
                    outputs.add(new Action("StbyState", false));
                } else if (state.equals(State.Measurement) || state.equals(State.ZeroGas) || state.equals(State.Integral)) {
                    this.state = State.Standby;
                    outputs.add(new Action("StatusBusy", false));
                    outputs.add(new Action("StbyState", false));
                }
                break;
            case "SetPurge":
                // SetPurge is only accepted in Pause or Standby. Resetting x starts the 10-unit
                // timeout that returns to the mode purging started from.
                if (state.equals(State.Pause)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.PurgingPause;
                    this.x = 0.0;
                    outputs.add(new Action("SpulState", false));
                } else if (state.equals(State.Standby)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.PurgingStandby;
                    this.x = 0.0;
                    outputs.add(new Action("SpulState", false));
                }
                break;
            case "LeakageTest":
                // LeakageTest, ResponseCheck and StartMeasurement are only accepted in Standby; in
                // any other state they return an empty list.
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
            case "StartMeasurement":
                if (state.equals(State.Standby)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.Measurement;
                    outputs.add(new Action("SmgaState", false));
                }
                break;
            case "StartIntegralMeasurement":
                // Toggles between Measurement and Integral. Neither has a timeout, so x is left
                // unchanged.
                if (state.equals(State.Measurement)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.Integral;
                    outputs.add(new Action("SintState", false));
                } else if (state.equals(State.Integral)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.Measurement;
                    outputs.add(new Action("SmgaState", false));
                }
                break;
            case "SetZeroPoint":
                // Only accepted in Measurement. Resetting x starts the 10-unit timeout that
                // returns to Measurement.
                if (state.equals(State.Measurement)) {
                    outputs.add(new Action("StatusBusy", false));
                    this.state = State.ZeroGas;
                    this.x = 0.0;
                    outputs.add(new Action("SngaState", false));
                }
                break;
            // Unknown symbols, output names included, are ignored rather than rejected.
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
        alphabet.add(new Action("StartMeasurement", true));
        alphabet.add(new Action("SmgaState", false));
        alphabet.add(new Action("SngaState", false));
        alphabet.add(new Action("SetZeroPoint", true));
        alphabet.add(new Action("StartIntegralMeasurement", true));
        alphabet.add(new Action("SintState", false));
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
