// Stands in for the MSA OAID SDK, a device service that no registry here serves: gives the device's ids.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
