/*
 * Builds the stateless security setup: password encoder, JWT utility, error handlers, JWT filter,
 * the dynamic access decision pair and the Redis-backed AuthenticationContext. The filter chain
 * runs the JWT filter before username/password authentication and routes authentication failures
 * and denials to the two handlers. It also swaps the interceptor's metadata source and decision
 * manager for the dynamic ones, so per-request access rules come from AuthProperties. After
 * injection, init publishes the property objects and cache prefix to SecurityUtils' static state.
 * It also installs two Redis templates in RedisTemplateFactory, which AuthenticationContext reads
 * on every call.
 */
package com.jk.project.security.config;

import com.jk.project.security.cache.AuthenticationContext;
import com.jk.project.security.cache.redis.RedisTemplateFactory;
import com.jk.project.security.exception.handler.AuthAccessDeniedHandler;
import com.jk.project.security.exception.handler.AuthenticationErrorHandler;
import com.jk.project.security.filter.JwtAuthenticationTokenFilter;
import com.jk.project.security.properties.AuthCacheProperties;
import com.jk.project.security.properties.AuthProperties;
import com.jk.project.security.properties.JwtProperties;
import com.jk.project.security.utils.JwtTokenUtil;
import com.jk.project.security.utils.SecurityUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * jwt安全配置
 *
 */
@EnableConfigurationProperties({JwtProperties.class, AuthProperties.class, AuthCacheProperties.class})
public class CommonSecurityConfig {

    @Autowired
    private JwtProperties properties;
    @Autowired
    private AuthProperties authProperties;
    @Autowired
    private AuthCacheProperties authCacheProperties;
    // Used only in init to build both shared Redis templates.
    @Autowired
    private RedisConnectionFactory redisConnectionFactory;

    @Bean
    public PasswordEncoder passwordEncoder(){
        return new BCryptPasswordEncoder();
    }

    @Bean
    public JwtTokenUtil jwtTokenUtil(){
        // Receives the JWT and cache property objects through setters before it is returned as a
        // bean.
        JwtTokenUtil jwtTokenUtil = new JwtTokenUtil();
        jwtTokenUtil.setProperties(properties);
        jwtTokenUtil.setAuthCacheProperties(authCacheProperties);
        return jwtTokenUtil;
    }
    @Bean
    public AuthAccessDeniedHandler authAccessDeniedHandler(){
        return new AuthAccessDeniedHandler();
    }
    @Bean
    public AuthenticationErrorHandler authenticationErrorHandler(){
        return new AuthenticationErrorHandler();
    }

    /**
     * jwt拦截
     */
    @Bean
    public JwtAuthenticationTokenFilter jwtAuthenticationTokenFilter(){
        return new JwtAuthenticationTokenFilter();
    }

    /**
     * 权限判定
     */
    @Bean
    public DynamicAccessDecisionManager dynamicAccessDecisionManager(){
        DynamicAccessDecisionManager dynamicAccessDecisionManager = new DynamicAccessDecisionManager();
        // The manager reads its login and function URL lists from AuthProperties on every
        // decision, so it needs them before the first request.
        dynamicAccessDecisionManager.setAuthProperties(authProperties);
        return dynamicAccessDecisionManager;
    }
    @Bean
    public DynamicSecurityMetadataSource dynamicSecurityMetadataSource(DynamicAccessDecisionManager dynamicAccessDecisionManager) {
        // The metadata source is handed the same decision manager bean that the interceptor later
        // uses.
        return new DynamicSecurityMetadataSource(dynamicAccessDecisionManager);
    }

    @Bean
    public AuthenticationContext authenticationContext() {
        // Its lookups only work once init has registered the string template on
        // RedisTemplateFactory.
        return new AuthenticationContext();
    }

    /**
     * 无状态的安全过滤链：jwt过滤器认证，DynamicSecurityMetadataSource与DynamicAccessDecisionManager决定每个请求
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
                                                   JwtAuthenticationTokenFilter jwtAuthenticationTokenFilter,
                                                   AuthenticationErrorHandler authenticationErrorHandler,
                                                   AuthAccessDeniedHandler authAccessDeniedHandler,
                                                   DynamicSecurityMetadataSource dynamicSecurityMetadataSource,
                                                   DynamicAccessDecisionManager dynamicAccessDecisionManager) throws Exception {
        // 注销由SecurityUtils.deregister完成，不使用默认的/logout过滤器
        http.csrf().disable()
                .logout().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .addFilterBefore(jwtAuthenticationTokenFilter, UsernamePasswordAuthenticationFilter.class)
                .exceptionHandling()
                .authenticationEntryPoint(authenticationErrorHandler)
                .accessDeniedHandler(authAccessDeniedHandler)
                .and()
                .authorizeRequests()
                // 占位规则，其数据源与决策器由下面替换为动态的实现
                .anyRequest().authenticated()
                .withObjectPostProcessor(new ObjectPostProcessor<FilterSecurityInterceptor>() {
                    // Runs when the interceptor is built; both dynamic beans are captured from the
                    // enclosing method's parameters, so the chain uses the same instances the
                    // container holds.
                    @Override
                    public <O extends FilterSecurityInterceptor> O postProcess(O interceptor) {
                        interceptor.setSecurityMetadataSource(dynamicSecurityMetadataSource);
                        interceptor.setAccessDecisionManager(dynamicAccessDecisionManager);
                        return interceptor;
                    }
                });
        return http.build();
    }

    @PostConstruct
    public void init() {
        // These are static fields, so code calling SecurityUtils before this method runs sees them
        // unset.
        SecurityUtils.setAuthCacheProperties(authCacheProperties);
        SecurityUtils.setProperties(properties);
        // The prefix string is copied once here, so later reassignment of the property's prefix
        // does not reach SecurityUtils.prefix.
        SecurityUtils.prefix = authCacheProperties.getPrefix();

        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Sets the string serializer as the default for keys, values and hash entries, so this
        // Object-typed template reads and writes plain strings.
        redisTemplate.setDefaultSerializer(RedisSerializer.string());
        // Required because this template is created with new rather than by the container; it
        // applies the serializers and checks that the connection factory is set.
        redisTemplate.afterPropertiesSet();
        RedisTemplateFactory.getInstance().setRedisTemplate(redisTemplate);
        // AuthenticationContext reads this StringRedisTemplate; both templates are registered on
        // the single factory instance.
        RedisTemplateFactory.getInstance().setStringRedisTemplate(new StringRedisTemplate(redisConnectionFactory));
    }
}
