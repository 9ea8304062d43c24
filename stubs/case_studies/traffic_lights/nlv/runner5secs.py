# Stand-in for the case study's runner script, written for TrafficLightTestDriver: starts SUMO
# through TraCI on the given configuration and port and, every simulation step until the last
# vehicle has left, prints ">>>simulation step: N" (N the simulation time in seconds) and
# "phase equals P" (P the phase of the junction's light). With --loopController phase 0 (main
# road green) lasts beyond its programmed 42 s until an induction loop on the side road sees a
# vehicle. --expid is accepted and not used.
import argparse
import os
import sys

os.environ.setdefault("SUMO_HOME", "/usr/share/sumo")
sys.path.append(os.path.join(os.environ["SUMO_HOME"], "tools"))
import traci  # noqa: E402

parser = argparse.ArgumentParser()
parser.add_argument("--nogui", action="store_true")
parser.add_argument("--sumocfg", required=True)
parser.add_argument("--expid", default="0")
parser.add_argument("--port", type=int, required=True)
parser.add_argument("--loopController", action="store_true")
args = parser.parse_args()

traci.start(["sumo" if args.nogui else "sumo-gui", "-c", args.sumocfg], port=args.port)
tls = traci.trafficlight.getIDList()[0]
loops = traci.inductionloop.getIDList()
while traci.simulation.getMinExpectedNumber() > 0:
    traci.simulationStep()
    if args.loopController and traci.trafficlight.getPhase(tls) == 0:
        waiting = any(traci.inductionloop.getLastStepVehicleNumber(loop) > 0 for loop in loops)
        # Phase 0 keeps at least its programmed duration and then lasts until a loop sees a vehicle.
        if not waiting and traci.trafficlight.getNextSwitch(tls) <= traci.simulation.getTime() + 1:
            traci.trafficlight.setPhaseDuration(tls, 2)
    print(">>>simulation step: %d" % traci.simulation.getTime())
    print("phase equals %d" % traci.trafficlight.getPhase(tls))
traci.close()
