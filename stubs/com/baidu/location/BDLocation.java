package com.baidu.location;

import android.location.Address;

/**
 * Stand-in for the Baidu location SDK's fix: the address parts of a position, any of them null
 * when unknown.
 */
public class BDLocation {
    private final Address address;

    BDLocation(Address address) {
        this.address = address;
    }

    public String getAddrStr() {
        return address == null ? null : address.getAddressLine(0);
    }

    public String getCountry() {
        return address == null ? null : address.getCountryName();
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getDistrict() {
        return address == null ? null : address.getSubLocality();
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }
}
