/*
 * Simulates a timed push-button light with three locations: 0 idle, 1 pressed, 2 holding. A press
 * from idle starts the clock x. A release before x reaches 5 returns silently to idle, and a
 * release with x from 5 up to but not including 10 emits "touch". A delay that carries x to 10
 * emits "starthold" stamped at that moment, and a later release emits "endhold". global sums every
 * delay and is what currentTime reports; reset zeroes all three fields.
 */
package at.ixdavan.tdl.suls.smart_light;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class SmartLightHold implements SUT<Double> {
  int loc = 0;
  double x = 0.0;
  double global = 0.0;

  @Override
  public List<Action> reset() {
    loc = 0;
    x = 0;
    global = 0;
    return Collections.emptyList();
  }

  @Override
  public List<Pair<Double, Action>> delay(Double t) {
    List<Pair<Double, Action>> outputs = new ArrayList<>();
    // Example: x=7, global=20, t=5 puts the crossing 3 units in, so "starthold" is stamped 23.
    // global is restored before the full t is added, leaving it at 25.
    if (loc == 1 && x + t >= 10) {
      double diffToTen = 10 - x;
      global += diffToTen;
      outputs.add(new ImmutablePair<>(global, new Action("starthold", false)));
      global -= diffToTen;
      loc = 2;
    }
    global += t;
    x += t;
    return outputs;
  }

  @Override
  public List<Action> executeInput(Action i) {
    List<Action> outputs = new ArrayList<>();
    switch (i.getSymbol()) {
      case "press":
        if (loc == 0) {
          loc = 1;
          x = 0;
        }
        break;
      case "release":
        if(loc==1 && x>=5 && x < 10) {
          outputs.add(new Action("touch", false));
          loc = 0;
        } else if(loc == 1 && x < 5) {
          loc =0;
        } else if(loc == 1) {
          // Reachable only with x at or past 10 in location 1, which delay avoids by moving to
          // location 2 at that point.
          throw new RuntimeException("this is not possible");
        } else if(loc == 2) {
          outputs.add(new Action("endhold", false));
          loc = 0;
        }
        break;
      default:
        break;
    }
    return outputs;
  }

  @Override
  public Set<Action> alphabet() {
    Set<Action> alphabet = new HashSet<>();
    alphabet.add(new Action("press", true));
    alphabet.add(new Action("release", true));
    alphabet.add(new Action("touch", false));
    alphabet.add(new Action("starthold", false));
    alphabet.add(new Action("endhold", false));
    return alphabet;
  }

  @Override
  public Double currentTime() {
    return global;
  }

  @Override
  public List<Action> inputs() {
    return alphabet().stream().filter(Action::isInput).collect(Collectors.toList());
  }
}
