package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.lc.ibps.base.core.util.AppUtil;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.RandomRule;
import com.netflix.loadbalancer.Server;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Ribbon 客户端默认配置：随机选择后交给 {@link BasicLoadBalancerRandomRule} 代理。
 */
@Configuration
public class BasicRibbonConfiguration {

	@Bean
	public IRule ribbonRule() {
		return new ProxyRandomRule();
	}

	/**
	 * Ribbon copies a rule through its no-arg constructor, so the rule finds the proxy bean itself;
	 * without that bean (app.ribbon-proxy=false) the random pick stands.
	 */
	public static class ProxyRandomRule extends RandomRule {

		@Override
		public Server choose(Object key) {
			// Pick at random first, so that pick stands whenever the proxy bean is missing.
			Server server = super.choose(key);
			BasicLoadBalancerRandomRule proxy = AppUtil.getBean(BasicLoadBalancerRandomRule.class);
			if (proxy == null) {
				return server;
			}
			// The proxy chooses among the reachable servers, with the random pick as its fallback.
			return proxy.proxy(getLoadBalancer().getReachableServers(), server);
		}
	}
}
