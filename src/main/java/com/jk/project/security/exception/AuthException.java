/*
 * Authentication failure that carries a string error code alongside its message, built from a code
 * and message pair or from one of the AuthError constants.
 */
package com.jk.project.security.exception;

import org.springframework.security.core.AuthenticationException;

public class AuthException extends AuthenticationException {
    private static final long serialVersionUID = -9134686101593664003L;

    /**
     * Stays null when the no-argument constructor is used.
     */
    private String errorCode;

    public AuthException() {
        super("你没有登录，请重新登录~");
    }

    public AuthException(String errorCode,String msg) {
        super(msg);
        this.errorCode=errorCode;
    }

    public AuthException(AuthError error) {
        super(error.msg);
        this.errorCode=error.code;
    }
    public String getErrorCode(){
        return errorCode;
    }

    public enum AuthError {
        UN_AUTHORIZED("401","你没有登录，请重新登录~"),
        GONE("410","您的账号在他处登录，请重新登录~"),
        LOG_OFF("444","账号已注销，如有疑问请联系客服");

        private String code;

        private String msg;

        AuthError(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /**
         * Builds the same exception as new AuthException(this), carrying this constant's code and
         * message.
         */
        public AuthException ofException() {
            return new AuthException(this.code,this.msg);
        }
    }
}
