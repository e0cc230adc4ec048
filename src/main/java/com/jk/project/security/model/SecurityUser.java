/*
 * Implements UserDetails with authorities held as plain strings, so the object round-trips through
 * fastjson. The string list is what gets serialized, and GrantedAuthority objects are rebuilt from
 * it on each getAuthorities call. The four status checks are fixed true, so an account is never
 * treated as expired, locked or disabled.
 */
package com.jk.project.security.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * @Description: 登录用户，权限以字符串保存，便于在redis中以json缓存
 */
public class SecurityUser implements UserDetails {

    private static final long serialVersionUID = 1L;

    private Long currentUserId;

    private String username;

    private String password;

    /**
     * Starts empty so getAuthorities works on a user built by the no-argument constructor; passing
     * null through the constructor or setter makes getAuthorities throw.
     */
    private List<String> authorityNames = new ArrayList<>();

    public SecurityUser() {
    }

    public SecurityUser(Long currentUserId, String username, String password, List<String> authorityNames) {
        this.currentUserId = currentUserId;
        this.username = username;
        this.password = password;
        this.authorityNames = authorityNames;
    }

    /**
     * Excluded from JSON in both directions, because the authorities are derived from
     * authorityNames and are never stored themselves.
     */
    @Override
    @JSONField(serialize = false, deserialize = false)
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Builds a new list on every call; for names ["/admin/report"] it holds one authority
        // whose getAuthority() is "/admin/report".
        return AuthorityUtils.createAuthorityList(authorityNames.toArray(new String[0]));
    }

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(Long currentUserId) {
        this.currentUserId = currentUserId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getAuthorityNames() {
        return authorityNames;
    }

    public void setAuthorityNames(List<String> authorityNames) {
        this.authorityNames = authorityNames;
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
