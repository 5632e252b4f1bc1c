// Stand-in for the phone's identifier service (its result listener): only the member the SDK calls.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
