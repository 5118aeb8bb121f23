/*
 * Stands in for org.apache.xmlrpc.util.AdvancedDate, which comes from a patched Apache XML-RPC
 * library that no published release contains (own code, written from the sync applet's calls):
 * a java.util.Date that can be marked floating, that is meant in no particular time zone.
 */
package org.apache.xmlrpc.util;

import java.util.Date;

public class AdvancedDate extends Date {
    private boolean floating;

    public AdvancedDate(long time) {
        super(time);
    }

    public boolean isFloating() {
        return floating;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }
}
