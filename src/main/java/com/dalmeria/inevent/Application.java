/*
 * An empty application class that gets multidex support from MultiDexApplication.
 */
package com.dalmeria.inevent;

import android.support.multidex.MultiDexApplication;

public class Application extends MultiDexApplication {
}
