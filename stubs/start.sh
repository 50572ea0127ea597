#!/bin/sh
# Starts the stand-ins: the MQTT broker (Debian's mosquitto with its own config, not the system
# service) and standins.py (backend, update manifest server, both robots). Makes the certificates
# only when missing. PIDs and logs in stubs/run/. Stops a previous run first; stop with stop.sh.
set -eu
cd "$(dirname "$0")"
[ -f ca.pem ] || sh certs.sh
sh stop.sh
mkdir -p run
mosquitto -c mosquitto.conf > run/mosquitto.log 2>&1 & echo $! > run/mosquitto.pid
up() { # what, check: waits at most 10 s
  i=0; until eval "$2" >/dev/null 2>&1; do
    i=$((i + 1)); [ $i -le 100 ] || { echo "start.sh: no $1, see stubs/run/*.log" >&2; exit 1; }; sleep 0.1; done
}
up "tcp 127.0.0.1:8883" "ss -ltn | grep -q '127.0.0.1:8883 '"
PYTHONIOENCODING=utf-8 python3 -u standins.py > run/standins.log 2>&1 & echo $! > run/standins.pid
for p in '\[::1\]:8443' 127.0.0.1:8443 127.0.0.1:8080 '\[::1\]:47182' '\[::1\]:47183'; do up "tcp $p" "ss -ltn | grep -q '$p '"; done
for p in '\[::1\]:8208' '\[::1\]:8209'; do up "udp $p" "ss -lun | grep -q '$p '"; done
up "retained messages" "grep -q '^ready' run/standins.log"
echo "stand-ins up: mosquitto pid $(cat run/mosquitto.pid), standins.py pid $(cat run/standins.pid)"
cat PINS.txt
