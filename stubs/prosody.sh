#!/usr/bin/env bash
# Stand-in for the push server: Debian's prosody on 127.0.0.1:5222, virtual host "localhost",
# TLS with a self-signed certificate for "localhost" made at each start, plain authentication,
# accounts made by in-band registration.
# "bash stubs/prosody.sh" runs it in the foreground; "bash stubs/prosody.sh CMD..." starts it,
# runs CMD with PROSODY_PID set, stops it and exits with CMD's status.
dir=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=localhost -days 1 \
  -keyout "$dir/localhost.key" -out "$dir/localhost.crt" 2>/dev/null
cat > "$dir/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir"
log = { debug = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register" }
modules_disabled = { "s2s" }
ssl = { certificate = "$dir/localhost.crt", key = "$dir/localhost.key" }
allow_registration = true
min_seconds_between_registrations = 0
authentication = "internal_plain"
VirtualHost "localhost"
CFG
[ $# -eq 0 ] && exec prosody --config "$dir/prosody.cfg.lua" -F
prosody --config "$dir/prosody.cfg.lua" -F &
export PROSODY_PID=$!
until (: </dev/tcp/127.0.0.1/5222) 2>/dev/null; do kill -0 $PROSODY_PID || exit 1; sleep 0.2; done
"$@"
rc=$?
kill -CONT $PROSODY_PID; kill $PROSODY_PID; wait $PROSODY_PID
exit $rc
