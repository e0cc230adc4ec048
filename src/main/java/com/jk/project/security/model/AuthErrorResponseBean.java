/*
 * Error body with a string code and message, built only through of(); fastjson serializes it
 * through its two getters.
 */
package com.jk.project.security.model;

/**
 * @Description: 认证/鉴权失败时返回的json
 */
public class AuthErrorResponseBean {

    private String code;

    private String msg;

    public static AuthErrorResponseBean of(String code, String msg) {
        AuthErrorResponseBean bean = new AuthErrorResponseBean();
        bean.code = code;
        bean.msg = msg;
        return bean;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
