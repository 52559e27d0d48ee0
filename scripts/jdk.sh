# Sourced: points JAVA_HOME at a JDK of version 21 or newer when the current java is older,
# taking the newest /usr/lib/jvm/temurin-* (x86 and Arm alike).
jdk_version() {
  local v
  v=$("$1/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/.*java.specification.version = //p')
  v=${v#1.}
  echo "${v:-0}"
}
current=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java || echo /none/bin/java)")")")}
if [ "$(jdk_version "$current")" -lt 21 ]; then
  for jdk in $(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V); do
    if [ "$(jdk_version "$jdk")" -ge 21 ]; then JAVA_HOME=$jdk; fi
  done
  export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
fi
