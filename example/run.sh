#!/bin/bash
# Starts Equinox the way Eclipse starts: java -jar on the Equinox launcher, which boots
# org.eclipse.osgi with a configuration folder whose config.ini installs every bundle that the
# build put in example/target/bundles, runs the example application with the arguments that
# follow the JVM options, then shuts the framework down and exits with the application's code.
# (java -jar on org.eclipse.osgi itself runs the application too, but keeps the framework
# running afterwards.)
# Usage: example/run.sh [-Dname=value|-Xoption ...] COMMAND [ARGS ...]
DIR="$(cd "$(dirname "$0")" && pwd)"
BUNDLES="$DIR/target/bundles"
JVM_OPTS=()
while [[ "$1" == -D* || "$1" == -X* ]]; do
	JVM_OPTS+=("$1")
	shift
done

CONFIG="$(mktemp -d)"
trap 'rm -rf "$CONFIG"' EXIT
list=""
for jar in "$BUNDLES"/*.jar; do
	case "$(basename "$jar")" in
	org.eclipse.osgi-[0-9]*) FRAMEWORK="$jar"; continue ;;
	org.eclipse.equinox.launcher-[0-9]*) LAUNCHER="$jar"; continue ;;
	org.eclipse.equinox.common-*) start="@2:start" ;;
	org.eclipse.core.runtime-*) start="@start" ;;
	org.apache.felix.scr-*) start="@2:start" ;;
	*) start="" ;;
	esac
	list="$list${list:+,}reference\\:file\\:$jar$start"
done
cat > "$CONFIG/config.ini" <<INI
osgi.framework=file\\:$FRAMEWORK
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
eclipse.application=com.zendanix.security.example.app
osgi.instance.area=@none
INI

java "${JVM_OPTS[@]}" -jar "$LAUNCHER" -configuration "$CONFIG" -consoleLog "$@"
