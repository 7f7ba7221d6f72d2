package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options. Only whether an address is wanted changes what
 * the stand-in client does; the device gives the position as it is.
 */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean needAddress;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
