/*
 * Decides each secured request in two stages driven by ant-pattern lists in AuthProperties. First,
 * the path is checked against the login include and exclude lists; the path has its query
 * stripped, or for GET it is the request URI minus the context path. If login is needed, the
 * principal must carry a user id. Next, the first config attribute is checked against the function
 * include and exclude lists. When it needs checking, the user's granted authorities must contain
 * it exactly. Returning normally grants access; denial is an AccessDeniedException, or an
 * AuthException for a duplicate-login principal.
 */
package com.jk.project.security.config;

import com.jk.project.security.exception.AuthException;
import com.jk.project.security.model.DuplicateLoginUser;
import com.jk.project.security.model.SecurityUser;
import com.jk.project.security.properties.AuthProperties;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.FilterInvocation;
import org.springframework.util.AntPathMatcher;

/**
 * 动态权限决策管理器，用于判断用户是否有访问权限
 */
public class DynamicAccessDecisionManager implements AccessDecisionManager {

    //配置文件
    private AuthProperties authProperties;

    private static final Logger log = LoggerFactory.getLogger(DynamicAccessDecisionManager.class);
    //decide 方法是判定是否拥有权限的决策方法，
    public void decide(Authentication authentication, Object object,
                       Collection<ConfigAttribute> configAttributes) throws AccessDeniedException, InsufficientAuthenticationException {
        // With no attributes the request passes with no login or authority check at all.
        if(null== configAttributes || configAttributes.isEmpty()) {
            return;
        }
        Iterator<ConfigAttribute> iterator = configAttributes.iterator();
        HttpServletRequest request=((FilterInvocation) object).getHttpRequest();
        String method=request.getMethod();
        // Drops any query string; for example, /api/user?id=3 becomes /api/user.
        String resourceUrl = StringUtils.substringBefore(((FilterInvocation) object).getRequestUrl(), "?");
            // For GET, the path is rebuilt from the servlet request URI with the context path
            // removed, replacing the stripped URL.
            if(HttpMethod.GET.toString().equalsIgnoreCase(method)){
                resourceUrl = getRequestURI(request);
            }
        if(!needLogin(resourceUrl)){
                return;
            }
        // Throws on its own when the authentication is not authenticated, has no principal, or
        // holds a duplicate-login marker. It yields null for any other non-SecurityUser principal.
        Long currentUserId= getCurrentUserId(authentication);
        if(null==currentUserId){
            throw new AccessDeniedException("暂未登录或token已经过期");
            }
        // Only the first attribute is examined; any further attributes are ignored.
        if(iterator.hasNext()){
            ConfigAttribute configAttribute = iterator.next();
            String needAuthority = configAttribute.getAttribute();
            // The attribute value itself, not the request path, is what gets matched against the
            // function-auth patterns.
            if(!needAccess(needAuthority)){ //不需要鉴权
                return;
            }
            Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
            List<String> authorityNames = authorities.stream()
                    .map(GrantedAuthority::getAuthority).collect(Collectors.toList());
            // Exact, case-sensitive comparison with each granted authority name.
            if(authorityNames.contains(needAuthority)){
                return;
            }else{
                throw new AccessDeniedException("没有相关权限");
            }
        }
    }

    /**
     * The duplicate-login check comes before the SecurityUser check, so such a principal fails
     * with GONE (code 410) instead of being read as a user.
     */
    private static Long getCurrentUserId(Authentication authentication){
        Long currentUserId=null;
        if (authentication.isAuthenticated() && null != authentication.getPrincipal()){
            if(authentication.getPrincipal() instanceof DuplicateLoginUser){
                throw new AuthException(AuthException.AuthError.GONE);
            }
            if( authentication.getPrincipal() instanceof SecurityUser){
                SecurityUser user=(SecurityUser)authentication.getPrincipal();
                currentUserId=user.getCurrentUserId();
            }
            return currentUserId;
        }else{
            throw new AccessDeniedException("暂未登录或token已经过期");
        }
    }

    /**
     * Accepting every attribute and every secured class lets the interceptor hand any request to
     * decide.
     */
    public boolean supports(ConfigAttribute configAttribute) {
        return true;
    }

    public boolean supports(Class<?> aClass) {
        return true;
    }

    private boolean needAccess(String requestURI) {
        AntPathMatcher antPathMatcher = new AntPathMatcher();
        AuthProperties.FunctionFilter functionAuth = authProperties.getFunctionAuth();
        List<String> includeUrl = functionAuth.getIncludeUrl();
        List<String> excludeUrl = functionAuth.getExcludeUrl();
        boolean filterFlag = false;
        //匹配需要校验的路径
        String matchBy = "";
        for(String parttern : includeUrl) {
            if(antPathMatcher.match(parttern, requestURI)) {
            	filterFlag = true;
                matchBy = parttern;
                break;
            }
        }
        if(filterFlag)
        {
            log.debug("request path {} need checking resource access right, it is matched by {} ", requestURI, matchBy);
        //去除不需要过滤的列表
        for(String parttern : excludeUrl) {
            if(antPathMatcher.match(parttern, requestURI)) {
                filterFlag = false; matchBy = parttern;
                break;
            }
        }
        if(!filterFlag) {
            log.debug("request path {} needn't checking resource access right, it is matched by {} ", requestURI, matchBy);
        }
        return filterFlag;
    }return filterFlag;
    }

    /**
     * Applies the same include-then-exclude rule as needAccess, but over the login lists. A false
     * result lets the request through without requiring any user.
     */
    private boolean needLogin(String requestURI) {
        AntPathMatcher antPathMatcher = new AntPathMatcher();
        AuthProperties.LoginFilter loginAuth = authProperties.getLoginAuth();
        List<String> includeUrl = loginAuth.getIncludeUrl();
        List<String> excludeUrl = loginAuth.getExcludeUrl();
        boolean filterFlag = false;
        //匹配需要校验的路径
        String matchBy = "";
        for(String parttern : includeUrl) {
            if(antPathMatcher.match(parttern, requestURI)) {
                filterFlag = true;
                matchBy = parttern;
                break;
            }
        }
        if(filterFlag)
        {
            log.debug("request path {} need checking login state, it is matched by {} ", requestURI, matchBy);
            //去除不需要过滤的列表
            for(String parttern : excludeUrl) {
                if(antPathMatcher.match(parttern, requestURI)) {
                    filterFlag = false; matchBy = parttern;
                    break;
                }
            }
            if(!filterFlag) {
                log.debug("request path {} needn't checking login state, it is matched by {} ", requestURI, matchBy);
            }
            return filterFlag;
        }return filterFlag;
    }

    public AuthProperties getAuthProperties() {
        return authProperties;
    }

    public void setAuthProperties(AuthProperties authProperties) {
        this.authProperties = authProperties;
    }

    /**
     * Strips the context path; for example, context /app and URI /app/api/x give /api/x. If the
     * URI does not start with the context path, the piece after its first occurrence is returned,
     * or the whole URI when no such piece exists. Any exception falls back to the raw URI.
     */
    public String getRequestURI(HttpServletRequest request){
        String contextPath = request.getContextPath();
        String requestURI = request.getRequestURI();
        try {
            if(null==contextPath || "".equals(contextPath) || "/".equals(contextPath)){
                return requestURI;
            }else{
                if(requestURI.startsWith(contextPath)){
                    return requestURI.replaceFirst(contextPath,"");
                }else{
                    String[] uri = requestURI.split(contextPath);
                    if(uri.length<=1){
                        return requestURI;
                    }
                    return uri[1];
                }
            }
        } catch (Exception e) {
            log.error("获取requestURI异常",e);
            return requestURI;
        }
    }

}
