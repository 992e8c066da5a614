/*
 * Wraps the contract list, which starts empty, so an absent list reads as empty.
 */
package com.garletia.module.client.model;

import java.util.ArrayList;
import java.util.List;

public class Contracts {
    private List<Contract> contracts = new ArrayList<Contract>();

    public List<Contract> getContracts() {
        return contracts;
    }
}
