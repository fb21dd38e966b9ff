#!/bin/bash
# As root: installs and starts PostgreSQL, copies config/ to the deployment folder when no config
# is there yet, creates the role, database and table that its URL names, and makes the key store
# of the Telegram stand-in. Safe to run again.
set -e
cd "$(dirname "$0")"
dir=/var/www/html/rekrut/app/commands/resignsap
command -v pg_ctlcluster >/dev/null || { apt-get update; DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql; }
service postgresql start
[ -e $dir/config/config.properties ] || { mkdir -p $dir; cp -r config $dir/; }
eval "$(sed -n 's|^server.dbrecruitment.url=jdbc:postgresql://[^/]*/\([^?]*\)?user=\([^&]*\)&password=\(.*\)|db=\1 user=\2 pass=\3|p' $dir/config/config.properties)"
runuser -u postgres -- psql -qc "CREATE ROLE $user LOGIN PASSWORD '$pass'" 2>/dev/null || true
runuser -u postgres -- createdb -O $user $db 2>/dev/null || true
PGPASSWORD=$pass PGOPTIONS=--client-min-messages=warning psql -h localhost -U $user -d $db -qf schema.sql
ks="-keystore stubs/telegram.p12 -storepass changeit"
[ -e stubs/telegram.p12 ] || {
	keytool -genkeypair $ks -alias api -keyalg RSA -validity 3650 -dname CN=api.telegram.org -ext SAN=dns:api.telegram.org
	keytool -exportcert $ks -alias api | keytool -importcert $ks -alias trusted -noprompt
}
