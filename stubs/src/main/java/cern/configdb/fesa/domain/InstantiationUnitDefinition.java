/*
 * Stand-in replacement of the FESA configuration database client's InstantiationUnitDefinition (cern.configdb.fesa),
 * which is not served: the key of a stored instantiation unit.
 */
package cern.configdb.fesa.domain;

public class InstantiationUnitDefinition {

    private final String deploymentUnitName;
    private final String serverName;

    public InstantiationUnitDefinition(String deploymentUnitName, String fecName, String serverName, String deploymentUnitVersion) {
        this.deploymentUnitName = deploymentUnitName;
        this.serverName = serverName;
    }

    public String getDeploymentUnitName() {
        return deploymentUnitName;
    }

    public String getServerName() {
        return serverName;
    }
}
