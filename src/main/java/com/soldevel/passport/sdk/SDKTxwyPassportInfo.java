/*
 * The signed-in user, as SDKTxwyPassport.getPassportInfo reads it back.
 */
package com.soldevel.passport.sdk;

public class SDKTxwyPassportInfo {
    public int uid;
    public String sid;
}
