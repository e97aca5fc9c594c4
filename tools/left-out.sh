#!/usr/bin/env bash
# Prints the README's "left out" section from the exclude list in pom.xml, grouped by folder.
cd "$(dirname "$0")/.." || exit 1
echo "Files of the first commit that the build leaves out (pom.xml, maven-compiler-plugin excludes), by folder."
echo "Reason, unless a line says otherwise: the file does not compile yet, because a class, member or resource it"
echo "uses is still missing (or stands in another left-out file). \`RoomActivity.N.java\` are pieces of RoomActivity"
echo "(issue 12); \`DeleteRoomCallback.2.java\` and \`ServerListCallback.2.java\` repeat a class name that stands in"
echo "another file."
echo
sed -n 's|.*<exclude>\(.*\)</exclude>.*|\1|p' pom.xml | sort | awk -F/ '{d=$0; sub("/[^/]*$","",d); f=$NF; if (d!=cur) {if (cur!="") print ""; cur=d; printf "- `%s/`: %s", d, f} else printf ", %s", f} END {print ""}'
