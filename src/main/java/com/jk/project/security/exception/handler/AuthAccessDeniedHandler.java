/*
 * Answers an authenticated but refused request with a 403 fastjson body. The body holds the status
 * as the string code "403" and the exception's message as msg.
 */
package com.jk.project.security.exception.handler;

import com.alibaba.fastjson.JSON;
import com.jk.project.security.model.AuthErrorResponseBean;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * @Description: 无权限处理器
 */
public class AuthAccessDeniedHandler implements AccessDeniedHandler {

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        // no-cache keeps clients and proxies from reusing the refusal.
        response.setHeader("Cache-Control", "no-cache");
        response.setCharacterEncoding("UTF-8");//设置返回内容字符集
        response.setContentType("application/json");
        // The message is passed through unchanged, so its wording is whatever the access check put
        // into the exception.
        response.getWriter().println(JSON.toJSONString(AuthErrorResponseBean.of(HttpServletResponse.SC_FORBIDDEN + "", accessDeniedException.getMessage())));
        response.getWriter().flush();
    }
}
