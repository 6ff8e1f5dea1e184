/*
 * Stand-in for the Tomcat 6 listener that the server.xml written by Cargo 1.0.6 names and Tomcat 7
 * no longer ships (Tomcat 7 registers its MBeans without it): it does nothing.
 */
package org.apache.catalina.mbeans;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class ServerLifecycleListener implements LifecycleListener {
    @Override
    public void lifecycleEvent(LifecycleEvent event) {
    }
}
