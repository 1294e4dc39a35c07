package com.jaltato.tenglingcar.bean;

/**
 * The bound vehicle.
 */
public class DeviceInfo {

    /** Bluetooth address of the vehicle, null while none is bound. */
    public String address;
}
