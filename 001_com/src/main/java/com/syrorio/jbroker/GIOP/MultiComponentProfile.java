package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.Profile;

/**
 * The TAG_MULTIPLE_COMPONENTS profile: its data is an encapsulated
 * sequence of tagged components.
 */
public class MultiComponentProfile extends Profile {
    private TaggedComponentList _components;

    public MultiComponentProfile(ORB orb, byte[] data) {
	// profile tag 1 = multiple components
	super(orb, TAG_MULTIPLE_COMPONENTS, data);

	_components = TaggedComponentList.read(new InputEncapsulation(orb, data));
    }

    public final TaggedComponentList components() {
	return _components;
    }

    public final void createProfileData() {
	OutputEncapsulation out = new OutputEncapsulation(_orb);
	TaggedComponentList.write(_components, out);

	_profileData = out.toBytes();
    }

}
