/*
 * Stand-in replacement of the FESA configuration database client's InstantiationUnitDefinition (cern.configdb.fesa),
 * which is not served: the key of a stored instantiation unit.
 */
package cern.configdb.fesa.domain;

public class InstantiationUnitDefinition {

    private final String deploymentUnitName;
    private final String fecName;
    private final String serverName;
    private final String deploymentUnitVersion;

    public InstantiationUnitDefinition(String deploymentUnitName, String fecName, String serverName, String deploymentUnitVersion) {
        this.deploymentUnitName = deploymentUnitName;
        this.fecName = fecName;
        this.serverName = serverName;
        this.deploymentUnitVersion = deploymentUnitVersion;
    }

    public String getDeploymentUnitName() {
        return deploymentUnitName;
    }

    public String getFecName() {
        return fecName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getDeploymentUnitVersion() {
        return deploymentUnitVersion;
    }
}
