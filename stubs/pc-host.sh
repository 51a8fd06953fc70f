#!/usr/bin/env bash
# The project's own test host for the program on the PC: a network namespace joined to this
# machine by a veth pair (10.77.0.1 on this side, 10.77.0.2 for the PC), with the stand-in
# stubs/pc/PcStandIn running inside it. Needs root and ip (iproute2), and the build's
# target/test-classes and target/pc-classpath.txt (mvn test-compile).
#
#   stubs/pc-host.sh start FOLDER [MEDIA_PASSWORD [SEND_FILE_PASSWORD [no-socket]]]
#   stubs/pc-host.sh stop
#
# Started again, it replaces what is left of the last start. The stand-in's log is target/pc-host.log.
set -eu
NS=pc-host
HOST_IF=veth-app
PC_IF=veth-pc
cd "$(dirname "$0")/.."

stop() {
    local pids
    pids=$(ip netns pids "$NS" 2>/dev/null || true)
    if [ -n "$pids" ]; then
        kill $pids 2>/dev/null || true
        for _ in $(seq 50); do
            [ -z "$(ip netns pids "$NS" 2>/dev/null)" ] && break
            sleep 0.1
        done
    fi
    ip link del "$HOST_IF" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
}

case "${1:-}" in
stop)
    stop
    ;;
start)
    folder=${2:?folder}
    stop
    ip netns add "$NS"
    ip link add "$HOST_IF" type veth peer name "$PC_IF"
    ip link set "$PC_IF" netns "$NS"
    ip addr add 10.77.0.1/24 dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip netns exec "$NS" ip addr add 10.77.0.2/24 dev "$PC_IF"
    ip netns exec "$NS" ip link set "$PC_IF" up
    ip netns exec "$NS" ip link set lo up
    : > target/pc-host.log
    ip netns exec "$NS" java -cp "target/test-classes:target/classes:$(cat target/pc-classpath.txt)" \
        PcStandIn "$folder" "${3:-}" "${4:-}" ${5:-} >> target/pc-host.log 2>&1 &
    for _ in $(seq 300); do
        grep -q '^ready' target/pc-host.log && exit 0
        sleep 0.1
    done
    cat target/pc-host.log >&2
    exit 1
    ;;
*)
    echo "usage: $0 start FOLDER [MEDIA_PASSWORD [SEND_FILE_PASSWORD [no-socket]]] | stop" >&2
    exit 2
    ;;
esac
