/*
 * Plain holder for a saved account: display name, username, password, server URL and a code.
 */
package com.velnotix.systems.model;

public class OptimizedUserInfo {
    /**
     * 账号名称
     */
    public String name;

    /**
     * 用户名
     */
    public String username;

    /**
     * 密码
     */
    public String password;

    public String serverUrl;

    public String code;
}
