/*
 * Reactive form of the metadata filter. It subscribes to the route-group publisher from the
 * reactive RuleSelectUitl on the single scheduler and records verdicts in a synchronized list. The
 * calling thread blocks on a latch until a verdict is recorded or the wait runs out. Only the
 * first recorded verdict decides, and with none the server is kept. Each rule is matched here by
 * an EQ comparison of one tag against the server's metadata.
 */
package com.quanorio.jdsf.route.predicate.reactive;

import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.route.model.RouteRelation;
import com.quanorio.jdsf.route.model.RouteToRule;
import com.quanorio.jdsf.route.predicate.AbstractJdsfPredicate;
import com.quanorio.jdsf.route.util.reactive.RuleSelectUitl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.consul.discovery.ConsulServer;

import reactor.core.scheduler.Schedulers;

/**
 * @description 和consul元数据，配置中心路由配置做对比过滤
 */
public class JdsfConsulMetadataPredicate extends AbstractJdsfPredicate {

    private Metadata metadata;

    public JdsfConsulMetadataPredicate() {
    }

    public JdsfConsulMetadataPredicate(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean apply(ConsulServer consulServer) {
        Map<String, String> serviceMetadata = consulServer.getMetadata();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Written from the subscriber thread and read by the caller; only the first element is
        // read, so later entries never change the result.
        final List<Boolean> booleans = Collections.synchronizedList(new ArrayList<>());
        //获取当前服务的有效路由配置

        Objects.requireNonNull(RuleSelectUitl.getCurrentRouteRule(metadata, consulServer)).subscribeOn(Schedulers.single()).subscribe(routeGroup -> {
            if (routeGroup != null){
                List<RouteToRule> routeToRules = routeGroup.getRouteToRules();
                if (routeToRules != null && routeToRules.size() > 0){
                    for (RouteToRule routeToRule : routeToRules) {
                        // This true is recorded before any later verdict, and only the first entry
                        // is read, so a null rule makes the server pass whatever the later rules
                        // give.
                        if (routeToRule == null) {
                            booleans.add(true);
                            //路由目标配置没配置，不启用路由
                            continue;
                        } else {
                            boolean result = verifyRouteToRuleAndConsulServer(serviceMetadata, routeToRule);
                            if (result) {
                                booleans.add(true);
                                countDownLatch.countDown();
                                // Returning here skips the countDown at the end of the lambda; the
                                // latch has already been released.
                                return;
                            }
                        }
                    }
                    // Recorded when the loop ends without a match; it decides the result only if
                    // no null rule came first.
                    booleans.add(false);
                }else {
                    booleans.add(true);
                }
            }else {
                booleans.add(true);
            }
            countDownLatch.countDown();
            // Failing or completing without a route group also releases the wait, and the server
            // is kept.
        }, e -> countDownLatch.countDown(), countDownLatch::countDown);

        //阻塞2s等待
        try {
            // The await result is ignored, and an interruption is handed back to the thread. If
            // nothing has been recorded by then, the server is kept.
            countDownLatch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return booleans.size() > 0 ? booleans.get(0) : true;
    }

    @Override
    public int order() {
        return 3;
    }

    /**
     * @Desc 检验路由规则与源数据是否符合
     */
    private boolean verifyRouteToRuleAndConsulServer(Map<String, String> serviceMetadata, RouteToRule routeToRule) {
        // Missing metadata and a missing tag key both fail the rule; only a present key reaches
        // the comparison. Example: metadata {version=v2} with tagName version and tagValue v2
        // passes "v2", "v2" and EQ to operatorUtil, while tagName env with no env key returns
        // false without comparing.
        if (serviceMetadata != null) {
            String key = routeToRule.getTagName();
            String value = routeToRule.getTagValue();
            if (serviceMetadata.containsKey(key)) {
                return RuleSelectUitl.operatorUtil(serviceMetadata.get(key), value, RouteRelation.EQ);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }


}
