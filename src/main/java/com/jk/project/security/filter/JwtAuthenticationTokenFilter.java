/*
 * Authenticates each request from a JWT read from the header named by the configured token head.
 * The token is first checked against a Redis sorted set that serves as a whitelist of live tokens,
 * each scored by its expiry time in milliseconds. A token missing from that set gives the request
 * an anonymous DuplicateLoginUser principal instead. A whitelisted token has its user details
 * loaded from the AuthenticationContext cache, or from the UserDetailsService on a miss, and is
 * checked again before an authenticated token is placed in the SecurityContextHolder. The request
 * is then wrapped with user headers and passed down the chain whether or not authentication
 * succeeded.
 */
package com.jk.project.security.filter;

import com.jk.project.security.cache.AuthenticationContext;
import com.jk.project.security.cache.redis.RedisTemplateFactory;
import com.jk.project.security.config.CustomHeaderRequestWrapper;
import com.jk.project.security.exception.AuthException;
import com.jk.project.security.model.DuplicateLoginUser;
import com.jk.project.security.model.LoginUser;
import com.jk.project.security.properties.AuthCacheProperties;
import com.jk.project.security.properties.AuthProperties;
import com.jk.project.security.properties.JwtProperties;
import com.jk.project.security.utils.JwtTokenUtil;
import com.jk.project.security.utils.SecurityUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 自定义JWT认证过滤器,每次请求执行一次filter方法
 */
public class JwtAuthenticationTokenFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationTokenFilter.class);

    @Autowired
    private UserDetailsService userDetailsService;
    @Autowired
    private JwtTokenUtil jwtTokenUtil;
    @Autowired
    private JwtProperties properties;

    @Autowired
    private AuthProperties authProperties;

    @Autowired
    private AuthCacheProperties authCacheProperties;


    @Autowired
    AuthenticationContext context;

    /**
     * 校验请求头中的token，并将认证信息写入安全上下文
     *
     * @param request
     * @param response
     * @param filterChain
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        String tokenHead = properties.getTokenHead();
        String authToken = request.getHeader(tokenHead);
        if (authToken != null) {
            String username = jwtTokenUtil.getUserNameFromToken(authToken);
            log.info("checking username:{}", username);

            Boolean validatToken = false;

            try {

                // An AuthException comes from validateToken when the token is not in the
                // whitelist; the request is not failed but continues with an anonymous
                // authentication whose principal is a DuplicateLoginUser, and validatToken stays
                // false so no user lookup follows.
                validatToken = validateToken(authToken);
            } catch (AuthException e) {
                AnonymousAuthenticationToken authentication = new AnonymousAuthenticationToken("DuplicateLoginUser",
                        new DuplicateLoginUser(),
                        AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));
                authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                log.info("authenticated user:{}", "账号已在他处登录。");
                SecurityContextHolder.getContext().setAuthentication(authentication);
                validatToken = false;

            }


            // The null-authentication check leaves any authentication already set earlier in this
            // request untouched.
            if (validatToken && username != null && SecurityContextHolder.getContext().getAuthentication() == null) {
                //为了避免每次都需要数据库查询，我们采用redis缓存用户信息，如果没有查到redis里面，再从数据库中查，
                String realKey = String.format("%s:auth_user_key:%s", authCacheProperties.getPrefix(), username);

                // The key uses the same auth_user_key layout that SecurityUtils reads and deletes
                // on logout, so a deregistered user is reloaded here on the next request.
                UserDetails userDetails = context.finalGet(realKey, LoginUser.class);
                if (null == userDetails) {
                    // A cache miss loads the user and caches it for the token lifetime converted
                    // from seconds to milliseconds: an expiration of 3600 gives a 3,600,000 ms
                    // entry. Any loading failure is logged and swallowed, which leaves userDetails
                    // null, so the request stays unauthenticated.
                    try {
                        userDetails = userDetailsService.loadUserByUsername(username);
                        Long expiration = properties.getExpiration();
                        context.finalPutWithExpiredMillisecond(realKey, userDetails, expiration * 1000);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);

                    }

                }

                if (null != userDetails && jwtTokenUtil.validateToken(authToken, userDetails)) {

                    UsernamePasswordAuthenticationToken authentication =
                            new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    log.info("authenticated user:{}", username);
                    SecurityContextHolder.getContext().setAuthentication(authentication);

                    // This must follow setAuthentication, because the header values are read back
                    // from the security context through SecurityUtils.
                    request = populateLoginUserToHeader(request);

                }
            }
        }
        // When authentication succeeded, downstream filters and handlers receive the wrapped
        // request carrying the user headers.
        filterChain.doFilter(request, response);
    }

    /**
     * 将用户信息加入到自定义header中，供下游应用直接使用。
     *
     * @param request
     * @return
     */
    private HttpServletRequest populateLoginUserToHeader(HttpServletRequest request) {
        CustomHeaderRequestWrapper headerRequestWrapper = new CustomHeaderRequestWrapper(request);
        headerRequestWrapper.addHeader("current_user_id", String.valueOf(SecurityUtils.getCurrentUserId()));
        headerRequestWrapper.addHeader("current_user_name", SecurityUtils.getCurrentUsername());
        return headerRequestWrapper;
    }


    /**
     * 检查token的有效性。如果返回为false，那么表明token已经失效。此时将从缓存中删除redis信息
     *
     * @param authToken
     * @return
     */
    private boolean validateToken(String authToken) {

        // When no RedisTemplate is available, the whitelist is skipped entirely and every token is
        // accepted.
        RedisTemplate<String, Object> redisTemplate = RedisTemplateFactory.getInstance().getRedisTemplate();

        if (null == redisTemplate) {
            return true;
        }
        long now = System.currentTimeMillis();

        ZSetOperations<String, Object> opsForZSet = redisTemplate.opsForZSet();

        String tokenCache = String.format("%s:jwt_token_white_list", authCacheProperties.getPrefix());

        // With expiry checking off, membership is not checked at all, but entries whose score is
        // already below now are still purged from the set.
        if (!properties.isCheckExpire()) {
            opsForZSet.removeRangeByScore(tokenCache, 0, now);
            return true;
        }
        // The score is the token's expiry instant in epoch milliseconds; each branch below that
        // rejects the token first purges every entry that has already expired.
        Double expirationTime = opsForZSet.score(tokenCache, authToken);
        if (null == expirationTime) {
            opsForZSet.removeRangeByScore(tokenCache, 0, now);
            throw new AuthException(AuthException.AuthError.GONE);
        }
        if (expirationTime.longValue() < now) {
            opsForZSet.removeRangeByScore(tokenCache, 0, now);
            return false;
        }

        //距上次签发已超过10分钟，生命周期重置
        if ((expirationTime.longValue() - properties.getExpiration() * 1000 + 600 * 1000) <= now) {
            opsForZSet.add(tokenCache, authToken, now + properties.getExpiration() * 1000);
        }
        return true;


    }
}
