#!/usr/bin/env bash
# Builds every part and starts the game stand-in with them; it reads console lines on standard input.
set -e
cd "$(dirname "$0")"
export JAVA_HOME="$(echo /usr/lib/jvm/temurin-25-jdk-*)"
mvn -q -B -Dstyle.color=never package -DskipTests >&2
exec "$JAVA_HOME/bin/java" -javaagent:stubs/agent/target/stubs-agent.jar -Dgame.dir=run -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory -cp "stubs/start/target/classes:stubs/start/target/lib/*" net.minecraft.client.main.Main "$@"
