/*
 * Stand-in for the FESA code generator's factory, which is not served: one Synchronizer for every FESA version.
 */
package cern.fesa.control.synchronization;

import cern.fesa.model.version.Version;

public class SynchronizerFactory {

    private static final SynchronizerFactory INSTANCE = new SynchronizerFactory();

    private final Synchronizer synchronizer = new Synchronizer();

    public static SynchronizerFactory getInstance() {
        return INSTANCE;
    }

    public Synchronizer getSynchronizer(Version fesaVersion) {
        return synchronizer;
    }
}
