/*
 * Binds the auth.login-auth and auth.function-auth path lists. Both rules share the
 * include/exclude shape of UrlFilter and differ only by type, so each can be bound and injected on
 * its own.
 */
package com.jk.project.security.properties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @Description: 鉴权路径配置（Ant风格）
 */
@ConfigurationProperties(prefix = "auth")
public class AuthProperties {

    /**
     * 需要登录的路径
     */
    private LoginFilter loginAuth = new LoginFilter();

    /**
     * 需要功能权限的路径
     */
    private FunctionFilter functionAuth = new FunctionFilter();

    public LoginFilter getLoginAuth() {
        return loginAuth;
    }

    public void setLoginAuth(LoginFilter loginAuth) {
        this.loginAuth = loginAuth;
    }

    public FunctionFilter getFunctionAuth() {
        return functionAuth;
    }

    public void setFunctionAuth(FunctionFilter functionAuth) {
        this.functionAuth = functionAuth;
    }

    /**
     * These empty subclasses only give the two rules distinct types.
     */
    public static class LoginFilter extends UrlFilter {
    }

    public static class FunctionFilter extends UrlFilter {
    }

    /**
     * 包含与排除的路径，默认为空
     */
    public static class UrlFilter {

        /**
         * Non-null defaults let callers iterate without null checks when nothing is configured;
         * binding replaces the whole list.
         */
        private List<String> includeUrl = new ArrayList<>();

        private List<String> excludeUrl = new ArrayList<>();

        public List<String> getIncludeUrl() {
            return includeUrl;
        }

        public void setIncludeUrl(List<String> includeUrl) {
            this.includeUrl = includeUrl;
        }

        public List<String> getExcludeUrl() {
            return excludeUrl;
        }

        public void setExcludeUrl(List<String> excludeUrl) {
            this.excludeUrl = excludeUrl;
        }
    }
}
