/*
 * Keeps CameraPelcoSpectraIvIpCamera's snapshots and PTZ requests and replaces only its login
 * step. Because login() is package-private, the override is picked up by the parent's own calls
 * within this package.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same pages and PTZ posts as CameraPelcoSpectraIvIpCamera, for domes that take the credentials
 * as HTTP authentication: there is no cookie and no login form, so every request goes out with the
 * username and password alone.
 */
public class CameraPelcoSpectraIvIpCamera2 extends CameraPelcoSpectraIvIpCamera {

    public final static String CAMERA_PELCO_SPECTRA_IV_2 = "Pelco Spectra IV (2)";

    /**
     * No CAPABILITIES is declared here, so the constant inherited from the parent class is
     * registered. The provider extends ClassStub rather than the parent's provider.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String categoryName, String modelName) {
            super(categoryName, modelName, CAPABILITIES);
        }
    }

    public CameraPelcoSpectraIvIpCamera2(CameraProviderInterface driver, String strUrlRoot,
            String strUsername, String strPassword) {
        super(driver, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Returns true on every call without sending any request or storing a session value.
     */
    @Override
    boolean login() {
        return true;
    }
}
