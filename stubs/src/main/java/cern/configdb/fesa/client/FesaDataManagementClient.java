/*
 * Stand-in replacement of the FESA configuration database client (cern.configdb.fesa), which is not served:
 * each database environment is a folder below the setting fesa.db.dir (default: <java.io.tmpdir>/fesa-db).
 */
package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;

import java.io.File;

public class FesaDataManagementClient {

    public enum DbEnvironment {
        DEV_GSI, INT_GSI, PRO_GSI
    }

    private final DbEnvironment environment;

    private FesaDataManagementClient(DbEnvironment environment) {
        this.environment = environment;
    }

    public static FesaDataManagementClient getInstance(DbEnvironment environment) {
        return new FesaDataManagementClient(environment);
    }

    public FesaDataManagementService getDataManagementService() {
        String root = System.getProperty("fesa.db.dir", new File(System.getProperty("java.io.tmpdir"), "fesa-db").getPath());
        return new FesaDataManagementService(new File(root, environment.name()));
    }
}
