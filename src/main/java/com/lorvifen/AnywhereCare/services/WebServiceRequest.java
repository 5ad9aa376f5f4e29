/*
 * Contract for one service call: through these methods, WebService gets the request body and the
 * endpoint and operation names, and parses the reply.
 */
package com.lorvifen.AnywhereCare.services;

import org.simpleframework.xml.Serializer;

public interface WebServiceRequest<E> {
    String getRequestString(String... args);

    E deserializeResponse(Serializer serializer, String response) throws Exception;

    String getOperation();

    String getServiceName();
}
