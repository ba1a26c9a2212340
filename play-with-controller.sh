#!/usr/bin/env bash
# Starts BlueCove's emulated Bluetooth server, the game in MicroEmulator's window, and the stand-in
# controller, which reads report lines ("x y buttons battery") from this terminal. All on loopback.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8850}
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=$PORT"
java -cp "$CP" -Djava.rmi.server.hostname=127.0.0.1 -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties \
	com.intel.bluetooth.emu.EmuServer --port "$PORT" &
SERVER=$!
trap 'kill $GAME $SERVER 2>/dev/null' EXIT
sleep 2
java -cp "$CP" $BT -Dbluecove.deviceID=0 org.microemu.app.Main --device device/device.xml \
	--appclassloader system unnamed.GloftPOPC &
GAME=$!
# The game goes on when the stand-in stops (its link is lost); closing the game ends the server.
java -cp "$CP" $BT -Dbluecove.deviceID=1 controller.StubController || true
wait $GAME
