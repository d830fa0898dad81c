#!/bin/sh
# Unpacks the AARs' classes, with R.id classes from their R.txt. Usage: aars.sh AARS CLASSES
set -e
for a in "$1"/*.aar; do
  unzip -p "$a" classes.jar > "$1/classes.jar" && unzip -qo "$1/classes.jar" -d "$2"
  unzip -p "$a" R.txt > "$1/$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p').txt" || true
done
(cd "$1" && awk '
  FNR == 1 {
    if (out) print "}}" > out; close(out); p = substr(FILENAME, 1, length(FILENAME) - 4); dir = "r/" p; gsub(/\./, "/", dir)
    system("mkdir -p " dir); out = dir "/R.java"; print "package " p ";\npublic final class R { public static final class id {" > out
  }
  $2 == "id" { if (!($3 in id)) id[$3] = sprintf("0x7f2%05x", n++); print "  public static int " $3 " = " id[$3] ";" > out }
  END { print "}}" > out }' *.txt)
javac -d "$2" $(find "$1/r" -name R.java)
