/*
 * Registers the shared beans of a service: the startup bootstrap with its shutdown hook, a
 * load-balanced RestTemplate, the log, gateway and client-IP filters, and a metrics tag. Every
 * Ribbon client uses BasicRibbonConfiguration by default. The bootstrap is built from the
 * application and mail settings beans injected here.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.cloud.bootstrap.IbpsBootstrap;
import com.lc.ibps.cloud.filter.ClientWhiteIpFilter;
import com.lc.ibps.cloud.filter.GatewayFilter;
import com.lc.ibps.cloud.filter.LogFilter;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicRibbonConfiguration;
import com.lc.ibps.cloud.shutdown.annotation.ShutdownHook;
import com.lc.ibps.cloud.shutdown.runtime.HookThread;

import io.micrometer.core.instrument.MeterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
@RibbonClients(defaultConfiguration = BasicRibbonConfiguration.class)
public class IbpsAutoConfigure {
    private static final Logger logger = LoggerFactory.getLogger(IbpsAutoConfigure.class);

    @Autowired
    private ApplicationConfig appConfig;
    @Autowired
    private MailProperties mailProperties;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * bootstrap of ibps
     *
     * @return the bootstrap instance based on IbpsBootstrap
     */
    @Bean
    public IbpsBootstrap bootstrap() {
        // The application class's @ShutdownHook names the hook; without it HookThread runs.
        String[] hooked = applicationContext.getBeanNamesForAnnotation(ShutdownHook.class);
        // When several beans carry ShutdownHook, only the first name returned counts; its hook()
        // class is passed to the bootstrap.
        Class<?> hook = hooked.length == 0 ? HookThread.class : applicationContext.findAnnotationOnBean(hooked[0], ShutdownHook.class).hook();
        return IbpsBootstrap.build(appConfig, mailProperties).hook(hook);
    }

    /**
     * restTemplate
     *
     * @return restTemplate
     */
    @Bean
    @LoadBalanced
    public RestTemplate restTemplate() {
        // Because of @LoadBalanced, this template resolves service names in request URLs through
        // the client load balancer.
        logger.debug("rest template initial.");

        return new RestTemplate();
    }

    /**
     * logFilter
     *
     * @return logFilter
     */
    @Bean
    public LogFilter logFilter() {
        // Although created with new, the filter is returned as a bean, so Spring still fills its
        // own @Autowired fields.
        return new LogFilter();
    }

    /**
     * gatewayFilter
     *
     * @return gatewayFilter
     */
    @Bean
    public GatewayFilter gatewayFilter() {
        return new GatewayFilter();
    }

    /**
     * clientWhiteIpFilter
     *
     * @return clientWhiteIpFilter
     */
    @Bean
    public ClientWhiteIpFilter clientWhiteIpFilter() {
        return new ClientWhiteIpFilter();
    }

    @Bean
    public MeterRegistryCustomizer<MeterRegistry> meterRegistryCustomizer() {
        // Tags every meter with application set to the configured name, so metrics from different
        // services can be told apart.
        return registry -> registry.config().commonTags("application", appConfig.getName());
    }
}
