/*
 * Keeps a single DeviceInfo for the whole process; its address stays null until a vehicle is
 * bound.
 */
package com.jaltato.tenglingcar;

import android.app.Application;

import com.jaltato.tenglingcar.bean.DeviceInfo;

/**
 * The app's Application. It holds the vehicle that the app is bound to; OTAUpdateFragment reads
 * its address.
 */
public class PhoneApplication extends Application {

    public DeviceInfo deviceInfo = new DeviceInfo();
}
