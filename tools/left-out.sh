#!/usr/bin/env bash
# Prints the README's "left out" section from the exclude list in pom.xml, grouped by folder.
cd "$(dirname "$0")/.." || exit 1
echo "Files of the first commit that the build leaves out (pom.xml, maven-compiler-plugin excludes), by folder."
echo "\`app/parcel/ParcelVersionedParcel.java\` holds only the field bookkeeping of a Parcel-backed androidx"
echo "VersionedParcel: the read and write members that VersionedParcel declares abstract stand nowhere in the tree,"
echo "nothing in the app creates it, and no job needs it, so it is not written out."
echo
sed -n '/FIRST-COMMIT FILES LEFT OUT/,/<\/excludes>/s|.*<exclude>\(.*\)</exclude>.*|\1|p' pom.xml | sort | awk -F/ '{d=$0; sub("/[^/]*$","",d); f=$NF; if (d!=cur) {if (cur!="") print ""; cur=d; printf "- `%s/`: %s", d, f} else printf ", %s", f} END {print ""}'
