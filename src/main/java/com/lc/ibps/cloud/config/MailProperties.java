/*
 * Supplies outgoing mail settings (recipient, host, sender address, login and port), each read
 * from the Spring Environment on every call with its field as fallback. Only the port has a
 * built-in value, 465; the other fields stay null unless configured.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class MailProperties {
    @Autowired
    private Environment env;

    /**
     * 默认接收通知邮箱地址
     */
    public static final String notifyToKey = "mail.notify-to";
    private String notifyTo;

    /**
     * 默认主机
     */
    public static final String hostKey = "mail.host";
    private String host;

    /**
     * 发件人邮箱
     */
    public static final String mailAddressKey = "mail.mail-address";
    private String mailAddress;

    /**
     * 发件人用户名
     */
    public static final String usernameKey = "mail.username";
    private String username;

    /**
     * 发件人密码
     */
    public static final String passwordKey = "mail.password";
    private String password;

    /**
     * 默认端口
     */
    public static final String portKey = "mail.port";
    private int port = 465;

    /**
     * The key's value wins whenever it is present; passing the field as the default covers a value
     * that resolves to null.
     */
    public String getNotifyTo() {
        if (env.containsProperty(notifyToKey)) {
            return env.getProperty(notifyToKey, notifyTo);
        }
        return notifyTo;
    }

    public String getHost() {
        if (env.containsProperty(hostKey)) {
            return env.getProperty(hostKey, host);
        }
        return host;
    }

    public String getMailAddress() {
        if (env.containsProperty(mailAddressKey)) {
            return env.getProperty(mailAddressKey, mailAddress);
        }
        return mailAddress;
    }

    public String getUsername() {
        if (env.containsProperty(usernameKey)) {
            return env.getProperty(usernameKey, username);
        }
        return username;
    }

    public String getPassword() {
        if (env.containsProperty(passwordKey)) {
            return env.getProperty(passwordKey, password);
        }
        return password;
    }

    public int getPort() {
        if (env.containsProperty(portKey)) {
            // A value that cannot convert to Integer makes getProperty throw rather than fall back
            // to 465.
            return env.getProperty(portKey, Integer.class, port);
        }
        return port;
    }
}
