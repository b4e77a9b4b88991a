#!/bin/bash
# Starts the stand-ins an app run needs, each unless something already answers on its port:
# the backend stand-in (stubs/server.py) on 127.0.0.1:80 and Debian's mosquitto on 127.0.0.1:1883.
# Logs go to target/server.log and target/mosquitto.log; the ids of what it started to
# target/server.pid and target/mosquitto.pid (stop them with: kill $(cat target/*.pid)).
cd "$(dirname "$0")/.." && mkdir -p target && rm -f target/server.pid target/mosquitto.pid
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! up 80; then
  python3 stubs/server.py --port 80 > target/server.log 2>&1 &
  echo $! > target/server.pid
fi
if ! up 1883; then
  command -v mosquitto > /dev/null || apt-get install -y -q mosquitto mosquitto-clients > /dev/null
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > target/mosquitto.conf
  mosquitto -c target/mosquitto.conf > target/mosquitto.log 2>&1 &
  echo $! > target/mosquitto.pid
fi
for port in 80 1883; do
  for _ in $(seq 50); do up $port && break; sleep 0.1; done
  up $port || { echo "nothing answers on 127.0.0.1:$port" >&2; exit 1; }
done
