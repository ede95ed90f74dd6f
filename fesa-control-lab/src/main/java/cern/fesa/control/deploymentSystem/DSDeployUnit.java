/*
 * Immutable value holding one deploy-unit entry's name, version, framework version, state, numeric
 * id and timestamp, all set by the constructor and only read back through getters; the
 * information-file writer turns each into an attribute, the id through Integer.toString.
 */
package cern.fesa.control.deploymentSystem;

/**
 * A deploy-unit entry of the deployment system's information file.
 */
public class DSDeployUnit {

	private final String name;
	private final String version;
	private final String fesaVersion;
	private final String state;
	private final int id;
	private final String timestamp;

	public DSDeployUnit(String name, String version, String fesaVersion, String state, int id, String timestamp) {
		this.name = name;
		this.version = version;
		this.fesaVersion = fesaVersion;
		this.state = state;
		this.id = id;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getFesaVersion() {
		return fesaVersion;
	}

	public String getState() {
		return state;
	}

	public int getId() {
		return id;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
