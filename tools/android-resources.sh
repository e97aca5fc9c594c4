#!/usr/bin/env bash
# generate-sources: unzip the AARs copied to target/aar/{main,test}, their classes -> target/(test-)classes;
# aapt links app + AAR res -> app R.java + target/resources.ap_; one R class per AAR package from its R.txt.
set -euo pipefail
T=${1:?target dir}; FW=${2:-/usr/share/android-framework-res/framework-res.apk}
MAIN=$(cd "$(dirname "$0")/.." && pwd)/src/main; GEN=$T/generated-sources/r
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP=$(pkg_of "$MAIN/AndroidManifest.xml")
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi
explode() {  # $1 dir of *.aar, $2 classes dir, $3 skip AARs also found there
  mkdir -p "$1" "$2"; for d in "$1"/*/; do [ -f "${d%/}.aar" ] || rm -rf "$d"; done
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    if [ -n "${3:-}" ] && [ -f "$3/${aar##*/}" ]; then rm -f "$aar"; continue; fi
    d=${aar%.aar}; sum=$(cksum < "$aar")
    if [ "$(cat "$d/.cksum" 2>/dev/null)" != "$sum" ]; then     # new or changed: unzip, make res aapt-v1-proof
      rm -rf "$d"; mkdir -p "$d"; x "$aar" "$d"; echo "$sum" > "$d/.cksum"
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" "$2"; fi; done
  done; rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$T/aar/main" "$T/classes"; explode "$T/aar/test" "$T/test-classes" "$T/aar/main"
res=(-S "$MAIN/res"); assets=(); declare -A rtxt=(); [ -d "$MAIN/assets" ] && assets+=(-A "$MAIN/assets")
for d in "$T"/aar/main/*/; do
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && res+=(-S "${d}res")
  [ -d "${d}assets" ] && assets+=(-A "${d}assets")
  [ -s "${d}R.txt" ] && p=$(pkg_of "${d}AndroidManifest.xml") && [ "$p" != "$APP" ] && rtxt[$p]+="${d}R.txt "
done
rm -rf "$GEN"; mkdir -p "$GEN"
cmd=(aapt package -f -m --auto-add-overlay --no-crunch -M "$MAIN/AndroidManifest.xml" -I "$FW"
     "${res[@]}" "${assets[@]}" -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_")
log=$("${cmd[@]}" 2>&1) || { printf '%s\n%s\n' "${cmd[*]}" "$log" >&2; exit 1; }
for p in "${!rtxt[@]}"; do   # names in the AARs' R.txt that the app's R.txt also has, with the app's values
  mkdir -p "$GEN/${p//.//}"
  sort -u -k2,3 ${rtxt[$p]} | awk -v pkg="$p" -v app="$APP" 'BEGIN { printf "package %s;\npublic final class R {\n", pkg }
    NR == FNR { have[$2 " " $3] = 1; next }
    !(($2 " " $3) in have) { next }
    $2 != cur { if (cur != "") print "  }"; cur = $2; printf "  public static final class %s {\n", cur }
    { printf "    public static final %s %s = %s.R.%s.%s;\n", $1, $3, app, $2, $3 }
    END { if (cur != "") print "  }"; print "}" }' "$T/R.txt" - > "$GEN/${p//.//}/R.java"
done
