#!/bin/sh
# Stops the stand-ins started by start.sh (only the PIDs it recorded under stubs/run/).
cd "$(dirname "$0")"
for n in standins mosquitto; do
  f=run/$n.pid
  [ -f $f ] || continue
  pid=$(cat $f)
  if grep -q "$n" /proc/$pid/cmdline 2>/dev/null; then
    kill $pid
    i=0; while [ $i -lt 50 ] && kill -0 $pid 2>/dev/null; do i=$((i + 1)); sleep 0.1; done
    echo "stopped $n (pid $pid)"
  fi
  rm -f $f
done
