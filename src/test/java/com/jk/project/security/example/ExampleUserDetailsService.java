/*
 * In-memory user store for the example. alice's only authority is the path /admin/report and bob
 * has none, so only alice passes the function rule on that path. Passwords are encoded with the
 * injected encoder, so the login's matches() call can compare them.
 */
package com.jk.project.security.example;

import com.jk.project.security.model.LoginUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 内存中的用户：权限即可访问的路径
 */
@Service
public class ExampleUserDetailsService implements UserDetailsService {

    private final Map<String, LoginUser> users = new HashMap<>();

    public ExampleUserDetailsService(PasswordEncoder passwordEncoder) {
        for (LoginUser user : Arrays.asList(
                new LoginUser(1L, "alice", passwordEncoder.encode("alice123"), "13800000001", Collections.singletonList("/admin/report")),
                new LoginUser(2L, "bob", passwordEncoder.encode("bob123"), "13800000002", Collections.emptyList()))) {
            users.put(user.getUsername(), user);
        }
    }

    @Override
    public LoginUser loadUserByUsername(String username) {
        LoginUser user = users.get(username);
        if (user == null) {
            throw new UsernameNotFoundException(username);
        }
        return user;
    }
}
