/*
 * Supplies the gateway client settings: a disable switch and a set of paths, both read from the
 * Spring Environment on every call with built-in fallbacks. Configured ignore-urls are merged into
 * the set seeded in the constructor and are never removed from it.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class GatewayConfig {
    @Autowired
    private Environment env;

    public static final String disableKey = "client.gateway.disable";
    private boolean disable = false;

    public static final String ignoreUrlsKey = "client.gateway.ignore-urls";
    private Set<String> ignoreUrls = ConcurrentHashMap.newKeySet(16);

    public GatewayConfig() {
        ignoreUrls.add("/health");
        ignoreUrls.add("/favicon.ico");
        ignoreUrls.add("/cat/s/router");
    }

    /**
     * The environment value wins whenever the key is present; otherwise the switch is off.
     */
    public boolean isDisable() {
        if (env.containsProperty(disableKey)) {
            return env.getProperty(disableKey, Boolean.class, disable);
        }
        return disable;
    }

    /**
     * Returns the live set after merging; repeated merges add nothing because the set holds no
     * duplicates.
     */
    public Set<String> getIgnoreUrls() {
        List<String> ignoreUrls = EnvUtil.getProperties(env, ignoreUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(ignoreUrls)) {
            this.ignoreUrls.addAll(ignoreUrls);
        }

        return this.ignoreUrls;
    }
}
