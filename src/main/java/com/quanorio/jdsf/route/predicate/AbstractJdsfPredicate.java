package com.quanorio.jdsf.route.predicate;

import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.PredicateKey;

import org.springframework.cloud.consul.discovery.ConsulServer;

/**
 * A route predicate over Consul servers. Ribbon hands each server in through apply(PredicateKey);
 * a ConsulServer goes to apply(ConsulServer) and any other server passes. order() sorts the
 * predicates, lowest first.
 */
public abstract class AbstractJdsfPredicate extends AbstractServerPredicate {

    @Override
    public boolean apply(PredicateKey input) {
        return !(input.getServer() instanceof ConsulServer) || apply((ConsulServer) input.getServer());
    }

    public abstract boolean apply(ConsulServer consulServer);

    public abstract int order();
}
