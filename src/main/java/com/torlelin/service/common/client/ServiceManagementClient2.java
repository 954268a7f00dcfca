package com.torlelin.service.common.client;

import com.torlelin.service.common.PairingMetadata;

import java.io.IOException;

/**
 * Adds pairing to ServiceManagementClient, so implementations must provide both sets of
 * operations.
 */
public interface ServiceManagementClient2 extends ServiceManagementClient {
    /**
     * Pair the service instance using the given metadata.
     */
    void pair(PairingMetadata pairingMetadata) throws IOException;
}
