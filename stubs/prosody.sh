#!/usr/bin/env bash
# Stand-in for the push server: Debian's prosody on 127.0.0.1:5222, virtual host "localhost",
# no certificate, plain authentication, accounts made by in-band registration.
# "bash stubs/prosody.sh" runs it in the foreground; "bash stubs/prosody.sh CMD..." starts it,
# runs CMD with PROSODY_PID set, stops it and exits with CMD's status.
dir=$(mktemp -d)
cat > "$dir/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir"
log = { debug = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "register" }
modules_disabled = { "s2s", "tls" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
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
