#!/usr/bin/env bash
# Fetches (from Maven Central), formats and starts the local Apache Kafka (one KRaft node, 127.0.0.1:9092)
# and Apache Cassandra (127.0.0.1:9042) that the programs and tests use, then applies
# src/main/resources/schema.cql; stops them again by their process ids. Data lives in servers/data.
# Usage: servers/servers.sh start | stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
data="$here/data"

classpath() {
  [ -s "$here/$1/cp.txt" ] || (cd "$here/$1" && mvn -q -B dependency:build-classpath -Dmdep.outputFile=cp.txt >&2)
  cat "$here/$1/cp.txt"
}

wait_port() {
  for _ in $(seq 1 120); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 1
  done
  echo "servers: port $1 did not open, see $data/*.log" >&2
  return 1
}

start() {
  mkdir -p "$data/kafka" "$data/cassandra"
  local kcp ccp
  kcp=$(classpath kafka)
  ccp=$(classpath cassandra)

  sed "s#DATA_DIR#$data/kafka#" "$here/kafka/server.properties" > "$data/server.properties"
  if [ ! -f "$data/kafka/meta.properties" ]; then
    java -cp "$kcp" kafka.tools.StorageTool format -t "$(java -cp "$kcp" kafka.tools.StorageTool random-uuid)" \
      -c "$data/server.properties" > "$data/kafka-format.log" 2>&1
  fi
  nohup java -Xmx256m -cp "$kcp" kafka.Kafka "$data/server.properties" > "$data/kafka.log" 2>&1 &
  echo $! > "$data/kafka.pid"

  nohup java -Xms256m -Xmx256m \
    --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
    --add-opens java.base/java.io=ALL-UNNAMED \
    -Dcassandra.config="file://$here/cassandra/cassandra.yaml" -Dcassandra-foreground=yes \
    -Dcassandra.storagedir="$data/cassandra" -Dlogback.configurationFile="$here/cassandra/logback.xml" \
    -cp "$ccp" org.apache.cassandra.service.CassandraDaemon > "$data/cassandra.log" 2>&1 &
  echo $! > "$data/cassandra.pid"

  wait_port 9092
  wait_port 9042
  cd "$root"
  mvn -q -B test-compile
  mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=ApplySchema -Dexec.args=src/main/resources/schema.cql
  echo "servers: Kafka on 127.0.0.1:9092, Cassandra on 127.0.0.1:9042"
}

stop() {
  for name in kafka cassandra; do
    if [ -f "$data/$name.pid" ]; then
      kill "$(cat "$data/$name.pid")" 2>/dev/null || true
      rm -f "$data/$name.pid"
    fi
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
