#!/bin/sh
# Builds the module, compiles the example beside it and runs it; the log goes to target/example/example.log.
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/example/classpath.txt -Dmdep.includeScope=runtime
CP="target/classes:$(cat target/example/classpath.txt)"
javac -nowarn -d target/example -cp "$CP" example/LifecycleExample.java
java --add-opens java.base/java.lang=ALL-UNNAMED -cp "target/example:$CP" LifecycleExample \
    2> target/example/example.log || { tail -n 40 target/example/example.log; exit 1; }
