/*
 * Keeps each calling IP tied to one instance of a service, on top of the server the load balancer
 * already picked. proxy builds a key from the caller's IP and the service's app name, then looks
 * in the thread's RequestLocalModel for a stored fingerprint of an instance. If that fingerprint
 * matches a listed server, the server is reused. Otherwise putCloseServer picks one in this order:
 * a live server on the caller's own host (only when the config enables it), then the first live
 * host in the configured weight order, then the incoming server. putServer then stores the pick's
 * fingerprint under the key.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 负责代理 {@link com.netflix.loadbalancer.RandomRule} 操作。
 */
@Component
@ConditionalOnProperty(prefix = "app", name = "ribbon-proxy", havingValue = "true", matchIfMissing = true)
public class BasicLoadBalancerRandomRule {
    private Logger logger = LoggerFactory.getLogger(BasicLoadBalancerRandomRule.class);

    /**
     * Supplies the local-proxy switch and the ordered weight map that putCloseServer relies on.
     */
    @Autowired
    private ApplicationConfig applicationConfig;

    /**
     * 根据请求来源在服务列表中选择服务，同一来源优先使用之前选中的服务。
     *
     * @param servers 服务列表。
     * @param server  默认负载均衡到的服务。
     * @return 选中的服务。
     */
    public Server proxy(final List<Server> servers, Server server) {
        // With no candidates or no default server there is nothing to choose between, so the
        // default comes back unchanged, even when it is null.
        if (BeanUtils.isEmpty(servers) || BeanUtils.isEmpty(server))
            return server;

        logger.debug("loadbalance server for {} in {}", server.getMetaInfo().getAppName(), servers);

        // Without thread-bound request state there is nowhere to remember a choice, so the
        // balancer's own pick is kept.
        RequestLocalModel requestLocal = RequestLocal.current();
        if (requestLocal == null) {
            String serviceName = server.getMetaInfo().getAppName();
            String address = server.getHostPort();
            logger.debug("default loadbalance server for {} of {}", serviceName, address);
            return server;
        }
        try {
            logger.debug("start");
            String ip = requestLocal.getIp();

            logger.debug("loadbalance server from {} for {}", ip, server.getMetaInfo().getAppName());

            String appName = server.getMetaInfo().getAppName();

            String key = EncryptUtil.encryptMd5((ip + "_" + appName).getBytes());
            // With one server there is nothing to choose, but its fingerprint is still stored so a
            // later call for this key can return it while it stays listed.
            if (servers.size() == 1) {
                putServer(key, requestLocal, server);
                logger.debug("only one server available");
                return server;
            } else {
                // A null result means either nothing is stored yet or the stored instance has left
                // the list; both cases lead to a fresh pick.
                Server oldServer = getServer(key, requestLocal, servers);
                if (oldServer != null) {
                    logger.debug("load old server");
                    return oldServer;
                } else {
                    // putCloseServer both picks and stores, so the next call with this key takes
                    // the reuse branch above.
                    server = putCloseServer(key, requestLocal, servers, server);
                    logger.debug("load new server");
                    return server;

                }
            }
        } finally {
            logger.debug("end");
        }

    }

    /**
     * 将服务放到缓存服务
     *
     * @param key          缓存键。
     * @param requestLocal 本地线程。
     * @param server       服务。
     */
    private void putServer(String key, RequestLocalModel requestLocal, Server server) {
        String serviceName = server.getMetaInfo().getAppName();
        String address = server.getHostPort();
        // The fingerprint is the MD5 of "host:port_appName". getServer rebuilds it the same way to
        // compare, so the two formats must stay identical.
        String md5 = EncryptUtil.encryptMd5((address + "_" + serviceName).getBytes());
        requestLocal.putLoadBalance(key, md5);
        logger.debug("loadbalance server for {} of {}", serviceName, address);
    }

    /**
     * 如果是本机则，随机负载均衡本机上的后台服务。如果非本机，则根据权重进行负载均衡。
     *
     * @param key          缓存键。
     * @param requestLocal 本地线程。
     * @param servers      服务列表。
     * @param server       负载均衡策略最终需要返回的服务，如果上述两种策略都没有找到，则返回随机负载均衡到的服务。
     * @return 选中的服务。
     */
    private Server putCloseServer(String key, RequestLocalModel requestLocal, final List<Server> servers, Server server) {
        // A server counts as local when its host string equals this caller IP exactly.
        String ip = requestLocal.getIp();
        Server closeServer = null;
        // 本机服务
        List<Server> closeServers = new ArrayList<Server>();
        // 本机需要另外添加配置来开启。
        if (applicationConfig.isRibbonLocalProxy()) {
            // Only live servers whose host equals the IP are gathered; a hostname compared with a
            // numeric IP never matches.
            for (Server tserver : servers) {
                String host = tserver.getHost();
                // 判断是否相等且服务是否处于存活状态。
                if (ip.equals(host) && tserver.isAlive()) {
                    closeServers.add(tserver);
                    logger.debug("loadbalance for local server {} of {}", tserver.getMetaInfo().getAppName(), host);
                }
            }
        }
        // This path runs when the local switch is off or no live local server exists.
        if (BeanUtils.isEmpty(closeServers)) {
            // The iteration order of this map sets the priority. The loop below takes the first
            // live host found and does not draw at random by weight; the weight values are only
            // logged.
            Map<String, Integer> weight = applicationConfig.getOrderedWeight();
            logger.debug("loadbalance server weight map {}", weight);
            // 将服务列表转为map
            Map<String, Server> serversMap = new LinkedHashMap<String, Server>();
            // Keyed by host alone, so when several instances share a host, the last one in the
            // list represents it.
            for (Server tserver : servers) {
                String host = tserver.getHost();
                serversMap.put(host, tserver);
            }
            // 遍历权重
            for (String weightHost : weight.keySet()) {
                // 从服务列表中查找
                closeServer = serversMap.get(weightHost);
                // 如果服务不为空且处于可用状态
                if (BeanUtils.isNotEmpty(closeServer) && closeServer.isAlive()){
                    logger.debug("loadbalance for server {} of {} weight={}.", closeServer.getMetaInfo().getAppName(), weightHost, weight.get(weightHost));
                    // Stops at the first weighted host that has a live server, leaving that server
                    // in closeServer.
                    break;
                }
            }

            // 如果根据权重负载均衡仍找不到服务，则将传入的服务设置为负载均衡到的服务。
            if (BeanUtils.isEmpty(closeServer) || !closeServer.isAlive()) {
                // If the loop ends without a break, closeServer holds the last lookup, which may
                // be null or dead. An empty weight map leaves it null. In each case the incoming
                // default is used.
                closeServer = server;
            }
        } else {
            if (closeServers.size() == 1) {//Just pick up one
                closeServer = closeServers.get(0);
            } else {//Randomly to pick one.
                Random rand = new Random();
                // nextInt(n) gives 0 to n-1 uniformly; with 3 local servers, idx is 0, 1 or 2.
                int idx = rand.nextInt(closeServers.size());
                closeServer = closeServers.get(idx);
            }
        }

        // Storing the pick makes later calls for the same caller and service return it through
        // getServer.
        putServer(key, requestLocal, closeServer);
        return closeServer;
    }

    /**
     * 替换key得到md5,如果md5相等则服务属于该服务。
     *
     * @param key          缓存键。
     * @param requestLocal 本地线程。
     * @param servers      服务列表。
     * @return 之前选中的服务，没有则返回null。
     */
    private Server getServer(String key, RequestLocalModel requestLocal, List<Server> servers) {
        // Empty when this caller/service pair has no stored choice in the request state.
        String val = requestLocal.getLoadBalance(key);
        // 前端是否从该服务调用过。
        if (StringUtil.isEmpty(val)) {
            return null;
        }
        // 如果相等，则证明该key能够对应到正确的服务。
        for (Server server : servers) {
            String address = server.getHostPort();

            String serviceName = server.getMetaInfo().getAppName();
            String md5 = EncryptUtil.encryptMd5((address + "_" + serviceName).getBytes());
            // The first server in list order whose recomputed fingerprint equals the stored one is
            // returned.
            if (val.equals(md5)) {
                logger.debug("loadbalance server for {} of {}", serviceName, address);
                return server;
            }
        }
        // The stored instance is no longer listed, so the caller falls back to a new pick.
        return null;
    }

}
