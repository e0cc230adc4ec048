package com.jk.project.security.model;

/**
 * @Description: 标记账号已在他处登录的用户
 */
public class DuplicateLoginUser extends SecurityUser {

}
