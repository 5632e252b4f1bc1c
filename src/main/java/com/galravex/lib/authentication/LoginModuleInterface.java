package com.galravex.lib.authentication;

/**
 * Implemented by the login module the game links (registered in META-INF/services).
 */
public interface LoginModuleInterface {

    void logout();
}
