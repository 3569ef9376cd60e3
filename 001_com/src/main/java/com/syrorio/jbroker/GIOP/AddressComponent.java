package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.Profile;

public interface AddressComponent
{
    /**
     * Return the Addresses specified by this address component within
     * the specified Profile.
     */
    public Address[] getAddresses(Profile profile);
}
