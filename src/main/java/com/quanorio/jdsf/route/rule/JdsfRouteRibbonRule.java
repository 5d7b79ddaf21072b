/*
 * Picks a server for a Ribbon load balancer in two stages: a chain of composite predicates narrows
 * the server list, then route rules from a route group choose among the servers that remain. The
 * constructor gathers the region, zone and Consul-metadata predicates plus any registered
 * predicate beans. It has getPredicates group them from strictest to loosest and nests each level
 * as the fallback of the one before, so a looser level is used only when a stricter one leaves no
 * server. choose filters with that chain, asks RuleSelectUitl for a route group and a rule, and
 * rotates over the servers matching that rule with a counter kept by this instance. When metadata,
 * Consul servers, rules or matches are missing, it falls back to round robin over the filtered
 * list.
 */
package com.quanorio.jdsf.route.rule;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.core.util.JdsfSpringContextAware;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.model.RouteToRule;
import com.quanorio.jdsf.route.predicate.AbstractJdsfPredicate;
import com.quanorio.jdsf.route.predicate.JdsfConsulMetadataPredicate;
import com.quanorio.jdsf.route.predicate.JdsfFallbackPredicate;
import com.quanorio.jdsf.route.predicate.JdsfRegionAffinityPredicate;
import com.quanorio.jdsf.route.predicate.JdsfZoneAffinityPredicate;
import com.quanorio.jdsf.route.util.RuleSelectUitl;
import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.CompositePredicate;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.PredicateBasedRule;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.util.StringUtils;

/**
 * Ribbon rule that filters servers through chained composite predicates and applies route rules.
 */
public class JdsfRouteRibbonRule extends PredicateBasedRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdsfRouteRibbonRule.class);
    /**
     * Built once in the constructor and returned by getPredicate, so the rule-based and
     * round-robin paths in choose both filter through the same chain.
     */
    private final CompositePredicate predicate;
    /**
     * Rotation position for rule-matched servers, shared by every rule's server list, so it can
     * exceed a smaller list's size; incrementAndGetModulo brings it back into range.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();

    public JdsfRouteRibbonRule() {
        // Beans are looked up through JdsfSpringContextAware when the rule is instantiated, so
        // they must be available at that moment.
        List<AbstractJdsfPredicate> registryAbstractJdsfPredicate = JdsfSpringContextAware.getBeans(AbstractJdsfPredicate.class);
        Metadata metadata = JdsfSpringContextAware.getBean(Metadata.class);
        JdsfRegionAffinityPredicate jdsfRegionAffinityPredicate = new JdsfRegionAffinityPredicate(metadata);
        JdsfZoneAffinityPredicate jdsfZoneAffinityPredicate = new JdsfZoneAffinityPredicate(metadata);
        JdsfConsulMetadataPredicate jdsfConsulMetadataPredicate = new JdsfConsulMetadataPredicate(metadata);
        JdsfFallbackPredicate jdsfFallbackPredicate = new JdsfFallbackPredicate(metadata);
        List<AbstractJdsfPredicate> abstractJdsfPredicateList = new ArrayList<>();

        // The three built-in predicates are always added, so the Consul-metadata predicate sits in
        // every group getPredicates builds except the zone+region and region-only ones.
        abstractJdsfPredicateList.add(jdsfRegionAffinityPredicate);
        abstractJdsfPredicateList.add(jdsfZoneAffinityPredicate);
        abstractJdsfPredicateList.add(jdsfConsulMetadataPredicate);
        // Null entries are skipped; a registered region or zone predicate would compete with the
        // built-in one, and getPredicates keeps whichever comes last after sorting.
        for (AbstractJdsfPredicate abstractJdsfPredicate : registryAbstractJdsfPredicate) {
            if (abstractJdsfPredicate != null) {
                abstractJdsfPredicateList.add(abstractJdsfPredicate);
            }
        }


        LOGGER.debug("[JdsfRouteRibbonRule] get JdsfPredicate count is " + abstractJdsfPredicateList.size());
        if (abstractJdsfPredicateList.size() == 0) {
            LOGGER.error("[JdsfRouteRibbonRule] create bean JdsfRouteRibbonRule error, no AbstractServerPredicate set");
            throw new RuntimeException("create bean JdsfRouteRibbonRule error, no AbstractServerPredicate set");
        }
        // With only the built-in predicates this yields five groups in order: [zone, region,
        // metadata], [region, metadata], [metadata], [zone, region], [region]; registered beans
        // join the first three.
        List<List<AbstractJdsfPredicate>> list = getPredicates(abstractJdsfPredicateList);
        List<AbstractJdsfPredicate> allItems = new ArrayList<>();
        List<AbstractJdsfPredicate> regionItems = new ArrayList<>();
        List<AbstractJdsfPredicate> zoneItems = new ArrayList<>();
        List<AbstractJdsfPredicate> customerItems = new ArrayList<>();
        List<AbstractJdsfPredicate> regionCustomerItems = new ArrayList<>();
        List<AbstractJdsfPredicate> zoneCustomerItems = new ArrayList<>();
        List<AbstractJdsfPredicate> fallbackItems = new ArrayList<>();
        List<List<AbstractJdsfPredicate>> userItems = new ArrayList<>();
        // Each group lands in one level by which of the three built-in types it holds; traced with
        // the five groups above, they fill allItems, regionCustomerItems, customerItems, zoneItems
        // and regionItems in turn. addAll means two groups landing in one level would be ANDed
        // together.
        for (List<AbstractJdsfPredicate> item : list) {
            if (item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate) &&
                    item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate) &&
                    item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                allItems.addAll(item);
            } else if (item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate) &&
                    !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate) &&
                    item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                regionCustomerItems.addAll(item);
            } else if (!item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate) &&
                    item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate) &&
                    item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                zoneCustomerItems.addAll(item);
            } else if (!item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate) &&
                    !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate) &&
                    item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                customerItems.addAll(item);
            } else if (item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate) &&
                    !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate) &&
                    !item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                regionItems.addAll(item);
            } else if (item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate) &&
                    !item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                // getPredicates makes the zone group with the region predicate beside it.
                zoneItems.addAll(item);
            } else if (!item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate) &&
                    !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate) &&
                    !item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                userItems.add(item);
            }
        }
        // The fallback predicate is ANDed into the zone and region levels.
        zoneItems.add(jdsfFallbackPredicate);
        regionItems.add(jdsfFallbackPredicate);
        // getPredicates makes no zone+custom group. A level without predicates passes every server
        // and would end the chain there, so an empty one passes none and hands on.
        AbstractServerPredicate[] zoneCustomerPredicates = zoneCustomerItems.isEmpty()
                ? new AbstractServerPredicate[]{AbstractServerPredicate.ofKeyPredicate(Predicates.alwaysFalse())}
                : zoneCustomerItems.toArray(new AbstractJdsfPredicate[0]);
        // Predicates inside a level are ANDed, and each following level is nested as the fallback
        // of the previous, giving the order all, zone+custom, region+custom, custom, zone, region,
        // then the empty fallbackItems level. With CompositePredicate's default thresholds a
        // fallback is consulted once the current level yields no server, and that final empty
        // level catches whatever is left.
        predicate = CompositePredicate.withPredicates(allItems.toArray(new AbstractJdsfPredicate[0]))
                .addFallbackPredicate(CompositePredicate.withPredicates(zoneCustomerPredicates)
                        .addFallbackPredicate(CompositePredicate.withPredicates(regionCustomerItems.toArray(new AbstractJdsfPredicate[0]))
                                .addFallbackPredicate(CompositePredicate.withPredicates(customerItems.toArray(new AbstractJdsfPredicate[0]))
                                        .addFallbackPredicate(CompositePredicate.withPredicates(zoneItems.toArray(new AbstractJdsfPredicate[0]))
                                                .addFallbackPredicate(CompositePredicate.withPredicates(regionItems.toArray(new AbstractJdsfPredicate[0]))
                                                        .addFallbackPredicate(CompositePredicate.withPredicates(fallbackItems.toArray(new AbstractJdsfPredicate[0]))
                                                                .build()).build()).build()).build()).build()).build()).build();

    }

    @Override
    public AbstractServerPredicate getPredicate() {
        return predicate;
    }

    /**
     * Prefers a rule-based choice and uses round robin only when any step of that path finds
     * nothing; a null return means no server passed the filters.
     */
    @Override
    public Server choose(Object key) {
        ILoadBalancer lb = getLoadBalancer();
        // Fetched on every call; without metadata or an application id, the rule-based path is
        // skipped entirely.
        Metadata metadata = JdsfSpringContextAware.getBean(Metadata.class);
        if (metadata != null && !StringUtils.isEmpty(metadata.getApplicationId())) {


            // Filters the load balancer's full server list through the chain before any rule is
            // applied.
            List<Server> serverList = getPredicate().getEligibleServers(lb.getAllServers(), key);
            List<ConsulServer> consulServerList = new ArrayList<>();
            if (serverList != null && serverList.size() > 0) {
                for (Server server : serverList) {
                    // Only ConsulServer carries the metadata map the rules are checked against, so
                    // other server types are left out of the rule path.
                    if (server instanceof ConsulServer) {
                        consulServerList.add((ConsulServer) server);
                    }
                }

                if (consulServerList.size() > 0) {

                    // Only the first eligible Consul server is passed in, so servers later in the
                    // list do not affect which route group is selected.
                    ConsulServer consulServer = consulServerList.get(0);
                    RouteGroup routeGroup = RuleSelectUitl.getCurrentRouteRule(metadata, consulServer);
                    try {
                        // A serialization failure only prints a stack trace and does not stop
                        // selection.
                        LOGGER.warn("select route group is" + new ObjectMapper().writeValueAsString(routeGroup));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    if (routeGroup != null) {
                        // Maps each rule to the servers whose metadata satisfies it; a rule
                        // matching no server gets no entry. Example: rule1 matches servers A and
                        // C, rule2 matches none, giving {rule1: [A, C]}.
                        Map<RouteToRule, List<ConsulServer>> map = new HashMap<>();
                        List<RouteToRule> routeToRules = routeGroup.getRouteToRules();
                        // A missing or empty rule list falls through to round robin below.
                        if (routeToRules != null && routeToRules.size() > 0) {
                            for (RouteToRule routeToRule : routeToRules) {
                                List<ConsulServer> routeToRuleConsulServer = new ArrayList<>();
                                for (ConsulServer consulServerItem : consulServerList) {
                                    Map<String, String> serviceMetadata = consulServerItem.getMetadata();

                                    boolean result = RuleSelectUitl.verifyRouteToRuleAndConsulServer(serviceMetadata, routeToRule);
                                    if (result) {
                                        routeToRuleConsulServer.add(consulServerItem);
                                    }
                                }

                                if (routeToRuleConsulServer.size() > 0) {
                                    map.put(routeToRule, routeToRuleConsulServer);
                                }
                            }

                            if (map.size() > 0) {
                                // The rule is drawn from the full rule list, not only mapped
                                // rules, so it may have no servers; map.get then returns null and
                                // the code drops through to round robin.
                                RouteToRule selectRouteToRule = RuleSelectUitl.getRouteToRule(routeToRules);
                                if (selectRouteToRule != null) {
                                    List<ConsulServer> consulServerSelects = map.get(selectRouteToRule);
                                    if (consulServerSelects != null && consulServerSelects.size() > 0) {
                                        // Rotates through the chosen rule's servers; with [A, C]
                                        // successive calls return A, C, A, and so on.
                                        Server server = consulServerSelects.get(incrementAndGetModulo(consulServerSelects.size()));
                                        try {
                                            LOGGER.warn(" USE ROULE GET SERVER INFO IS {}", new ObjectMapper().writeValueAsString(server));
                                        } catch (Exception ex) {
                                        }
                                        return server;
                                    }
                                }

                            }
                        }
                    }

                }
            }
        }


        // Reached whenever any earlier check fails; the chain filters the full list again, and the
        // predicate's own round-robin counter, not nextIndex, picks the server.
        Optional<Server> server = getPredicate()
                .chooseRoundRobinAfterFiltering(lb.getAllServers(), key);
        if (server.isPresent()) {

            try {
                LOGGER.warn(" USE RoundRobin GET SERVER INFO IS {}", new ObjectMapper().writeValueAsString(server.get()));
            } catch (Exception ex) {
            }
            return server.get();
        } else {
            // Happens when the filtered list is empty, for example when the load balancer holds no
            // servers.
            return null;
        }
    }


    /**
     * Returns the current index and advances it modulo the given size. Example: nextIndex 5,
     * modulo 3 stores 0 but rejects 5, then on retry returns 0 and stores 1.
     */
    private int incrementAndGetModulo(int modulo) {
        for (; ; ) {
            int current = nextIndex.get();
            int next = (current + 1) % modulo;
            // compareAndSet fails and retries if another thread moved the counter first; current <
            // modulo rejects a stale index left by a larger list after it has already been reset
            // into range.
            if (nextIndex.compareAndSet(current, next) && current < modulo)
                return current;
        }
    }


    //实现所有的组合,需要排序
    public static List<List<AbstractJdsfPredicate>> getPredicates(List<AbstractJdsfPredicate> abstractJdsfPredicateList) {
        // Sorts the caller's list in place, so the constructor's list is reordered as well; a null
        // list yields null instead of an empty result.
        if (abstractJdsfPredicateList == null) {
            return null;
        }
        JdsfRegionAffinityPredicate jdsfRegionAffinityPredicate = null;
        JdsfZoneAffinityPredicate jdsfZoneAffinityPredicate = null;
        //首先排序
        Collections.sort(abstractJdsfPredicateList, new Comparator<AbstractJdsfPredicate>() {
            @Override
            public int compare(AbstractJdsfPredicate o1, AbstractJdsfPredicate o2) {
                // Ascending: a lower order() value places a predicate earlier within each group.
                return o1.order() - o2.order();
            }
        });
        //然后取出区域与可用区谓词,其余放入列表
        List<AbstractJdsfPredicate> abstractJdsfPredicates = new ArrayList<>();
        // If several region or zone predicates are present, the last one after sorting is kept and
        // the earlier ones are dropped.
        for (AbstractJdsfPredicate abstractJdsfPredicate : abstractJdsfPredicateList) {
            if (abstractJdsfPredicate instanceof JdsfRegionAffinityPredicate) {
                jdsfRegionAffinityPredicate = (JdsfRegionAffinityPredicate) abstractJdsfPredicate;
            } else if (abstractJdsfPredicate instanceof JdsfZoneAffinityPredicate) {
                jdsfZoneAffinityPredicate = (JdsfZoneAffinityPredicate) abstractJdsfPredicate;
            } else {
                abstractJdsfPredicates.add(abstractJdsfPredicate);
            }
        }
        //按优先级生成组合
        List<List<AbstractJdsfPredicate>> result = new ArrayList<>();
        // The zone predicate is only ever emitted together with the region predicate; with no
        // region predicate, zone is left out of every group.
        if (jdsfZoneAffinityPredicate != null && jdsfRegionAffinityPredicate != null) {
            List<AbstractJdsfPredicate> zoneRegionPredicateList = new ArrayList<>();
            zoneRegionPredicateList.add(jdsfZoneAffinityPredicate);
            zoneRegionPredicateList.add(jdsfRegionAffinityPredicate);
            if (abstractJdsfPredicates.size() > 0) {
                zoneRegionPredicateList.addAll(abstractJdsfPredicates);
            }
            // Strictest group first: zone, region and every other predicate together.
            result.add(zoneRegionPredicateList);
        }
        if (jdsfRegionAffinityPredicate != null) {
            List<AbstractJdsfPredicate> regionPredicateList = new ArrayList<>();
            regionPredicateList.add(jdsfRegionAffinityPredicate);
            if (abstractJdsfPredicates.size() > 0) {
                regionPredicateList.addAll(abstractJdsfPredicates);
            }
            result.add(regionPredicateList);
        }
        // The same list object that supplied the elements above is added as the group with no
        // region or zone predicate.
        if (abstractJdsfPredicates.size() > 0) {
            result.add(abstractJdsfPredicates);
        }
        // The zone and region pair again, this time without the other predicates; the constructor
        // files this group under zoneItems.
        if (jdsfZoneAffinityPredicate != null && jdsfRegionAffinityPredicate != null) {
            List<AbstractJdsfPredicate> zoneRegionPredicateList = new ArrayList<>();
            zoneRegionPredicateList.add(jdsfZoneAffinityPredicate);
            zoneRegionPredicateList.add(jdsfRegionAffinityPredicate);
            result.add(zoneRegionPredicateList);
        }
        if (jdsfRegionAffinityPredicate != null) {
            List<AbstractJdsfPredicate> regionPredicateList = new ArrayList<>();
            regionPredicateList.add(jdsfRegionAffinityPredicate);
            result.add(regionPredicateList);
        }
        // Example with only the three built-in predicates: five groups from strictest to loosest.
        // With only other predicates and no region predicate, the result is that single group.
        return result;
    }

}
