/*
 * Plain data holder pairing a user id with an array of key strings.
 */
package net.priridex.pingmyserver.services.model;

public class RequestModel {
    public String userId;
    public String[] key;
}
