/*
 * Binds the jwt.* settings: the header that carries the raw token, the secret whose UTF-8 bytes
 * form the signing key, the lifetime in seconds and the whitelist switch. With the default 3600, a
 * token issued now expires one hour later. The same lifetime sets the Redis score.
 */
package com.jk.project.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @Description: jwt配置
 */
@ConfigurationProperties(prefix = "jwt")
public class JwtProperties {

    /**
     * 携带token的请求头名称，请求头的整个值即为token
     */
    private String tokenHead = "Authorization";

    /**
     * 签名密钥（HS256，至少32字节）
     */
    private String secret;

    /**
     * token及缓存的有效期（秒）
     */
    private Long expiration = 3600L;

    /**
     * 是否校验redis中的token白名单
     */
    private boolean checkExpire = true;

    public String getTokenHead() {
        return tokenHead;
    }

    public void setTokenHead(String tokenHead) {
        this.tokenHead = tokenHead;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }

    public boolean isCheckExpire() {
        return checkExpire;
    }

    /**
     * Can be changed while the application runs, and the tests turn it off and back on.
     */
    public void setCheckExpire(boolean checkExpire) {
        this.checkExpire = checkExpire;
    }
}
