/*
 * Plain data holder for one result: a status, a time value and a URL.
 */
package net.priridex.pingmyserver.services.model;

public class ResponseModel {

    public String status;
    public double time;
    public String url;
}
