/*
 * Answer of needAccountConnection, telling whether the server requires a signed-in account.
 */
package com.landaza.generic.model;

public class NeedConnectionResponse {
    private boolean isConnectionMandatory;

    public boolean isConnectionMandatory() {
        return isConnectionMandatory;
    }
}
