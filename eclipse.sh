#!/bin/sh
# Starts the Eclipse IDE workbench with the built plug-in; its arguments go on to Eclipse.
t=$(cd "$(dirname "$0")" && pwd)/target
c=$t/eclipse/configuration
mkdir -p $c
bash $t/../config.sh $t/*.jar >$c/config.ini
exec java -Dosgi.install.area=file:$t/eclipse/ -jar /usr/lib/eclipse/plugins/org.eclipse.osgi_3.18.200.jar -configuration $c "$@"
