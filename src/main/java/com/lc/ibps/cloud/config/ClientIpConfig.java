package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.util.IpV4Util;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ClientIpConfig {
    private static final String ALL_IP = "0.0.0.0,0.0.0.0";

    private static final Logger logger = LoggerFactory.getLogger(ClientIpConfig.class);
    @Autowired
    private Environment env;

    public static final String whiteKey = "ip.white";

    private Set<String> white = ConcurrentHashMap.newKeySet(16);

    public ClientIpConfig() {
        white.add(ALL_IP);
    }

    /**
     * Configuring any list drops the allow-all entry before adding the configured ones, so a
     * configured whitelist replaces open access.
     */
    public Set<String> getWhite() {
        List<String> white = EnvUtil.getProperties(env, whiteKey, String.class);
        if (BeanUtils.isNotEmpty(white)) {
            this.white.remove(ALL_IP);
            this.white.addAll(white);
        }
        return this.white;
    }

    /**
     * An empty ip passes. Otherwise each entry is split at the comma, and one that does not give
     * exactly two parts is logged and skipped. The second part is converted by getIpV4Value, and
     * checkSameSegment compares the first part with ip under it.
     */
    public boolean isWhite(String ip) {
        if (BeanUtils.isEmpty(ip)) {
            return true;
        }

        if (getWhite().contains(ALL_IP)) {
            return true;
        }

        String[] sourceArray = null;
        for (String source : getWhite()) {
            sourceArray = source.split(",");
            if (sourceArray.length != 2) {
                logger.warn("Illegal ip data [{}], right format is [{}].", source, ALL_IP);
                continue;
            }

            if (IpV4Util.checkSameSegment(sourceArray[0], IpV4Util.getIpV4Value(sourceArray[1]), ip)) {
                return true;
            }
        }

        return false;
    }
}
