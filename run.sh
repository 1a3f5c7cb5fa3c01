#!/usr/bin/env bash
# Builds the MIDlet, starts the gateway stand-in (stubs/) on this machine and opens the MIDlet in
# MicroEmulator's window, under Xvfb when no display is set. kqq.jad points QQ-Server / QQ-Proxy here.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
[ -f target/accounts.txt ] || cp stubs/accounts.txt target/accounts.txt
java -cp target/test-classes GatewayStub --socket 4701 --http 8080 --seed target/accounts.txt &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
sleep 1
# target/test-classes ahead of the jars: the SMS stand-in (stubs/org/microemu/cldc/sms) replaces microemu-jsr-120's
run=(java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" org.microemu.app.Main KQQMIDlet --propertiesjad kqq.jad)
command -v xvfb-run >/dev/null || [ -n "${DISPLAY:-}" ] || { apt-get update -qq && apt-get install -y -qq xvfb xauth; }
if [ -n "${DISPLAY:-}" ]; then "${run[@]}"; else xvfb-run -a -s '-screen 0 800x600x24' "${run[@]}"; fi
