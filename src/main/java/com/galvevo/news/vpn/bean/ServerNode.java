package com.galvevo.news.vpn.bean;

/**
 * One entry of the node API's list. Field names follow the JSON keys. profileId is the VPN profile
 * made for this node.
 */
public class ServerNode {
    public String server;
    public int server_port;
    public String password;
    public String method;
    public String country;
    public String country_icon;
    public String region;
    /**
     * Round-trip time in milliseconds.
     */
    public int timeout;
    public long profileId;
}
