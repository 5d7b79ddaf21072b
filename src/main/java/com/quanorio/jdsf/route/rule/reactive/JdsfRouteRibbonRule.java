/*
 * Picks a server for a Ribbon client in two stages: first it filters the candidates through a
 * fixed chain of filter levels, then it applies route rules to the Consul-discovered servers that
 * pass. The constructor takes Metadata and any extra AbstractJdsfPredicate beans from the Spring
 * context, lets getPredicates sort and group them, and nests the groups into one
 * CompositePredicate in which each level hands on to the next. choose fetches a route group on a
 * single-thread scheduler, waits for it for up to two seconds, and round-robins over the servers
 * that match the selected rule, using the shared nextIndex counter. When no application id is set,
 * no Consul server is left, or no rule yields a server, it falls back to Ribbon's round-robin over
 * what the chain leaves.
 */
package com.quanorio.jdsf.route.rule.reactive;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.core.util.JdsfSpringContextAware;
import com.quanorio.jdsf.route.model.RouteToRule;
import com.quanorio.jdsf.route.predicate.AbstractJdsfPredicate;
import com.quanorio.jdsf.route.predicate.JdsfFallbackPredicate;
import com.quanorio.jdsf.route.predicate.JdsfRegionAffinityPredicate;
import com.quanorio.jdsf.route.predicate.JdsfZoneAffinityPredicate;
import com.quanorio.jdsf.route.predicate.reactive.JdsfConsulMetadataPredicate;
import com.quanorio.jdsf.route.util.reactive.RuleSelectUitl;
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
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.util.StringUtils;

import reactor.core.scheduler.Schedulers;

/**
 * jdsf自定义规则
 *
 */
public class JdsfRouteRibbonRule extends PredicateBasedRule {
    /**
     * Logs under the name of com.quanorio.jdsf.route.rule.JdsfRouteRibbonRule, so log settings for
     * that name apply here.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(com.quanorio.jdsf.route.rule.JdsfRouteRibbonRule.class);


    /**
     * Head of the nested level chain built once in the constructor; every choose call filters
     * through it, both on the route-rule path and on the default path.
     */
    private final CompositePredicate predicate;
    /**
     * Round-robin position shared by all choose calls on this rule instance, even when successive
     * calls pick from server lists of different sizes.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();


    /**
     * Needs the Spring context to be ready, because both the extra predicates and Metadata are
     * looked up from it while the rule is being constructed.
     */
    public JdsfRouteRibbonRule() {

        // Beans found here are added after the three built-in predicates; null entries are
        // skipped.
        List<AbstractJdsfPredicate> registryAbstractJdsfPredicate = JdsfSpringContextAware.getBeans(AbstractJdsfPredicate.class);
        Metadata metadata = JdsfSpringContextAware.getBean(Metadata.class);
        JdsfRegionAffinityPredicate jdsfRegionAffinityPredicate = new JdsfRegionAffinityPredicate(metadata);
        JdsfZoneAffinityPredicate jdsfZoneAffinityPredicate = new JdsfZoneAffinityPredicate(metadata);
        JdsfConsulMetadataPredicate jdsfConsulMetadataPredicate = new JdsfConsulMetadataPredicate(metadata);
        JdsfFallbackPredicate jdsfFallbackPredicate = new JdsfFallbackPredicate(metadata);

        // The order of insertion does not matter, because getPredicates sorts this list in place
        // by order().
        List<AbstractJdsfPredicate> abstractJdsfPredicateList = new ArrayList<>();
        abstractJdsfPredicateList.add(jdsfRegionAffinityPredicate);
        abstractJdsfPredicateList.add(jdsfZoneAffinityPredicate);
        abstractJdsfPredicateList.add(jdsfConsulMetadataPredicate);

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
        // If a registered bean is itself a region or zone affinity predicate, getPredicates keeps
        // only the one sorted last, so it can replace the built-in one.
        List<List<AbstractJdsfPredicate>> list = getPredicates(abstractJdsfPredicateList);
        List<AbstractJdsfPredicate> allItems = new ArrayList<>();
        List<AbstractJdsfPredicate> regionItems = new ArrayList<>();
        List<AbstractJdsfPredicate> zoneItems = new ArrayList<>();
        List<AbstractJdsfPredicate> customerItems = new ArrayList<>();
        List<AbstractJdsfPredicate> regionCustomerItems = new ArrayList<>();
        List<AbstractJdsfPredicate> zoneCustomerItems = new ArrayList<>();
        List<AbstractJdsfPredicate> fallbackItems = new ArrayList<>();
        List<List<AbstractJdsfPredicate>> userItems = new ArrayList<>();

        // The three built-in predicates are always present, so getPredicates yields five groups.
        // They land in allItems, regionCustomerItems, customerItems, zoneItems and regionItems.
        for (List<AbstractJdsfPredicate> item : list) {
            // 区域， zone，自定义规则
            if (item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate)
                    && item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate)
                    && item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                // All predicates in a group are ANDed together, so this first level needs a server
                // to pass the region, zone, metadata and any extra predicates at once.
                allItems.addAll(item);
            }
            // 区域，自定义规则
            else if (item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate)
                    && !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate)
                    && item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                regionCustomerItems.addAll(item);
            }
            // zone，自定义规则
            else if (!item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate)
                    && item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate)
                    && item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                zoneCustomerItems.addAll(item);
            }
            // 自定义规则
            else if (!item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate)
                    && !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate)
                    && item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                customerItems.addAll(item);
            }
            // 区域
            else if (item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate)
                    && !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate)
                    && !item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                regionItems.addAll(item);
            }
            // zone, which getPredicates pairs with region
            else if (item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate)
                    && !item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                zoneItems.addAll(item);
            }
            //  用户自定规则
            else if (!item.stream().anyMatch(p -> p instanceof JdsfRegionAffinityPredicate)
                    && !item.stream().anyMatch(p -> p instanceof JdsfZoneAffinityPredicate)
                    && !item.stream().anyMatch(p -> p instanceof JdsfConsulMetadataPredicate)) {
                userItems.add(item);
            }
        }
        // The fallback predicate is added only to the zone and region levels.
        zoneItems.add(jdsfFallbackPredicate);
        // zoneItems already holds both the zone and region predicates, so these two levels differ
        // only in whether the zone must match.
        regionItems.add(jdsfFallbackPredicate);

        // getPredicates makes no zone with custom group. A level without predicates passes every
        // server and would end the chain there, so an empty one passes none and hands on.
        AbstractServerPredicate[] zoneCustomerPredicates = zoneCustomerItems.isEmpty()
                ? new AbstractServerPredicate[]{AbstractServerPredicate.ofKeyPredicate(Predicates.alwaysFalse())}
                : zoneCustomerItems.toArray(new AbstractJdsfPredicate[]{});
        // Ribbon's CompositePredicate moves on to its fallback when a level leaves fewer servers
        // than its minimum, which is one by default. The levels run in this order: all, zone with
        // custom, region with custom, custom, zone with region, region, and finally the empty
        // fallbackItems level, which passes every server. For example, if no server shares the
        // caller's zone, the first two levels yield nothing and region with custom is tried next.
        this.predicate = CompositePredicate.withPredicates(allItems.toArray(new AbstractJdsfPredicate[]{}))
                .addFallbackPredicate(CompositePredicate.withPredicates(zoneCustomerPredicates)
                        .addFallbackPredicate(CompositePredicate.withPredicates(regionCustomerItems.toArray(new AbstractJdsfPredicate[]{}))
                                .addFallbackPredicate(CompositePredicate.withPredicates(customerItems.toArray(new AbstractJdsfPredicate[]{}))
                                        .addFallbackPredicate(CompositePredicate.withPredicates(zoneItems.toArray(new AbstractJdsfPredicate[]{}))
                                                .addFallbackPredicate(CompositePredicate.withPredicates(regionItems.toArray(new AbstractJdsfPredicate[]{}))
                                                        .addFallbackPredicate(CompositePredicate.withPredicates(fallbackItems.toArray(new AbstractJdsfPredicate[]{}))
                                                                .build())
                                                        .build())
                                                .build())
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Overrides PredicateBasedRule so that its inherited filtering uses this chain instead of a
     * fresh predicate.
     */
    @Override
    public AbstractServerPredicate getPredicate() {
        return predicate;
    }

    /**
     * Blocks the calling thread for up to two seconds while the route group is fetched; it returns
     * null only when the default path also finds no server.
     */
    @Override
    public Server choose(Object key) {
        ILoadBalancer lb = getLoadBalancer();
        // 路由规则选中的server，轮询取其中一个用于本次路由
        List<Server> resultServer = Collections.synchronizedList(new ArrayList<>());
        // Looked up again on every call rather than cached, so a missing bean only sends the call
        // down the default path.
        Metadata metadata = JdsfSpringContextAware.getBean(Metadata.class);
        if (null == metadata || StringUtils.isEmpty(metadata.getApplicationId())) {
            // 未设置applicationId，走默认策略
        } else {
            // Filters the load balancer's full list through the level chain, so route rules only
            // ever see servers that passed some level.
            List<Server> serverList = getPredicate().getEligibleServers(lb.getAllServers(), key);
            if (serverList != null && serverList.size() > 0) {
                // Only ConsulServer instances carry the metadata the rules check; other server
                // types leave the rule path but can still be chosen by the default path.
                List<ConsulServer> consulServerList = new ArrayList<>();
                for (Server server : serverList) {
                    if (server instanceof ConsulServer) {
                        consulServerList.add((ConsulServer) server);
                    }
                }
                if (consulServerList.size() > 0) {
                    // 获取路由规则，异步回调模式
                    ConsulServer consulServer = consulServerList.get(0);
                    // 等待获取路由规则，绑定闭锁，保证在子线程执行完前，父线程等待
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    // 未选中路由规则时走默认的处理方式
                    Objects.requireNonNull(RuleSelectUitl.getCurrentRouteRule(metadata, consulServer)).subscribeOn(Schedulers.single()).subscribe((routeGroup) -> {
                        try {
                            // A new ObjectMapper is made for each emission; if serialization
                            // fails, the stack trace is printed and rule matching still goes on.
                            LOGGER.warn("select route group is" + new ObjectMapper().writeValueAsString(routeGroup));
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        if (routeGroup != null) {
                            // Maps each rule to the servers whose metadata pass it; rules that
                            // match no server get no entry.
                            Map<RouteToRule, List<ConsulServer>> map = new HashMap<>();
                            List<RouteToRule> routeToRules = routeGroup.getRouteToRules();
                            if (routeToRules != null && routeToRules.size() > 0) {
                                for (RouteToRule routeToRule : routeToRules) {
                                    List<ConsulServer> routeToRuleConsulServer = new ArrayList<>();
                                    for (ConsulServer consulServerItem : consulServerList) {
                                        Map<String, String> serviceMetadata = consulServerItem.getMetadata();
                                        boolean result = RuleSelectUitl.verifyRouteToRuleAndConsulServer(serviceMetadata, routeToRule);
                                        if (result) {
                                            // 通过规则的返回，否则不返回
                                            routeToRuleConsulServer.add(consulServerItem);
                                        }
                                    }
                                    if (routeToRuleConsulServer.size() > 0) {
                                        // 记录经过每条规则过滤后的集合
                                        map.put(routeToRule, routeToRuleConsulServer);
                                    }
                                }
                                if (map.size() > 0) {
                                    // 从所有规则中获取到满足的规则
                                    RouteToRule selectRouteToRule = RuleSelectUitl.getRouteToRule(routeToRules);
                                    if (selectRouteToRule != null) {
                                        List<ConsulServer> consulServerSelects = map.get(selectRouteToRule);
                                        if (consulServerSelects != null && consulServerSelects.size() > 0) {
                                            // For example, with three matching servers and
                                            // nextIndex at 1, this picks the server at index 1 and
                                            // moves the counter to 2.
                                            Server server = consulServerSelects.get(incrementAndGetModulo(consulServerSelects.size()));
                                            if (server != null) {
                                                resultServer.add(server);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Released only after resultServer has been filled, so a caller that wakes
                        // here sees the chosen server.
                        countDownLatch.countDown();
                        // Failing or completing without a route group also releases the wait.
                    }, e -> countDownLatch.countDown(), countDownLatch::countDown);

                    try {
                        // A false return on timeout is ignored; whatever has been added by then
                        // decides the outcome, and a server added later is not used by this call.
                        countDownLatch.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and carries on to the checks below and the
                        // default path, instead of failing the call.
                        Thread.currentThread().interrupt();
                    }

                    // 规则判定闭环
                    if (resultServer.size() > 0) {
                        // 等权重轮询
                        return resultServer.get(0);
                    }
                }
            }
        }
        // 如果没找到合适的服务，则采用默认路由处理方式
        Optional<Server> server = getPredicate().chooseRoundRobinAfterFiltering(lb.getAllServers(), key);
        if (server.isPresent()) {
            // Guava's Optional is absent when the chain leaves no server, and that case becomes a
            // null return.
            return server.get();
        } else {
            return null;
        }
    }

    /**
     * 自增方法
     *
     * @param modulo 这个其实就是总数
     * @return int 返回的是这次自增的前一个值
     */
    private int incrementAndGetModulo(int modulo) {
        // Requires modulo above zero, since zero would make the remainder throw; every caller
        // passes a non-empty list size.
        int current;
        int next;
        // Retries until the compare-and-set succeeds and the value it read is below modulo. For
        // example, with nextIndex at 4 and modulo 3, the first pass stores 2 but rejects the 4 it
        // read; the second pass reads 2, stores 0 and returns 2.
        do {
            current = nextIndex.get();
            // 自增一次，但是不能超过modulo
            next = (current + 1) % modulo;
        }
        // 以原子方法递增计数，直到成功且取到的current小于modulo
        while (!nextIndex.compareAndSet(current, next) || current >= modulo);
        return current;
    }

    // 对自定义规则集合按order排序后组合，顺序为：区域zone自定义——区域自定义——自定义——区域zone——区域
    public static List<List<AbstractJdsfPredicate>> getPredicates(List<AbstractJdsfPredicate> abstractJdsfPredicateList) {
        // A null input gives a null result, not an empty list.
        if (abstractJdsfPredicateList == null) {
            return null;
        }
        JdsfRegionAffinityPredicate jdsfRegionAffinityPredicate = null;
        JdsfZoneAffinityPredicate jdsfZoneAffinityPredicate = null;

        // Sorts the caller's list in place, in ascending order(). Collections.sort is stable, so
        // predicates with equal order keep their insertion order.
        Collections.sort(abstractJdsfPredicateList, new Comparator<AbstractJdsfPredicate>() {
            @Override
            public int compare(AbstractJdsfPredicate o1, AbstractJdsfPredicate o2) {
                return o1.order() - o2.order();
            }
        });

        List<AbstractJdsfPredicate> abstractJdsfPredicates = new ArrayList<>();
        // If several region or zone predicates are present, the last one after sorting wins and
        // the others are dropped.
        for (AbstractJdsfPredicate abstractJdsfPredicate : abstractJdsfPredicateList) {
            if (abstractJdsfPredicate instanceof JdsfRegionAffinityPredicate) {
                jdsfRegionAffinityPredicate = (JdsfRegionAffinityPredicate) abstractJdsfPredicate;
            } else if (abstractJdsfPredicate instanceof JdsfZoneAffinityPredicate) {
                jdsfZoneAffinityPredicate = (JdsfZoneAffinityPredicate) abstractJdsfPredicate;
            } else {
                // Every other predicate, including the metadata one, goes into the custom group in
                // sorted order.
                abstractJdsfPredicates.add(abstractJdsfPredicate);
            }
        }
        List<List<AbstractJdsfPredicate>> result = new ArrayList<>();
        // The first two groups put the affinity predicates in front of the custom ones; since all
        // members are ANDed, this ordering affects only evaluation order.
        if (jdsfZoneAffinityPredicate != null && jdsfRegionAffinityPredicate != null) {
            List<AbstractJdsfPredicate> zoneRegionPredicateList = new ArrayList<>();
            zoneRegionPredicateList.add(jdsfZoneAffinityPredicate);
            zoneRegionPredicateList.add(jdsfRegionAffinityPredicate);
            if (abstractJdsfPredicates.size() > 0) {
                zoneRegionPredicateList.addAll(abstractJdsfPredicates);
            }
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
        // Adds the custom list object itself; the constructor copies its elements with addAll, so
        // sharing it is harmless there.
        if (abstractJdsfPredicates.size() > 0) {
            result.add(abstractJdsfPredicates);
        }
        // The last two groups repeat the affinity combinations without the custom predicates, so
        // the chain can relax the custom rules before it relaxes the zone.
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
        // With region, zone and at least one other predicate present, the result has five groups:
        // zone, region and custom; region and custom; custom; zone and region; region.
        return result;
    }
}
