#!/usr/bin/env bash
# Installs PostgreSQL from Debian's package when it is missing, starts it when none runs, and creates the role
# pwfl (password pwfl) and the databases named as arguments (a database is dropped first when the first
# argument is --fresh).
set -euo pipefail
fresh=0
if [ "${1:-}" = "--fresh" ]; then fresh=1; shift; fi
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
if ! pg_lsclusters -h | grep -q .; then pg_createcluster "$version" main >/dev/null; fi
cluster=$(pg_lsclusters -h | head -n 1)
if ! echo "$cluster" | grep -q online; then
	pg_ctlcluster $(echo "$cluster" | awk '{print $1, $2}') start
fi
psql_() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA -c \"$1\""; }
[ "$(psql_ "select 1 from pg_roles where rolname='pwfl'")" = 1 ] || psql_ "create role pwfl login superuser password 'pwfl'"
for db in "$@"; do
	if [ $fresh = 1 ]; then psql_ "drop database if exists $db"; fi
	[ "$(psql_ "select 1 from pg_database where datname='$db'")" = 1 ] || psql_ "create database $db owner pwfl encoding 'UTF8' template template0"
done
