#!/bin/sh
# Does for the AARs what Android's build does and Maven can't: unpacks each one's classes into the
# classes (as an APK bundles them) and writes its package's R class from its R.txt, one id a resource.
# Usage: aars.sh AAR_DIR CLASSES_DIR R_SOURCES_DIR
set -e
rm -rf "$3" "$1"/*.txt
for a in "$1"/*.aar; do
  unzip -p "$a" classes.jar > "$1/classes.jar" && unzip -qo "$1/classes.jar" -d "$2"
  unzip -p "$a" R.txt > "$1/$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p').txt" || true
done
cd "$1" && awk -v gen="$3" '
  function end() { if (out) print "  }\n}" > out; close(out) }
  FNR == 1 {
    end(); p = substr(FILENAME, 1, length(FILENAME) - 4); dir = gen "/" p; gsub(/\./, "/", dir)
    system("mkdir -p " dir); out = dir "/R.java"; type = ""; print "package " p ";\npublic final class R {" > out
  }
  $2 != type { print (type ? "  }\n" : "") "  public static final class " $2 " {" > out; type = $2 }
  {
    v = $4
    if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v) }
    else if (type != "styleable") {
      if (!(type in t)) t[type] = 32 + length(t)
      if (!((type, $3) in id)) id[type, $3] = sprintf("0x7f%02x%04x", t[type], n[type]++)
      v = id[type, $3]
    }
    print "    public static " $1 " " $3 " = " v ";" > out
  }
  END { end() }' *.txt
