package com.elrevia.sdk.listeners;

import com.elrevia.params.ProfileIDs;

import java.util.List;

/**
 * Receives the profiles the device supports.
 */
public interface TechnologiesListener {

    public void supportedTechnologies(List<ProfileIDs> profileIDs);

}
