/*
 * A NileDns that lists only TYPE_SYSTEM as its resolver type and returns false from canUse and
 * resolverEnable for every host and type.
 */
package com.teltatra.nile.dns;

import java.util.ArrayList;
import java.util.List;

public class NileDefaultDns extends NileDns {
    @Override
    public List<Integer> resolverTypes() {
        List<Integer> types = new ArrayList<>();
        types.add(TYPE_SYSTEM);
        return types;
    }

    @Override
    public boolean canUse(String host) {
        return false;
    }

    @Override
    public boolean resolverEnable(int type, String host) {
        return false;
    }
}
