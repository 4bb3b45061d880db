#!/usr/bin/env bash
# Starts the program on this machine: PostgreSQL (started when none runs) with the database pwfl, the home
# directory ./home (config/db.properties), and the web application on http://localhost:8080/Login.do.
set -euo pipefail
cd "$(dirname "$0")/.."
bin/postgres.sh pwfl
home="$PWD/home"
mkdir -p "$home/config"
[ -f "$home/config/db.properties" ] || printf '%s\n' database.type=PostgreSQL database.host=localhost \
	database.port=5432 database.name=pwfl database.username=pwfl database.password=pwfl > "$home/config/db.properties"
exec mvn -B -q jetty:run -Dplusworkflow.home="$home" -Djetty.http.port="${PORT:-8080}" "$@"
