// Stands in for the MSA OAID SDK, a device service that no registry here serves: receives the device's ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
