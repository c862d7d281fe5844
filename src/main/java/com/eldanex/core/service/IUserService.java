package com.eldanex.core.service;

/**
 * The signed-in user of this device: sign-in to the central server (action "l"), sign-out ("lo")
 * and the identity the other services send with their messages.
 */
public interface IUserService {

    public void init() throws Exception;

    public void login() throws Exception;

    public void loginBasic() throws Exception;

    public void close();

    public void updateLoginData(String responseXml);

    public boolean allowTransfers();

    public String getSelfID();

    public String getSelfPassword();

    public String getDeviceType();

    public void setDeviceType(String deviceType);

    public boolean applyPromoCode(String code) throws Exception;

    public String getSYS_UNAME();

    public void setSYS_UNAME(String name);
}
