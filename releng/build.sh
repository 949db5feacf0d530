#!/bin/bash
# Clean build and all tests (003 through surefire, the plug-ins' tests in a workbench under Xvfb),
# then the Eclipse IDE product. Extra arguments go to Maven (e.g. -DskipTests).
# Needs: xvfb, libgtk-3-0, a system Maven (only to generate the wrapper), the Temurin 25 JDK.
set -euo pipefail
cd "$(dirname "$0")/.."
# The wrapper's properties file names the download location, so it is generated here, not kept in the tree.
# (Generated in a scratch project: the system Maven may be older than 3.9 and cannot load Tycho.)
if [ ! -f .mvn/wrapper/maven-wrapper.properties ]; then
  tmp=$(mktemp -d)
  printf '%s\n' '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><packaging>pom</packaging></project>' > "$tmp/pom.xml"
  (cd "$tmp" && mvn -B -q -N org.apache.maven.plugins:maven-wrapper-plugin:3.3.4:wrapper -Dmaven=3.9.16)
  mkdir -p .mvn/wrapper && cp "$tmp/.mvn/wrapper/maven-wrapper.properties" .mvn/wrapper/
  [ -x mvnw ] || cp "$tmp/mvnw" "$tmp/mvnw.cmd" .
  rm -rf "$tmp"
fi
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -q 'version "2[1-9]'; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1); export JAVA_HOME
fi
exec xvfb-run -a -s "-screen 0 1600x1000x24" ./mvnw -B clean verify "$@"
