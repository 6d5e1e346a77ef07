/*
 * Plain holder of string values: image URLs, a message, servers, package name, video URLs, token
 * and user agent.
 */
package com.velnotix.systems.model;

public class SecurityInfo {
    public String logoUrl;
    public String backgroundUrl;
    public String message;
    public String estate;
    public String servers;
    public String packageName;
    public String helpYoutubeUrl;
    public String introYoutubeUrl;
    public String token;
    public String userAgent;
}
