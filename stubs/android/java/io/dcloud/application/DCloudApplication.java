package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the DCloud runtime's application class: a plain Application, no web runtime.
 */
public class DCloudApplication extends Application {
}
