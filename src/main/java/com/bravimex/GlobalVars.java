/*
 * Static values shared across screens: the device host address, a busy flag and a close flag.
 */
package com.bravimex;

import android.app.Application;

public class GlobalVars extends Application {
    public static String ipadd ="192.168.1.1";
    public static Boolean Loading = false;
    public static Boolean CloseApp = false;
}
