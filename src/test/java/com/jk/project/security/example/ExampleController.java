/*
 * Provides example endpoints for exercising the security library. Login checks a password against
 * the in-memory users and returns a new token. /me and /customize read the current user through
 * SecurityUtils, and the two logout endpoints remove tokens either by username or by the single
 * token sent. Clients in the tests send only the token, so the current_user_id and
 * current_user_name headers that /me requires are supplied on the server side before the
 * controller runs.
 */
package com.jk.project.security.example;

import com.jk.project.security.model.LoginUser;
import com.jk.project.security.properties.JwtProperties;
import com.jk.project.security.utils.JwtTokenUtil;
import com.jk.project.security.utils.SecurityUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    private final ExampleUserDetailsService userDetailsService;
    private final PasswordEncoder passwordEncoder;
    private final JwtTokenUtil jwtTokenUtil;
    private final JwtProperties jwtProperties;

    public ExampleController(ExampleUserDetailsService userDetailsService, PasswordEncoder passwordEncoder,
                             JwtTokenUtil jwtTokenUtil, JwtProperties jwtProperties) {
        this.userDetailsService = userDetailsService;
        this.passwordEncoder = passwordEncoder;
        this.jwtTokenUtil = jwtTokenUtil;
        this.jwtProperties = jwtProperties;
    }

    @PostMapping("/login")
    public ResponseEntity<String> login(@RequestParam String username, @RequestParam String password) {
        try {
            LoginUser user = userDetailsService.loadUserByUsername(username);
            // An unknown user and a wrong password both end in the same 401 body, so the response
            // does not reveal which one failed.
            if (passwordEncoder.matches(password, user.getPassword())) {
                // Each successful login issues a new token and leaves earlier ones alone, so one
                // user can hold several live tokens.
                return ResponseEntity.ok(jwtTokenUtil.generateToken(user));
            }
        } catch (UsernameNotFoundException e) {
            // 与密码错误同样拒绝
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("用户名或密码错误");
    }

    @GetMapping("/me")
    public Map<String, Object> me(@RequestHeader("current_user_id") String userIdHeader,
                                  @RequestHeader("current_user_name") String userNameHeader) {
        Map<String, Object> me = new LinkedHashMap<>();
        me.put("userId", SecurityUtils.getCurrentUserId());
        me.put("username", SecurityUtils.getCurrentUsername());
        me.put("phone", SecurityUtils.getCurrentUserPhone());
        me.put("current_user_id", userIdHeader);
        me.put("current_user_name", userNameHeader);
        return me;
    }

    @GetMapping("/admin/report")
    public String report() {
        return "report for " + SecurityUtils.getCurrentUsername();
    }

    @GetMapping("/customize")
    public LoginUser getCustomize() {
        return SecurityUtils.getCustomizeUser(LoginUser.class);
    }

    @PostMapping("/customize")
    public LoginUser setCustomize(@RequestParam String phone) {
        LoginUser user = SecurityUtils.getCustomizeUser(LoginUser.class);
        user.setPhone(phone);
        // The value returned by setCustomizeUser is sent back, and later GET /customize calls with
        // the same token read the new phone.
        return SecurityUtils.setCustomizeUser(user);
    }

    @PostMapping("/logout")
    public void logout() {
        // Deregisters by username; the tests show every token of that user then answers 410.
        SecurityUtils.deregister(SecurityUtils.getCurrentUsername());
    }

    @PostMapping("/logout/device")
    public void logoutDevice(HttpServletRequest request) {
        // The raw header value is the whole token, because the token header carries nothing else.
        SecurityUtils.deregisterDevice(SecurityUtils.getCurrentUsername(), request.getHeader(jwtProperties.getTokenHead()));
    }
}
