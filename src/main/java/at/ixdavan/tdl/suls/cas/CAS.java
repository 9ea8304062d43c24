/*
 * Simulates a timed state machine as an SUT over Double time, with four inputs: open, close, lock
 * and unlock. executeInput applies an input at once and returns outputs without timestamps. delay
 * advances time, fires timeouts and returns each output paired with its timestamp. Both methods
 * share the state, the total clock global (returned by currentTime) and the clock x, which some
 * transitions reset to start a countdown. Every time value, including the thresholds 2, 3 and 30,
 * is multiplied by timeMultiplier, so the clocks hold scaled time. reset restores the initial
 * state and clocks but keeps the multiplier.
 */
package at.ixdavan.tdl.suls.cas;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class CAS implements SUT<Double> {

    /**
     * BeforeAlarm, AlarmInit, FlashAlarm, AlarmSwitchOff, UnArmed, SilentAndClosed and
     * SilentAndUnlocked are only assigned part-way through a transition. Each is overwritten
     * before executeInput returns, so delay and later inputs never see them.
     */
    private enum State {
        OpenAndUnlocked,
        ClosedAndUnlocked,
        OpenAndLocked,
        ClosedAndLocked,
        Armed,
        UnArmed,
        BeforeAlarm,
        AlarmInit,
        FlashAlarm,
        SoundAlarm,
        FullAlarm,
        AlarmSwitchOff,
        Silent,
        SilentAndOpened,
        SilentAndClosed,
        SilentAndUnlocked
    }

    State state = State.OpenAndUnlocked;
    /**
     * Total scaled time since reset. delay derives its output timestamps from it, and currentTime
     * returns it.
     */
    double global = 0.0;
    /**
     * Clock that delay compares against the timeout thresholds. It is reset when ClosedAndLocked
     * is entered and when an open in Armed starts the alarm.
     */
    double x = 0.0;
    /**
     * Scales both the delay argument and the thresholds; it defaults to 1.
     */
    private int timeMultiplier = 1;

    public CAS() {
    }

    public CAS(int timeMultiplier) {
        this.timeMultiplier = timeMultiplier;
    }

    @Override
    public List<Action> reset() {
        this.state = State.OpenAndUnlocked;
        this.global = 0.0;
        this.x = 0.0;
        return new ArrayList<>();
    }

    @Override
    public List<Pair<Double, Action>> delay(Double t) {
        // After this line t is in scaled units. With multiplier 2, delay(1.5) adds 3 to the clocks
        // and is compared against an arming threshold of 4.
        t = t*timeMultiplier;
        List<Pair<Double, Action>> outputs = new ArrayList<>();

        // Each timeout output is stamped with the exact moment its threshold is crossed. global is
        // raised by the remaining diff for the stamp, then restored so the full t is added once
        // below. Example: x=0.5, t=3, multiplier 1 gives armedOn at global+1.5.
        if (state == State.ClosedAndLocked) {
            if (x + t >= 2*timeMultiplier) {
                double diff = 2*timeMultiplier - x;
                this.global += diff;
                outputs.add(new ImmutablePair<>(this.global, new Action("armedOn", false)));
                this.global -= diff;

                this.state = State.Armed;
            }
        }

        // These checks are separate ifs, not else-if, so one long delay can cascade. From
        // FullAlarm with x=0, delay(40) emits soundOff at +3 and flashOff at +30, then ends in
        // SilentAndOpened. x is not reset between the two, so both thresholds count from the
        // triggering open.
        if (state == State.FullAlarm) {
            if (x + t >= 3*timeMultiplier) {
                double diff = 3*timeMultiplier - x;
                this.global += diff;
                outputs.add(new ImmutablePair<>(this.global, new Action("soundOff", false)));
                this.global -= diff;

                this.state = State.Silent;
            }
        }

        if (state == State.Silent) {
            if (x + t >= 30*timeMultiplier) {
                double diff = 30*timeMultiplier - x;
                this.global += diff;
                outputs.add(new ImmutablePair<>(this.global, new Action("flashOff", false)));
                this.global -= diff;

                this.state = State.SilentAndOpened;
            }
        }

        // Time advances only after the timeout checks, so the checks see the clocks as they were
        // before this delay.
        this.global += t;
        this.x += t;

        return outputs;
    }

    @Override
    public List<Action> executeInput(Action i) {
        List<Action> outputs = new ArrayList<>();

        // These outputs carry no timestamp; they occur at currentTime. An input with no transition
        // in the current state changes nothing and returns an empty list. Any symbol outside the
        // four inputs throws.
        switch (i.getSymbol()) {
            case "open":
                switch (state) {
                    case ClosedAndUnlocked:
                        this.state = State.OpenAndUnlocked;
                        break;
                    case ClosedAndLocked:
                        this.state = State.OpenAndLocked;
                        break;
                    // Resetting x starts the 3- and 30-unit timeouts from this instant. The
                    // outputs are emitted in the order armedOff, flashOn, soundOn.
                    case Armed:
                        this.state = State.BeforeAlarm;
                        this.x = 0.0;
                        outputs.add(new Action("armedOff", false));
                        this.state = State.AlarmInit;
                        outputs.add(new Action("flashOn", false));
                        this.state = State.FlashAlarm;
                        outputs.add(new Action("soundOn", false));
                        this.state = State.FullAlarm;
                        break;
                    default:
                        // do nothing
                        break;
                }
                break;
            case "lock":
                switch (state) {
                    case OpenAndUnlocked:
                        this.state = State.OpenAndLocked;
                        break;
                    case ClosedAndUnlocked:
                        // Resetting x starts the 2-unit arming countdown checked in delay; close
                        // from OpenAndLocked does the same.
                        this.x = 0.0;
                        this.state = State.ClosedAndLocked;
                        break;
                    default:
                        // do nothing
                        break;
                }
                break;
            case "unlock":
                switch (state) {
                    case OpenAndLocked:
                        this.state = State.OpenAndUnlocked;
                        break;
                    case ClosedAndLocked:
                        this.state = State.ClosedAndUnlocked;
                        break;
                    case Armed:
                        this.state = State.UnArmed;
                        outputs.add(new Action("armedOff", false));
                        this.state = State.ClosedAndUnlocked;
                        break;
                    // Unlocking in FullAlarm emits soundOff then flashOff and returns to the
                    // initial state. From Silent only flashOff is still pending.
                    case FullAlarm:
                        this.state = State.AlarmSwitchOff;
                        outputs.add(new Action("soundOff", false));
                        this.state = State.SilentAndUnlocked;
                        outputs.add(new Action("flashOff", false));
                        this.state = State.OpenAndUnlocked;
                        break;
                    case Silent:
                        outputs.add(new Action("flashOff", false));
                        this.state = State.OpenAndUnlocked;
                        break;
                    case SilentAndOpened:
                        this.state = State.OpenAndUnlocked;
                        break;
                    default:
                        // do nothing
                        break;
                }
                break;
            case "close":
                switch (state) {
                    case OpenAndUnlocked:
                        this.state = State.ClosedAndUnlocked;
                        break;
                    case OpenAndLocked:
                        this.x = 0.0;
                        this.state = State.ClosedAndLocked;
                        break;
                    // Closing from SilentAndOpened re-arms at once with armedOn, without the
                    // 2-unit wait.
                    case SilentAndOpened:
                        this.state = State.SilentAndClosed;
                        outputs.add(new Action("armedOn", false));
                        this.state = State.Armed;
                        break;
                    default:
                        // do nothing
                        break;
                }
                break;
            default:
                throw new NotImplementedException("Illegal input");
        }
        return outputs;
    }

    @Override
    public Set<Action> alphabet() {
        Set<Action> alphabet = new HashSet<>();
        alphabet.add(new Action("open", true));
        alphabet.add(new Action("lock", true));
        alphabet.add(new Action("unlock", true));
        alphabet.add(new Action("close", true));
        alphabet.add(new Action("armedOn", false));
        alphabet.add(new Action("armedOff", false));
        alphabet.add(new Action("flashOn", false));
        alphabet.add(new Action("flashOff", false));
        alphabet.add(new Action("soundOn", false));
        alphabet.add(new Action("soundOff", false));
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
