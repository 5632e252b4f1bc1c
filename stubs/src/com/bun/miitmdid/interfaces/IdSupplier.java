// Stand-in for the phone's identifier service (its id supplier): only the member the SDK calls.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
