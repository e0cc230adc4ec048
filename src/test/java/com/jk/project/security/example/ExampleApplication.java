/*
 * Boots the example service and imports the shared security configuration. Component scanning of
 * this package picks up the example controller and user service.
 */
package com.jk.project.security.example;

import com.jk.project.security.config.CommonSecurityConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * 示例服务：引入CommonSecurityConfig，提供自己的UserDetailsService
 */
@SpringBootApplication
@Import(CommonSecurityConfig.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
