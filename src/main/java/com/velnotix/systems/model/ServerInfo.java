/*
 * Plain holder for server address, ports, protocol, timezone and current time, with every value
 * kept as a string.
 */
package com.velnotix.systems.model;

public class ServerInfo {
    public String url;
    public String port;
    public String https_port;
    public String server_protocol;
    public String rtmp_port;
    public String timezone;
    public String timestamp_now;
    public String time_now;
}
