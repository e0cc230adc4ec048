/*
 * Adds a phone number to the security user. The no-argument constructor and setter let fastjson
 * rebuild it, phone included, from cached JSON.
 */
package com.jk.project.security.model;

import java.util.List;

/**
 * @Description: 带手机号的登录用户
 */
public class LoginUser extends SecurityUser {

    private static final long serialVersionUID = 1L;

    private String phone;

    public LoginUser() {
    }

    public LoginUser(Long currentUserId, String username, String password, String phone, List<String> authorityNames) {
        super(currentUserId, username, password, authorityNames);
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
