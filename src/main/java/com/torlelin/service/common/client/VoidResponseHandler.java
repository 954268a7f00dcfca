/*
 * Handles responses to calls that return no value: the body is read to its end and discarded, and
 * null is returned.
 */
package com.torlelin.service.common.client;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class VoidResponseHandler extends AbstractProblemSupportingResponseHandler<Void> {
    public VoidResponseHandler(ClientAccessor client) {
        super(client);
    }

    @Override
    protected Void processEntity(int statusCode, @Nullable HttpEntity entity)
            throws IOException {
        // Consuming releases the connection for reuse; a null entity is accepted.
        EntityUtils.consume(entity);
        return null;
    }
}
