/*
 * Plain holder for an account's credentials and status details such as expiry, trial flag and
 * connection counts, all kept as strings.
 */
package com.velnotix.systems.model;

public class UserInfo {
    public String username;
    public String password;
    public String message;
    public String auth;
    public String status;
    public String exp_date;
    public String is_trial;
    public String active_cons;
    public String created_at;
    public String max_connections;
    public String allowed_output_formats2;
}
