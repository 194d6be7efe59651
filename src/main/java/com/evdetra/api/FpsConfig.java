package com.evdetra.api;

/**
 * Plain holder for a finger count and a timeout byte.
 */
public class FpsConfig {

    /**
     * Number of fingers
     */

    int noOfFinger;
    /**
     * Timeout value
     */

    byte timeOut;


    /**
     * Leaves both fields 0.
     */
    public FpsConfig() {


    }

    /**
     * Create a New object And Set Value To All Member Variable
     */

    public FpsConfig(int iNoOfFinger, byte byTimeOut) {
        this.noOfFinger = iNoOfFinger;
        this.timeOut = byTimeOut;


    }

    public int getNoOfFinger() {
        return this.noOfFinger;
    }

    public void setNoOfFinger(int iNoOfFinger) {
        this.noOfFinger = iNoOfFinger;
    }

    /**
     * Byte value, so settings above 127 read back negative.
     */
    public byte getTimeOut() {
        return this.timeOut;
    }

    public void setTimeOut(byte byTimeOut) {
        this.timeOut = byTimeOut;
    }


}
