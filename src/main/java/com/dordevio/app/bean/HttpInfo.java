/*
 * Response envelope: QaInputDialog treats errno 0 as success and shows errmsg otherwise.
 */
package com.dordevio.app.bean;

public class HttpInfo {

    public int errno;
    public String errmsg;
    public String data;

}
