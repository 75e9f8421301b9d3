#!/bin/bash
# Run from a worktree's root: prints (to $OUT, default ./target/fp_set) the .java files that compile together,
# dropping files with errors until the rest compiles. Errors of the last round: target/fp_log.
mkdir -p target; OUT=${OUT:-target/fp_set}
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null 2>&1
CP=$(cat target/cp.txt)
find src/main/java stubs/java -name '*.java' | sort > $OUT
: > target/fp_first_log
for i in $(seq 1 30); do
  rm -rf target/fp_out; mkdir -p target/fp_out
  javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -cp "$CP" -d target/fp_out @$OUT > target/fp_log 2>&1 && break
  [ $i = 1 ] && cp target/fp_log target/fp_first_log
  grep -o '^[^ :]*\.java' target/fp_log | sort -u > target/fp_bad
  n=$(wc -l < target/fp_bad); echo "round $i: $n files with errors" >&2
  [ "$n" = 0 ] && { tail -20 target/fp_log >&2; break; }
  comm -23 $OUT target/fp_bad > target/fp_set2; mv target/fp_set2 $OUT
done
echo "$(wc -l < $OUT) files compile together (list: $OUT; first round's errors: target/fp_first_log)" >&2
