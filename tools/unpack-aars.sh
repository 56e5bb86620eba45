#!/usr/bin/env bash
# Unpack every AAR listed in $1 (dependency:build-classpath output, Maven's resolution order) into
# $2/<group>-<artifact>-<version>/, and extract each AAR's classes.jar and libs/*.jar into the
# class directory $3.
# Writes $2/order.txt: one unpacked AAR dir a line, same order as $1 (aapt.sh reads it).
# MAX_API (default 29, the API level aapt links against): res dirs qualified -vNN with NN above it
# are dropped (they name framework resources that level lacks; on a newer device the plain values apply).
set -euo pipefail
list=$1 out=$2 classes=$3
max_api=${MAX_API:-29}
# nothing to do when the same AARs were unpacked into the same places before
stamp="$out/aars.txt"
if [ -s "$out/order.txt" ] && [ -d "$classes/androidx" ] && cmp -s "$list" "$stamp"; then
  echo "AARs unpacked before into $out"; exit 0
fi
rm -rf "$out"; mkdir -p "$out" "$classes"
: > "$out/order.txt"
while IFS= read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  v=$(basename "$(dirname "$aar")"); a=$(basename "$(dirname "$(dirname "$aar")")")
  g=$(dirname "$(dirname "$(dirname "$aar")")"); g=${g#*/repository/}; g=${g//\//.}
  d="$out/$g-$a-$v"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$classes"
  done
  # make the res/ readable by aapt v1 (AARs are written for aapt2):
  #  - <id name="x"/> -> <item type="id" name="x"/>
  #  - <attr format=".." name="android:x"/> inside a styleable: a framework attr may not get a format
  #  - <dimen name="x">30%</dimen>: aapt v1 takes a fraction only as <item type="dimen" format="fraction">
  if [ -d "$d/res" ]; then
    for q in "$d"/res/*-v[0-9]*; do
      [ -d "$q" ] || continue
      lvl=$(basename "$q" | sed -E 's/.*-v([0-9]+).*/\1/')
      if [ "$lvl" -gt "$max_api" ]; then rm -rf "$q"; fi
    done
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    #  - <macro name="m">value</macro> (aapt2 only): inline every @macro/m, drop the definitions
    if grep -rqs '<macro ' "$d/res"; then
      script=$(mktemp)
      { grep -rhos '<macro name="[^"]*">[^<]*</macro>' "$d/res" || true; } \
        | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s~@macro/\1([^A-Za-z0-9_.]|$)~\2\\1~g#' > "$script"
      for _ in 1 2 3; do  # macros may name macros
        { grep -rlZs '@macro/' "$d/res" || true; } | xargs -0 -r sed -i -E -f "$script"
      done
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#<macro name="[^"]*">[^<]*</macro>##g'
      rm -f "$script"
    fi
    #  - "@id/x" used before its "@+id/x" in a layout: aapt v1 wants the id declared first
    find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  fi
  echo "$d" >> "$out/order.txt"
done < <(tr ':' '\n' < "$list")
cp "$list" "$stamp"
echo "unpacked $(wc -l < "$out/order.txt") AARs into $out"
