/*
 * Answers requests that reach a protected resource without usable authentication by writing an
 * uncached JSON error body. An AuthException with a non-blank error code sets both the HTTP status
 * and the body. Any other failure gets 401, with a message that depends on whether the request
 * carries the token header named in JwtProperties.
 */
package com.jk.project.security.exception.handler;

import com.alibaba.fastjson.JSON;
import com.jk.project.security.exception.AuthException;
import com.jk.project.security.model.AuthErrorResponseBean;
import com.jk.project.security.properties.JwtProperties;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * @Description: 认证失败处理器
 */
public class AuthenticationErrorHandler implements AuthenticationEntryPoint {

    @Autowired
    private JwtProperties properties;

    /**
     * 用于在用户请求未被认证的资源时返回状态码
     * @param request       http请求
     * @param response      http应答
     * @param authException 认证异常
     */
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {

        // The error code is parsed as the HTTP status, so it must be a numeric string such as
        // "410"; a non-numeric code throws NumberFormatException here.
        if (authException instanceof AuthException && StringUtils.isNotBlank(((AuthException) authException).getErrorCode())) {
            AuthException e = (AuthException) authException;
            response.setStatus(Integer.parseInt(e.getErrorCode()));
            response.setHeader("Cache-Control", "no-cache");
            response.setCharacterEncoding("UTF-8");//设置返回内容字符集
            response.setContentType("application/json");
            response.getWriter().println(JSON.toJSONString(AuthErrorResponseBean.of(e.getErrorCode(), e.getMessage())));
            response.getWriter().flush();
            // Returning here stops the generic 401 path below from writing a second body.
            return;

        }


        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader("Cache-Control", "no-cache");
        response.setCharacterEncoding("UTF-8");//设置返回内容字符集
        response.setContentType("application/json");
        String tokenHead = properties.getTokenHead();
        String authHeader = request.getHeader(tokenHead);
        // A missing header means no token was sent, so the body says the user is not logged in; a
        // header that is present but did not authenticate is reported as an expired token.
        if (null == authHeader) {
            response.getWriter().println(JSON.toJSONString(AuthErrorResponseBean.of(HttpServletResponse.SC_UNAUTHORIZED + "", "您还没有登录")));

        } else {
            response.getWriter().println(JSON.toJSONString(AuthErrorResponseBean.of(HttpServletResponse.SC_UNAUTHORIZED + "", "token已经过期")));

        }
        response.getWriter().flush();
    }
}
