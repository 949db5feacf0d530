#!/bin/bash
# Starts the Eclipse IDE holding the project's plug-ins (builds it first if it is missing).
# Runs on $DISPLAY, or under xvfb-run when there is none. Extra arguments go to Eclipse.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
arch=$(uname -m); [ "$arch" = "arm64" ] && arch=aarch64
prod=$root/releng/ide/target/products/com.zalnoren.tools.ide/linux/gtk/$arch
[ -d "$prod" ] || "$root/releng/build.sh" -DskipTests
# the stand-in VMs of stubs/vms run programs on this JDK too
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
java=$JAVA_HOME/bin/java
cmd=("$java" -Xmx2g -jar "$(ls "$prod"/plugins/org.eclipse.equinox.launcher_*.jar)" \
  -data "$root/releng/ide/target/workspace" -consoleLog "$@")
cd "$prod"
if [ -n "${DISPLAY:-}" ]; then exec "${cmd[@]}"; else exec xvfb-run -a -s "-screen 0 1600x1000x24" "${cmd[@]}"; fi
