/*
 * Decides whether a Consul server stays a candidate by matching its metadata against the route
 * group that RuleSelectUitl selects for the configured Metadata and that server. With no group, or
 * a group with no target rules, every server passes. Otherwise the server passes as soon as one
 * target rule verifies against its metadata, and fails if none do.
 */
package com.quanorio.jdsf.route.predicate;

import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.model.RouteToRule;
import com.quanorio.jdsf.route.util.RuleSelectUitl;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;

/**
 * @description 和consul元数据，配置中心路由配置做对比过滤
 */
public class JdsfConsulMetadataPredicate extends AbstractJdsfPredicate {

    private final static Logger logger = LoggerFactory.getLogger(JdsfConsulMetadataPredicate.class);

    /**
     * Local service metadata used to pick the route group; set it through the constructor or
     * setter before apply runs.
     */
    private Metadata metadata;

    public JdsfConsulMetadataPredicate() {
    }

    public JdsfConsulMetadataPredicate(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean apply(ConsulServer consulServer) {
        Map<String, String> serviceMetadata = consulServer.getMetadata();
        //获取当前服务的有效路由配置
        RouteGroup routeGroup = RuleSelectUitl.getCurrentRouteRule(metadata, consulServer);
        //假如有效路由配置没有配置，不启用路由
        if (routeGroup != null) {
            List<RouteToRule> routeToRules = routeGroup.getRouteToRules();
            //路由目标配置没配置，不启用路由
            if (routeToRules == null || routeToRules.size() == 0) return true;

            for (RouteToRule routeToRule : routeToRules) {
                boolean result = RuleSelectUitl.verifyRouteToRuleAndConsulServer(serviceMetadata, routeToRule);
                if (result) {
                    return true;
                }
            }
            // Target rules exist but none matched this server's metadata, so the server is
            // filtered out.
            return false;
        } else {
            //有效路由配置没有配置，不启用路由
            return true;
        }
    }

    @Override
    public int order() {
        return 3;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }


}
