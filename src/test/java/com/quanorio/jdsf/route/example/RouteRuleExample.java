package com.quanorio.jdsf.route.example;

import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.client.ClientException;
import com.netflix.client.ClientFactory;
import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.core.util.JdsfSpringContextAware;
import com.quanorio.jdsf.route.config.RouteClientCache;
import com.quanorio.jdsf.route.model.NamespaceRouteConfig;
import com.quanorio.jdsf.route.model.RouteFromRule;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.model.RouteRelation;
import com.quanorio.jdsf.route.model.RouteToRule;
import com.quanorio.jdsf.route.rule.JdsfRouteRibbonRule;
import com.quanorio.jdsf.route.util.RouteConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Does the host's part and no more: a Spring context with the caller's Metadata and
 * JdsfSpringContextAware, the config centre's route text put into RouteClientCache, and Ribbon
 * creating the load balancer and the rule from the rule's class name. Prints the server chosen for
 * a few requests. The argument "reactive" takes the reactive rule.
 */
public class RouteRuleExample {

    public static void main(String[] args) throws ClientException {
        boolean reactive = args.length > 0 && "reactive".equals(args[0]);
        Metadata caller = caller("order-app", "region-a", "zone-1");
        GenericApplicationContext context = startContext(caller);

        // The caller order-app is sent to version v2 of stock-app; affinity and fallback are on.
        publishRouteGroups(routeGroup(1, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v2", 100)));
        publishNamespaceConfig(1, 1);

        ILoadBalancer loadBalancer = createLoadBalancer("stock-app-" + (reactive ? "reactive" : "plain"),
                reactive ? com.quanorio.jdsf.route.rule.reactive.JdsfRouteRibbonRule.class : JdsfRouteRibbonRule.class);
        loadBalancer.addServers(Arrays.asList(
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1"),
                server("127.0.0.2", "stock-app", "region-a", "zone-1", "v2"),
                server("127.0.0.3", "stock-app", "region-a", "zone-1", "v2"),
                server("127.0.0.4", "stock-app", "region-b", "zone-3", "v2")));
        for (int i = 1; i <= 4; i++) {
            Server server = loadBalancer.chooseServer(null);
            System.out.println("request " + i + " -> " + server + " " + ((ConsulServer) server).getMetadata());
        }
        context.close();
    }

    /**
     * The config centre's part: stock-app's route groups as gzip + Base64 text into RouteClientCache.
     */
    public static void publishRouteGroups(RouteGroup... routeGroups) {
        RouteClientCache.updateRouteGroup("stock-app", RouteConfigUtils.getRouteConfigGZipBase64String(Arrays.asList(routeGroups)));
    }

    /**
     * The config centre's part: demo-namespace's affinity and fallback switches into RouteClientCache.
     */
    public static void publishNamespaceConfig(Integer affinity, Integer faultTolerantProtect) {
        NamespaceRouteConfig namespaceRouteConfig = new NamespaceRouteConfig();
        namespaceRouteConfig.setAffinity(affinity);
        namespaceRouteConfig.setFaultTolerantProtect(faultTolerantProtect);
        RouteClientCache.updateNamespaceConfig("demo-namespace", RouteConfigUtils.getNamespaceRouteConfigBase64GZipString(namespaceRouteConfig));
    }

    public static Metadata caller(String applicationId, String region, String zone) {
        Metadata metadata = new Metadata();
        metadata.setNamespaceId("demo-namespace");
        metadata.setApplicationId(applicationId);
        metadata.setRegion(region);
        metadata.setZone(zone);
        return metadata;
    }

    /**
     * The application's context: the caller's Metadata, JdsfSpringContextAware and any other
     * beans, such as AbstractJdsfPredicate beans for the rule to pick up.
     */
    public static GenericApplicationContext startContext(Metadata metadata, Object... beans) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.getBeanFactory().registerSingleton("metadata", metadata);
        context.registerBean(JdsfSpringContextAware.class);
        for (Object bean : beans) {
            context.getBeanFactory().registerSingleton(bean.getClass().getName(), bean);
        }
        context.refresh();
        return context;
    }

    /**
     * Ribbon creates the load balancer and the rule from their class names, as in an application.
     */
    public static ILoadBalancer createLoadBalancer(String clientName, Class<?> ruleClass) throws ClientException {
        IClientConfig clientConfig = DefaultClientConfigImpl.getClientConfigWithDefaultValues(clientName);
        clientConfig.set(CommonClientConfigKey.NFLoadBalancerClassName, BaseLoadBalancer.class.getName());
        clientConfig.set(CommonClientConfigKey.NFLoadBalancerRuleClassName, ruleClass.getName());
        return ClientFactory.registerNamedLoadBalancerFromclientConfig(clientName, clientConfig);
    }

    /**
     * A Consul instance on a loopback address whose service tags carry its route metadata.
     */
    public static ConsulServer server(String address, String appId, String region, String zone, String version) {
        HealthService.Service service = new HealthService.Service();
        service.setService(appId);
        service.setAddress(address);
        service.setPort(8080);
        service.setTags(Arrays.asList("appId=" + appId, "jdsfRegion=" + region, "jdsfZone=" + zone, "appVersion=" + version));
        HealthService healthService = new HealthService();
        healthService.setService(service);
        healthService.setChecks(new ArrayList<>());
        return new ConsulServer(healthService);
    }

    public static RouteFromRule fromRule(String tagName, RouteRelation relation, String tagValue) {
        RouteFromRule routeFromRule = new RouteFromRule();
        routeFromRule.setTagName(tagName);
        routeFromRule.setTagRelation(relation.getRelationValue());
        routeFromRule.setTagValue(tagValue);
        return routeFromRule;
    }

    public static RouteToRule toRule(String version, int weight) {
        RouteToRule routeToRule = new RouteToRule();
        routeToRule.setTagName("appVersion");
        routeToRule.setTagValue(version);
        routeToRule.setWeight(weight);
        return routeToRule;
    }

    public static RouteGroup routeGroup(int ruleOrder, RouteFromRule fromRule, RouteToRule... toRules) {
        RouteGroup routeGroup = new RouteGroup();
        routeGroup.setRuleOrder(ruleOrder);
        routeGroup.setRouteFromRules(Collections.singletonList(fromRule));
        routeGroup.setRouteToRules(Arrays.asList(toRules));
        return routeGroup;
    }
}
