/*
 * Gives Spring Security a single required attribute for each request: the path returned by the
 * decision manager's getRequestURI. Because the attribute comes from the manager's own method, the
 * path format is defined in one place.
 */
package com.jk.project.security.config;

import java.util.Collection;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;

/**
 * 动态权限数据源：以请求路径（不含contextPath和查询串）作为所需权限，交给DynamicAccessDecisionManager判定
 */
public class DynamicSecurityMetadataSource implements FilterInvocationSecurityMetadataSource {

    private final DynamicAccessDecisionManager dynamicAccessDecisionManager;

    public DynamicSecurityMetadataSource(DynamicAccessDecisionManager dynamicAccessDecisionManager) {
        this.dynamicAccessDecisionManager = dynamicAccessDecisionManager;
    }

    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) {
        // The cast relies on being called only with FilterInvocation objects, as supports()
        // declares.
        return SecurityConfig.createList(dynamicAccessDecisionManager.getRequestURI(((FilterInvocation) object).getHttpRequest()));
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        // With null, nothing is listed up front, so Spring Security skips its startup check of the
        // attributes against the decision manager.
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return FilterInvocation.class.isAssignableFrom(clazz);
    }
}
