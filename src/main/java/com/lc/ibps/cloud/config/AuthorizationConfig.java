/*
 * Holds the authorization settings that request filters consult. Each getter reads its value from
 * the Spring Environment on every call and falls back to a built-in default when the key is
 * absent. Three URL sets (ignored, permission-ignored, secret) start from constructor defaults,
 * grow as configured lists are merged in by their getters, and back the is*Url matchers. Nested
 * Service subclasses describe the token, user-context and platform endpoints, which the
 * getHttp*Url methods join with protocol, host and port into full URLs. Nothing is cached, so a
 * property change applies on the next call, but URL entries once added are never removed.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringValidator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * As a Spring bean, env is injected only after construction, so the constructor works on fields
 * alone and no getter may be called from it.
 */
@Configuration
public class AuthorizationConfig {
    @Autowired
    private Environment env;

    /**
     * Each *Key constant names the property that overrides the field below it; the field is
     * returned only when that key is absent from env.
     */
    public static final String enableKey = "authorization.enable";
    private boolean enable = true;

    public static final String accessTokenFilterEnableKey = "authorization.access-token-filter-enable";
    private boolean accessTokenFilterEnable = true;

    /**
     * The property name is matched literally, so configuration must use this exact spelling.
     */
    public static final String generatorFilterSecretEnableKey = "authorization.generator-filter-secrect-enable";
    private boolean generatorFilterSecretEnable = true;
    public static final String generatorFilterEnableKey = "authorization.generator-filter-enable";
    private boolean generatorFilterEnable = true;

    public static final String validatorFilterEnableKey = "authorization.validator-filter-enable";
    private boolean validatorFilterEnable = true;

    public static final String permissionFilterEnableKey = "authorization.permission-filter-enable";
    private boolean permissionFilterEnable = true;

    public static final String defaultClientKey = "authorization.default-client";
    private String defaultClient = "ibps";

    public static final String defaultSecretKey = "authorization.default-secret";
    private String defaultSecret = "CLIENT_SECRET_PLACEHOLDER";

    public static final String defaultUsernameKey = "authorization.default-username";
    /**
     * No default: getDefaultUsername and getDefaultPassword return null unless the key is
     * configured.
     */
    private String defaultUsername;

    public static final String defaultPasswordKey = "authorization.default-password";
    private String defaultPassword;

    public static final String secretUrlsKey = "authorization.secret-urls";
    /**
     * Concurrent key sets let getters add configured entries while other threads iterate the same
     * set during matching. Duplicates collapse, so re-adding the same list on every call leaves
     * the size unchanged.
     */
    private final Set<String> secretUrls = ConcurrentHashMap.newKeySet(16);

    public static final String ignoreUrlsKey = "authorization.ignore-urls";
    private final Set<String> ignoreUrls = ConcurrentHashMap.newKeySet(16);

    public static final String ignorePermissionUrlsKey = "authorization.ignore-permission-urls";
    private final Set<String> ignorePermissionUrls = ConcurrentHashMap.newKeySet(16);

    // 接口调用日志记录
    public static final String logApiInvokeEnableKey = "authorization.log-api-invoke.enable";
    private boolean logApiInvokeEnable = false;

    // 使用httpclient
    public static final String httpclientEnableKey = "authorization.httpclient.enable";
    private boolean httpclientEnable = false;

    //https
    public static final String httpsEnableKey = "authorization.https.enable";
    private boolean httpsEnable = false;

    public static final String contextKey = "authorization.context";
    /**
     * Fallback endpoint objects, used when no object binds from the matching property; the
     * getInstance methods below set their ports.
     */
    private Context context = Context.getInstance();

    public static final String tokenKey = "authorization.token";
    private Token token = Token.getInstance();

    public static final String platformKey = "authorization.platform";
    private Platform platform = Platform.getInstance();

    public AuthorizationConfig() {
        /**
         * 数字化服务统一入口访问
         */
        ignoreUrls.add("/**/authorize/apply");
        ignoreUrls.add("/**/authentication/apply");
        ignoreUrls.add("/**/authentication/switch");
        ignoreUrls.add("/**/authentication/switch/exit");
        ignoreUrls.add("/**/authentication/verify");
        ignoreUrls.add("/**/user/captcha");
        ignoreUrls.add("/**/user/login");
        ignoreUrls.add("/**/user/login/apply");
        ignoreUrls.add("/**/user/open");
        ignoreUrls.add("/**/user/open/tenant");
        ignoreUrls.add("/**/user/register");

        ignoreUrls.add("/**/saas/tenant/open");
        ignoreUrls.add("/**/saas/tenant/register");
        ignoreUrls.add("/**/saas/tenant/user/register");
        ignoreUrls.add("/**/user/forget");
        ignoreUrls.add("/**/user/send/sms");
        ignoreUrls.add("/**/user/send/sms/tenant");
        ignoreUrls.add("/**/auth/api/grant/has/anonymous/api/grant");
        ignoreUrls.add("/**/auth/api/grant/has/api/grant");
        ignoreUrls.add("/**/auth/api/grant/has/anonymous/api/grant/full");
        ignoreUrls.add("/**/auth/api/grant/has/api/grant/full");
        ignoreUrls.add("/**/service/demo/query");
        ignoreUrls.add("/**/health");
        ignoreUrls.add("/**/prometheus");

        /**
         * 根据服务名(网关路由)点对点访问
         */
        ignoreUrls.add("/authorize/apply");
        ignoreUrls.add("/authentication/apply");
        ignoreUrls.add("/authentication/switch");
        ignoreUrls.add("/authentication/switch/exit");
        ignoreUrls.add("/authentication/verify");
        ignoreUrls.add("/user/captcha");
        ignoreUrls.add("/user/login");
        ignoreUrls.add("/user/login/apply");
        ignoreUrls.add("/user/open");
        ignoreUrls.add("/user/open/tenant");
        ignoreUrls.add("/user/register");
        ignoreUrls.add("/saas/tenant/register");
        ignoreUrls.add("/saas/tenant/user/register");
        ignoreUrls.add("/user/forget");
        ignoreUrls.add("/user/send/sms");
        ignoreUrls.add("/user/send/sms/tenant");
        ignoreUrls.add("/auth/api/grant/has/anonymous/api/grant");
        ignoreUrls.add("/auth/api/grant/has/api/grant");
        ignoreUrls.add("/auth/api/grant/has/anonymous/api/grant/full");
        ignoreUrls.add("/auth/api/grant/has/api/grant/full");
        ignoreUrls.add("/service/demo/query");

        /**
         * Swagger
         */
        ignoreUrls.add("/**/v2/api-docs");
        ignoreUrls.add("/v2/api-docs");
        ignoreUrls.add("/swagger-ui.html");
        ignoreUrls.add("/swagger-resources/**");
        ignoreUrls.add("/swagger-resources");
        ignoreUrls.add("/webjars/**");

        /**
         * Spring boot actuator
         */
        ignoreUrls.add("/health");
        ignoreUrls.add("/prometheus");
        ignoreUrls.add("/favicon.ico");

        /**
         * Cat
         */
        ignoreUrls.add("/cat/s/router");

        /**
         * 忽略忽略权限列表
         */
        ignorePermissionUrls.add("/auth/sub/system/findCurrentUserSubSystem");
        ignorePermissionUrls.add("/auth/resources/getMenuData");
    }

    /**
     * Secret URLs have no built-in entries, so only paths listed under authorization.secret-urls
     * can match.
     */
    public boolean isSecretUrl(String url) {
        return StringValidator.isMatchUrl(url, getSecretUrls());
    }

    public boolean isIgnoreUrl(String url) {
        return StringValidator.isMatchUrl(url, getIgnoreUrls());
    }
    
    public boolean isIgnorePermissionUrl(String url) {
        // Any path exempt via the ignore list is also exempt from the permission check. The ignore
        // list is tested first, then the permission-only list.
        return StringValidator.isMatchUrl(url, getIgnoreUrls())
               || StringValidator.isMatchUrl(url,getIgnorePermissionUrls());
    }

    /**
     * Merges the configured list into the shared set on each call, then returns the live set
     * itself, so a caller that modifies it changes what later matches see. An entry taken out of
     * configuration stays in the set for the life of the bean.
     */
    public Set<String> getSecretUrls() {
        List<String> secretUrls = EnvUtil.getProperties(env, secretUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(secretUrls)) {
            this.secretUrls.addAll(secretUrls);
        }

        return this.secretUrls;
    }

    /**
     * Same merge-and-return as getSecretUrls, applied on top of the constructor defaults.
     */
    public Set<String> getIgnoreUrls() {
        List<String> ignoreUrls = EnvUtil.getProperties(env, ignoreUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(ignoreUrls)) {
            this.ignoreUrls.addAll(ignoreUrls);
        }

        return this.ignoreUrls;
    }

    /**
     * Same merge as getSecretUrls, starting from the two constructor entries.
     */
    public Set<String> getIgnorePermissionUrls() {
        List<String> ignorePermissionUrls = EnvUtil.getProperties(env, ignorePermissionUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(ignorePermissionUrls)) {
            this.ignorePermissionUrls.addAll(ignorePermissionUrls);
        }

        return this.ignorePermissionUrls;
    }
    
    /**
     * When the key is present, its converted value wins; the true passed to getProperty applies
     * only if that value resolves to null. A value that cannot convert to Boolean makes
     * getProperty throw instead of falling back.
     */
    public boolean isEnable() {
        if (env.containsProperty(enableKey)) {
            return env.getProperty(enableKey, Boolean.class, true);
        }
        return enable;
    }

    /**
     * Same lookup as isEnable; all five filter switches default to on.
     */
    public boolean isAccessTokenFilterEnable() {
        if (env.containsProperty(accessTokenFilterEnableKey)) {
            return env.getProperty(accessTokenFilterEnableKey, Boolean.class, true);
        }
        return accessTokenFilterEnable;
    }

    public boolean isGeneratorFilterEnable() {
        if (env.containsProperty(generatorFilterEnableKey)) {
            return env.getProperty(generatorFilterEnableKey, Boolean.class, true);
        }
        return generatorFilterEnable;
    }

    public boolean isGeneratorFilterSecretEnable() {
        if (env.containsProperty(generatorFilterSecretEnableKey)) {
            return env.getProperty(generatorFilterSecretEnableKey, Boolean.class, true);
        }
        return generatorFilterSecretEnable;
    }

    public boolean isValidatorFilterEnable() {
        if (env.containsProperty(validatorFilterEnableKey)) {
            return env.getProperty(validatorFilterEnableKey, Boolean.class, true);
        }
        return validatorFilterEnable;
    }

    public boolean isPermissionFilterEnable() {
        if (env.containsProperty(permissionFilterEnableKey)) {
            return env.getProperty(permissionFilterEnableKey, Boolean.class, true);
        }
        return permissionFilterEnable;
    }

    /**
     * String settings fall back to the field both when the key is absent and when its value
     * resolves to null.
     */
    public String getDefaultClient() {
        if (env.containsProperty(defaultClientKey)) {
            return env.getProperty(defaultClientKey, defaultClient);
        }
        return defaultClient;
    }

    public String getDefaultSecret() {
        if (env.containsProperty(defaultSecretKey)) {
            return env.getProperty(defaultSecretKey, defaultSecret);
        }
        return defaultSecret;
    }

    public String getDefaultUsername() {
        if (env.containsProperty(defaultUsernameKey)) {
            return env.getProperty(defaultUsernameKey, defaultUsername);
        }
        return defaultUsername;
    }

    public String getDefaultPassword() {
        if (env.containsProperty(defaultPasswordKey)) {
            return env.getProperty(defaultPasswordKey, defaultPassword);
        }
        return defaultPassword;
    }

    /**
     * Unlike the filter switches, these three flags default to off, and the field itself is passed
     * as getProperty's fallback.
     */
    public boolean isLogApiInvokeEnable() {
        if (env.containsProperty(logApiInvokeEnableKey)) {
            return env.getProperty(logApiInvokeEnableKey, Boolean.class, logApiInvokeEnable);
        }
        return logApiInvokeEnable;
    }

    public boolean isHttpclientEnable() {
        if (env.containsProperty(httpclientEnableKey)) {
            return env.getProperty(httpclientEnableKey, Boolean.class, httpclientEnable);
        }
        return httpclientEnable;
    }

    public boolean isHttpsEnable() {
        if (env.containsProperty(httpsEnableKey)) {
            return env.getProperty(httpsEnableKey, Boolean.class, httpsEnable);
        }
        return httpsEnable;
    }

    /**
     * Returns the Context that EnvUtil builds from authorization.context when it yields one,
     * otherwise the default instance (port 5200) made at construction.
     */
    public Context getContext() {
        Context c = EnvUtil.getObjectProperty(env, contextKey, Context.class);
        if (c != null) {
            return c;
        }
        return context;
    }

    /**
     * Same lookup as getContext for authorization.token; the fallback also uses port 5200.
     */
    public Token getToken() {
        Token t = EnvUtil.getObjectProperty(env, tokenKey, Token.class);
        if (t != null) {
            return t;
        }
        return token;
    }

    /**
     * Same lookup for authorization.platform; the fallback uses port 5300.
     */
    public Platform getPlatform() {
        Platform p = EnvUtil.getObjectProperty(env, platformKey, Platform.class);
        if (p != null) {
            return p;
        }
        return platform;
    }

    /**
     * Every built URL uses this scheme, so one flag switches the token, context and platform calls
     * together.
     */
    private String getHttpProtocol() {
        if (isHttpsEnable()) {
            return "https://";
        }
        return "http://";
    }

    public String getHttpAccessTokenUrl() {
        if(BeanUtils.isNotEmpty(getToken())) {
            return getHttpProtocol() + getToken().getHost() + ":" + getToken().getPort() + getToken().getUrl();
        }
        return "";
    }

    public String getHttpAccessTokenVerifyUrl() {
        if(BeanUtils.isNotEmpty(getToken())) {
            return getHttpProtocol() + getToken().getHost() + ":" + getToken().getPort() + getToken().getVerifyUrl();
        }
        return "";
    }

    public String getHttpContextUrl() {
        if(BeanUtils.isNotEmpty(getContext())) {
            return getHttpProtocol() + getContext().getHost() + ":" + getContext().getPort() + getContext().getUrl();
        }
        return "";
    }

    public String getHttpLogApiInvokeUrl() {
        if(BeanUtils.isNotEmpty(getContext())) {
            return getHttpProtocol() + getPlatform().getHost() + ":" + getPlatform().getPort() + getPlatform().getLogApiInvokeUrl();
        }
        return "";
    }

    public String getHttpHasAnonymousApiGrantUrl() {
        if(BeanUtils.isNotEmpty(getContext())) {
            return getHttpProtocol() + getPlatform().getHost() + ":" + getPlatform().getPort() + getPlatform().getHasAnonymousApiGrantUrl();
        }
        return "";
    }

    public String getHttpHasApiGrantUrl() {
        if(BeanUtils.isNotEmpty(getContext())) {
            return getHttpProtocol() + getPlatform().getHost() + ":" + getPlatform().getPort() + getPlatform().getHasApiGrantUrl();
        }
        return "";
    }
    
    public static class Service {
        protected String host = "127.0.0.1";
        protected int port = 5100;
        protected String profix = "/ibps";

        public Service() {

        }

        public Service(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getProfix() {
            return profix;
        }

        public void setProfix(String profix) {
            this.profix = profix;
        }
    }

    /**
     * Holds the paths appended after host:port by getHttpAccessTokenUrl and
     * getHttpAccessTokenVerifyUrl.
     */
    public static class Token extends Service {
        private String url = "/authentication/apply";
        private String verifyUrl = "/authentication/verify";

        /**
         * Only the port differs from a plain Service: 5200 instead of 5100.
         */
        public static Token getInstance() {
            Token t = new Token();
            t.setPort(5200);
            return t;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getVerifyUrl() {
            return verifyUrl;
        }

        public void setVerifyUrl(String verifyUrl) {
            this.verifyUrl = verifyUrl;
        }
    }

    /**
     * Endpoint for getHttpContextUrl; getInstance moves it to port 5200, the same as the token
     * default.
     */
    public static class Context extends Service {
        private String url = "/user/context";

        public static Context getInstance() {
            Context c = new Context();
            c.setPort(5200);
            return c;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Endpoint for the API log and grant-check URLs, defaulting to port 5300. Its two grant-check
     * paths are also in the built-in ignore list, so isIgnoreUrl matches them.
     */
    public static class Platform extends Service {
        private String logApiInvokeUrl = "/auth/api/grant/log/apiInvoke";
        private String hasAnonymousApiGrantUrl = "/auth/api/grant/has/anonymous/api/grant";
        private String hasApiGrantUrl = "/auth/api/grant/has/api/grant";

        public static Platform getInstance() {
            Platform p = new Platform();
            p.setPort(5300);
            return p;
        }

        public String getLogApiInvokeUrl() {
			return logApiInvokeUrl;
		}

		public void setLogApiInvokeUrl(String logApiInvokeUrl) {
			this.logApiInvokeUrl = logApiInvokeUrl;
		}

		public String getHasAnonymousApiGrantUrl() {
			return hasAnonymousApiGrantUrl;
		}

		public void setHasAnonymousApiGrantUrl(String hasAnonymousApiGrantUrl) {
			this.hasAnonymousApiGrantUrl = hasAnonymousApiGrantUrl;
		}

		public String getHasApiGrantUrl() {
			return hasApiGrantUrl;
		}

		public void setHasApiGrantUrl(String hasApiGrantUrl) {
			this.hasApiGrantUrl = hasApiGrantUrl;
		}

	}
}
