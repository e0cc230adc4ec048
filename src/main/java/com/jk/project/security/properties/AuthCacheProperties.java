/*
 * Binds auth.cache.prefix, which begins each Redis key the token utility writes, for example
 * example:jwt_token_white_list.
 */
package com.jk.project.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @Description: 认证缓存配置
 */
@ConfigurationProperties(prefix = "auth.cache")
public class AuthCacheProperties {

    /**
     * redis key的前缀
     */
    private String prefix = "auth";

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
