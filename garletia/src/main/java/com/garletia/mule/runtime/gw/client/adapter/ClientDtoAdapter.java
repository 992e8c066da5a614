/*
 * Presents an ApiClientDto as a Client. Every accessor reads straight from the wrapped DTO on each
 * call, so nothing is copied when the adapter is constructed.
 */
package com.garletia.mule.runtime.gw.client.adapter;

import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;

import java.util.Optional;

/**
 * Creates a {@link Client} from a {@link ApiClientDto}.
 */
@Deprecated
public class ClientDtoAdapter extends Client {

    private static final long serialVersionUID = -6307209560676412929L;

    private final ApiClientDto clientDTO;

    public ClientDtoAdapter(ApiClientDto clientDTO) {
        this.clientDTO = clientDTO;
    }

    public String id() {
        return clientDTO.getId();
    }

    public String secret() { return clientDTO.getSecret(); }

    public String name() {
        return clientDTO.getName();
    }

    @Override
    public String toString() {
        return "ClientDtoAdapter{" +
                super.toString() +
                ", adaptee= " + clientDTO +
                '}';
    }

    /**
     * Returns the DTO's Optional tier id as is, so an empty value passes through unchanged.
     */
    public Optional<Integer> slaId() {
        return clientDTO.getSlaTierId();
    }
}
