#!/usr/bin/env bash
# Runs an applet through the stand-in for the browser's Java plug-in (javaplugin.standin.AppletHost) under Xvfb:
#   bin/applet.sh [-Dname=value ...] <applet class> [parameter=value ...]
# Xvfb (Debian's package xvfb) is installed when missing. The applet's document base is the current folder.
set -euo pipefail
command -v xvfb-run >/dev/null || (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb >/dev/null)
classes="$(cd "$(dirname "$0")/.." && pwd)/target/classes"
[ -f "$classes/javaplugin/standin/AppletHost.class" ] || (cd "$(dirname "$0")/.." && mvn -B -q compile)
opts=()
while [[ "${1:-}" == -D* ]]; do opts+=("$1"); shift; done
exec xvfb-run -a java --limit-modules java.desktop "${opts[@]}" -cp "$classes" javaplugin.standin.AppletHost "$@"
