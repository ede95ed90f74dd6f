package cern.fesa.control.instantiation;

/**
 * The definition of an instantiation of a deploy-unit, as known to the database.
 */
public interface InstantiationDefinition {
}
