#!/usr/bin/env bash
# Starts or stops the upstream stand-in (UpstreamServer.java) in its own network namespace, so that it can
# listen on 9006/9005 while the SCM holds those ports on every address of this machine.
#   run.sh up [stand-in arguments, e.g. --delay-ms 200 --once]   (as root)
#      more: --events stubs/upstream/events.txt (news, broadcasts, alert, kick, resync), --scm-update (111 notice)
#   run.sh down                                                  (idempotent)
#   run.sh status
# Namespace scmup; veth pair scmup-host (10.200.0.1/24, this side) / scmup-ns (10.200.0.2/24, in scmup).
# config/scm.ini: SERVER_IP=10.200.0.2. The stand-in is compiled with javac into target/upstream-classes;
# its pid and log: target/upstream.pid, target/upstream.log.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
ns=scmup
host_if=scmup-host
ns_if=scmup-ns
classes=$root/target/upstream-classes
pidfile=$root/target/upstream.pid
logfile=$root/target/upstream.log

running() {
    [ -f "$pidfile" ] || return 1
    local pid; pid=$(cat "$pidfile")
    [ -n "$pid" ] && [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q 'upstream.UpstreamServer'
}

up() {
    if running; then echo "stand-in already running, pid $(cat "$pidfile")"; return 0; fi
    mkdir -p "$classes"
    javac -encoding UTF-8 -d "$classes" "$here/UpstreamServer.java"
    if ! ip netns list | grep -qw "$ns"; then
        ip netns add "$ns"
    fi
    if ! ip link show "$host_if" >/dev/null 2>&1; then
        ip link add "$host_if" type veth peer name "$ns_if"
        ip link set "$ns_if" netns "$ns"
        ip addr add 10.200.0.1/24 dev "$host_if"
        ip netns exec "$ns" ip addr add 10.200.0.2/24 dev "$ns_if"
    fi
    ip link set "$host_if" up
    ip netns exec "$ns" ip link set "$ns_if" up
    ip netns exec "$ns" ip link set lo up
    ip netns exec "$ns" java -cp "$classes" upstream.UpstreamServer \
        --users "$here/users.txt" --feed "$here/feed.txt" --files "$here/files" "$@" \
        >"$logfile" 2>&1 </dev/null &
    echo $! >"$pidfile"
    sleep 1
    if running; then
        echo "stand-in up in netns $ns at 10.200.0.2 (9006, 9005), pid $(cat "$pidfile"), log $logfile"
    else
        echo "stand-in failed to start, see $logfile" >&2
        cat "$logfile" >&2
        return 1
    fi
}

down() {
    if running; then
        local pid; pid=$(cat "$pidfile")
        kill "$pid" 2>/dev/null || true
        for _ in 1 2 3 4 5 6 7 8 9 10; do running || break; sleep 0.5; done
        running && kill -9 "$pid" 2>/dev/null || true
        echo "stand-in stopped (pid $pid)"
    fi
    rm -f "$pidfile"
    if ip netns list | grep -qw "$ns"; then ip netns del "$ns"; echo "netns $ns deleted"; fi
    ip link del "$host_if" 2>/dev/null || true
}

status() {
    if running; then echo "stand-in running, pid $(cat "$pidfile")"; else echo "stand-in not running"; fi
    ip netns list | grep -w "$ns" || echo "no netns $ns"
}

cmd=${1:-}
[ $# -gt 0 ] && shift
case "$cmd" in
    up) up "$@" ;;
    down) down ;;
    status) status ;;
    *) echo "usage: $0 up [stand-in arguments] | down | status" >&2; exit 2 ;;
esac
