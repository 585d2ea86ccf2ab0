#!/usr/bin/env bash
# Fails when aapt's generated R.java ($1) gives a resource another id than the committed R.java ($2),
# or holds a resource that the committed R.java lacks.
set -eu
ids() { awk '/class [a-z]+ \{/ {c=$(NF-1)} /int [A-Za-z_0-9]+=0x/ {sub(/;.*/, ""); split($NF, p, "="); print c "." p[1] "=" p[2]}' "$1" | sort; }
extra=$(comm -23 <(ids "$1") <(ids "$2"))
if [ -n "$extra" ]; then echo "R ids differ from the committed R.java:"; echo "$extra"; exit 1; fi
echo "R ids match the committed R.java"
