/*
 * Holds the user name, password and email given to the constructor, for the managers that sign in
 * to services.
 */
package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

/**
 * The user's credentials for the lab's services, handed in by the caller.
 */
public class CredentialProvider {

    private final String userName;
    private final String password;
    private final String email;

    public CredentialProvider(String userName, String password, String email) {
        this.userName = userName;
        this.password = password;
        this.email = email;
    }

    /**
     * Values are checked only when read, so a provider with a missing name or password can be
     * built and fails only when a caller asks for it.
     */
    public String getUserName() throws FesaException {
        if (userName == null) {
            throw new FesaException("No user name given");
        }
        return userName;
    }

    public String getPassword() throws FesaException {
        if (password == null) {
            throw new FesaException("No password given");
        }
        return password;
    }

    /**
     * The email is not checked and may be null.
     */
    public String getEmail() {
        return email;
    }
}
